/*
 * Offsets every item after the first by a fixed gap, above it or to its left.
 */
package module.core.lock.vault.media

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R

/**
 * Leaves a small gap before every media item but the first, along orientation.
 */
class MediaDecoration : RecyclerView.ItemDecoration() {
    var orientation: Int = RecyclerView.VERTICAL

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 gets no gap, and neither does a view with no adapter position, which reports
        // -1.
        if (parent.getChildAdapterPosition(view) <= 0) return
        val gap = parent.resources.getDimensionPixelSize(R.dimen.viewEdge3dp)
        // orientation is not read from the layout manager, so it has to be set to match it.
        if (orientation == RecyclerView.VERTICAL) {
            outRect.top = gap
        } else {
            outRect.left = gap
        }
    }
}

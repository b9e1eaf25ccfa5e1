/*
 * Base class for grid decorations over a HeaderFooterAdapter. It casts the RecyclerView's adapter
 * and layout manager, then turns a child view into header, footer or row checks. Data positions
 * are measured after the header offset is removed.
 */
package d.a.b.b.n.decoration

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class GridItemDecoration : RecyclerView.ItemDecoration() {
    /**
     * The cast throws unless the parent's adapter is a HeaderFooterAdapter; getGridLayoutManager
     * below has the same rule for a GridLayoutManager.
     */
    protected fun getHeaderFooterAdapter(parent: RecyclerView): HeaderFooterAdapter {
        return parent.adapter as HeaderFooterAdapter
    }

    protected fun getGridLayoutManager(parent: RecyclerView): GridLayoutManager {
        return parent.layoutManager as GridLayoutManager
    }

    protected fun isInLastRow(parent: RecyclerView, itemView: View): Boolean {
        val adapter = getHeaderFooterAdapter(parent)
        val position = adapter.toDataPosition(parent.getChildAdapterPosition(itemView))
        val layoutManager = getGridLayoutManager(parent)
        val spanCount = layoutManager.spanCount
        // Counts the last spanCount data positions as the last row; e.g. 9 items in 3 spans gives
        // positions 6 to 8.
        return position >= adapter.getDataItemCount() - spanCount
    }

    protected fun isInFirstRow(parent: RecyclerView, itemView: View): Boolean {
        val adapter = getHeaderFooterAdapter(parent)
        val position = adapter.toDataPosition(parent.getChildAdapterPosition(itemView))
        val layoutManager = getGridLayoutManager(parent)
        val spanCount = layoutManager.spanCount
        return (position + 1) / spanCount == 0
    }

    protected fun isHeaderOrFooter(parent: RecyclerView, itemView: View): Boolean {
        val adapter = getHeaderFooterAdapter(parent)
        val position = parent.getChildAdapterPosition(itemView)
        return adapter.isHeader(position) || adapter.isFooter(position)
    }
}

/*
 * Sets grid item offsets so that columns share the spacing evenly. Header and footer get no
 * offsets. In the vertical layout, each data item's column (its data position modulo spanCount)
 * decides its left and right share, while its row decides top and bottom. The setters return the
 * instance so calls can be chained.
 */
package d.a.b.b.n.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration : GridItemDecoration() {
    /**
     * Pixel gap between neighbouring items; with includeEdge it is also placed along the grid's
     * outer edges.
     */
    private var spacing: Int = 0
    private var includeEdge: Boolean = false
    private var orientation = RecyclerView.VERTICAL

    fun setIncludeEdge(includeEdge: Boolean): GridSpacingDecoration {
        this.includeEdge = includeEdge
        return this
    }

    fun setSpacing(spacing: Int): GridSpacingDecoration {
        this.spacing = spacing
        return this
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val adapter = getHeaderFooterAdapter(parent)
        val position = parent.getChildAdapterPosition(view)

        // Full-row header and footer carry no spacing, so all four sides are zeroed.
        if (isHeaderOrFooter(parent, view)) {
            outRect[0, 0, 0] = 0
            return
        }

        if (orientation == RecyclerView.VERTICAL) {
            val layoutManager = getGridLayoutManager(parent)
            val spanCount = layoutManager.spanCount
            // Removing the header offset keeps the first data item in column 0; e.g. with a
            // header, adapter position 4 is data 3, which is column 0 for 3 spans.
            val realPosition = adapter.toDataPosition(position)
            val column = realPosition % spanCount
            // Spreads the spacing evenly over the columns so all items keep the same width
            if (includeEdge) {
                // E.g. spacing 12 over 3 columns gives left/right of 12/4, 8/8 and 4/12, so each
                // item loses 16 and neighbours meet with 4 + 8 = 12.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                if (realPosition < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            } else {
                // The same 12 over 3 columns gives 0/8, 4/4 and 8/0: outer edges get nothing, each
                // item loses 8, and neighbours still meet with 12.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                // Only rows after the first get a top gap here, while the edge branch also spaces
                // the first row from the top and every row at the bottom.
                if (realPosition >= spanCount) {
                    outRect.top = spacing
                }
            }
        } else {
            if (includeEdge) {
                outRect.left = spacing
                outRect.top = spacing
                if (isInFirstRow(parent, view)) {
                    outRect.bottom = spacing
                }
                if (isInLastRow(parent, view)) {
                    outRect.right = spacing
                }
            } else {
                if (!isInFirstRow(parent, view)) {
                    outRect.bottom = spacing
                }
                if (!isInLastRow(parent, view)) {
                    outRect.right = spacing
                }
            }
        }
    }
}

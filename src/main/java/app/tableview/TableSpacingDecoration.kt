/*
 * Adds spacing between the grid cells of a table list while leaving header and footer rows flush.
 * Columns come from each cell's item index within its section, so every section restarts at column
 * 0. setSpacing and setReverseLayout return the decoration, so calls can be chained before it is
 * added to the RecyclerView.
 */
package app.tableview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TableSpacingDecoration: TableItemDecoration() {
    private var spacing: Int = 0
    private var reverseLayout: Boolean = false

    private var gridMode: Int = RecyclerView.VERTICAL

    fun setReverseLayout(reverseLayout: Boolean): TableSpacingDecoration {
        this.reverseLayout = reverseLayout
        return this
    }

    fun setSpacing(spacing: Int): TableSpacingDecoration {
        this.spacing = spacing
        return this
    }

    override fun getItemOffsets(outRect: Rect,
                                view: View,
                                parent: RecyclerView,
                                state: RecyclerView.State) {
        val adapter = getTableAdapter(parent)
        val position = parent.getChildAdapterPosition(view)

        // Checked first because special rows carry negative item markers, which would give
        // meaningless columns.
        if (isSpecialItem(parent, view)) {
            outRect.set(0, 0, 0, 0)
            return
        }

        if (gridMode == RecyclerView.VERTICAL) {
            val layoutManager = getGridLayoutManager(parent)
            val spanCount = layoutManager.spanCount

            val item = adapter.getItemIndex(position)
            // Column within the section; for example, item 4 with 3 spans is column 1.
            val column = item % spanCount

            if (reverseLayout) {
                // This split gives the outer edges the full spacing. With spacing 30 and 3 spans,
                // left/right are 30/10, 20/20 and 10/30.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount

                // Only a section's first row gets a top offset here, while every cell gets a
                // bottom offset.
                if (item < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            } else {
                // Each cell gives up spacing - spacing/spanCount in total, which keeps widths
                // equal. With spacing 30 and 3 spans, left/right are 0/20, 10/10 and 20/0, so
                // neighbours sit 30 apart and the outer edges get no spacing.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                // Rows after a section's first row are separated from the row above.
                if (item >= spanCount) {
                    outRect.top = spacing
                }
            }
        } else {
            // In this branch the column test decides the bottom offset and the last-row test
            // decides the right offset.
            if (reverseLayout) {
                outRect.top = spacing
                outRect.left = spacing

                if (isNotLastColumn(parent, view)) {
                    outRect.bottom = spacing
                }
                if (isInLastRow(parent, view)) {
                    outRect.right = spacing
                }
            } else {
                if (!isNotLastColumn(parent, view)) {
                    outRect.bottom = spacing
                }
                if (!isInLastRow(parent, view)) {
                    outRect.right = spacing
                }
            }
        }
    }
}

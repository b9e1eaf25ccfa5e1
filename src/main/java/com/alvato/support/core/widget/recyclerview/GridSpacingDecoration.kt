/*
 * Grid decoration that sets spacing offsets for each item and splits every gap between
 * neighbouring columns, so each column loses the same total width. includeEdge decides whether the
 * outer edges also get spacing. orientation is private and stays vertical, so the column
 * arithmetic is the branch that runs.
 */
package com.alvato.support.core.widget.recyclerview

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration : GridItemDecoration() {

    private var spacing: Int = 0
    private var includeEdge: Boolean = true
    private var orientation: Int = LinearLayout.VERTICAL

    fun setIncludeEdge(includeEdge: Boolean): GridSpacingDecoration {
        this.includeEdge = includeEdge
        return this
    }

    fun setSpacing(spacing: Int): GridSpacingDecoration {
        this.spacing = spacing
        return this
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == LinearLayout.VERTICAL) {
            val spanCount = getGridLayoutManager(parent).spanCount
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount
            if (includeEdge) {
                // With spacing 30 and 3 columns, the lefts are 30, 20, 10 and the rights are 10,
                // 20, 30, so each inner gap adds up to 30 and each column gives up 40.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                // Only the first row gets top spacing while every row gets bottom spacing, so each
                // pair of rows is separated once.
                if (position < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            } else {
                // Without edges and with the same numbers, the lefts are 0, 10, 20 and the rights
                // are 20, 10, 0, so inner gaps stay 30 and the outer edges get none.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) {
                    outRect.top = spacing
                }
            }
        } else {
            // The other orientation uses the row helpers, giving bottom space to first-row items
            // and right space to the last spanCount positions.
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

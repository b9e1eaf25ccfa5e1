/*
 * Base class for grid decorations that work out a child's row from its adapter position and the
 * span count of the GridLayoutManager.
 */
package com.alvato.support.core.widget.recyclerview

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class GridItemDecoration : RecyclerView.ItemDecoration() {

    protected fun getGridLayoutManager(parent: RecyclerView): GridLayoutManager {
        // The parent must use a GridLayoutManager, or this cast throws.
        return parent.layoutManager as GridLayoutManager
    }

    protected fun isInLastRow(parent: RecyclerView, itemView: View): Boolean {
        val position = parent.getChildAdapterPosition(itemView)
        val spanCount = getGridLayoutManager(parent).spanCount
        // Marks the last spanCount positions: 10 items in 3 columns give positions 7, 8 and 9.
        return position >= parent.adapter!!.itemCount - spanCount
    }

    protected fun isInFirstRow(parent: RecyclerView, itemView: View): Boolean {
        // True only while position + 1 is below spanCount; with 3 columns, that is positions 0 and
        // 1.
        return (parent.getChildAdapterPosition(itemView) + 1) / getGridLayoutManager(parent).spanCount == 0
    }

    protected fun isInLastRowRemainder(parent: RecyclerView, itemView: View): Boolean {
        val position = parent.getChildAdapterPosition(itemView)
        val count = parent.adapter?.itemCount ?: 0
        val spanCount = getGridLayoutManager(parent).spanCount
        // Uses the real final row: 10 items in 3 columns leave a remainder of 1, so only position
        // 9 counts. When the last row is full, it falls back to the last spanCount positions.
        val remainder = count % spanCount
        return if (remainder == 0) {
            position >= count - spanCount
        } else {
            position >= count - remainder
        }
    }
}

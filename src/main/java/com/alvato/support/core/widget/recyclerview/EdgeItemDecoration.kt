/*
 * Base class for decorations that need to know whether a child view is the adapter's first or last
 * item.
 */
package com.alvato.support.core.widget.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class EdgeItemDecoration : RecyclerView.ItemDecoration() {

    protected fun isFirstItem(parent: RecyclerView, itemView: View): Boolean {
        val position = parent.getChildAdapterPosition(itemView)
        return position == 0
    }

    protected fun isLastItem(parent: RecyclerView, itemView: View): Boolean {
        val adapter = parent.adapter
        val position = parent.getChildAdapterPosition(itemView)
        // An adapter must be attached or the !! throws; with 5 items, only position 4 counts as
        // last.
        return position == adapter!!.itemCount - 1
    }
}

/*
 * RecyclerView helpers scroll to a position with an offset, stop scrolling or clear views while
 * swallowing errors, force a selection through reflection, refresh every item with a payload and
 * expose a context from a holder's item view.
 */
package com.alvato.support.core.exts

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

fun RecyclerView.scrollToPositionWithOffset(position: Int, offset: Int) {
    val layoutManager = layoutManager ?: return
    // Layout managers not listed here are ignored and nothing scrolls.
    when (layoutManager) {
        is LinearLayoutManager -> layoutManager.scrollToPositionWithOffset(position, offset)
        is GridLayoutManager -> layoutManager.scrollToPositionWithOffset(position, offset)
        is StaggeredGridLayoutManager -> layoutManager.scrollToPositionWithOffset(position, offset)
    }
}

fun RecyclerView.stopScrollSafe() {
    try {
        stopScroll()
    } catch (e: Throwable) {
    }
}

fun RecyclerView.resetLayout() {
    try {
        // Clearing both the child views and the recycled pool forces new view holders on the next
        // layout.
        removeAllViews()
        recycledViewPool.clear()
    } catch (e: Exception) {
    }
}

// Calls the private ItemTouchHelper.select(ViewHolder, int) through reflection.
fun ItemTouchHelper.selectItem(holder: RecyclerView.ViewHolder, action: Int = ItemTouchHelper.ACTION_STATE_DRAG) {
    // getDeclaredMethod throws NoSuchMethodException if the library has no select with this
    // signature; nothing here catches it.
    val m = ItemTouchHelper::class.java.getDeclaredMethod("select", RecyclerView.ViewHolder::class.java, Int::class.java)
    m.isAccessible = true
    m.invoke(this, holder, action)
}

fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.notifyItemAllChanged(payload: Any? = 1) {
    // The default non-null payload lets the adapter receive it in the payloads list of
    // onBindViewHolder, not as a plain rebind.
    notifyItemRangeChanged(0, itemCount, payload)
}

fun RecyclerView.ViewHolder.keepContext(): Context {
    return itemView.keepContext
}

val RecyclerView.ViewHolder.itemContext: Context get() = keepContext()

fun scrollToPositionWithOffset2(recyclerView: RecyclerView, position: Int, offset: Int) =
    recyclerView.scrollToPositionWithOffset(position, offset)

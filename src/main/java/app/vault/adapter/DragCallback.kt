/*
 * Lets the rows of DragSelectAdapter's mediaList be dragged into a new order. Each step of a drag
 * moves the element with VaultMediaHelper.moveElement and tells the adapter about the move so the
 * row animates. It also raises isDragEnabled, which the owner reads to learn that the order
 * changed; nothing here lowers it again.
 */
package app.vault.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.modules.vault.VaultMediaHelper

/**
 * Reorders DragSelectAdapter.mediaList by dragging. Drags start from a row's order button
 * (ItemTouchHelper.selectItem), not by long press, and swiping is off.
 */
class DragCallback(
    private val dragFlags: Int,
    private val adapter: DragSelectAdapter
) : ItemTouchHelper.SimpleCallback(dragFlags, 0) {

    /** Becomes true once a drag has moved an item, so the new order needs saving. */
    var isDragEnabled: Boolean = false
        private set

    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPos = viewHolder.bindingAdapterPosition
        val toPos = target.bindingAdapterPosition
        val list = adapter.mediaList
        // A holder being removed or not yet laid out reports NO_POSITION (-1), which lies outside
        // indices, so the step is refused and nothing moves.
        if (fromPos !in list.indices || toPos !in list.indices) {
            return false
        }
        VaultMediaHelper.moveElement(list, fromPos, toPos)
        adapter.notifyItemMoved(fromPos, toPos)
        // Set only after a real move, so a drag that is refused at every step leaves it as it was.
        isDragEnabled = true
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }
}

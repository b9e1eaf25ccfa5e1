/*
 * Lets the user reorder albums by long-press drag while header, footer and default-album rows stay
 * fixed. Each accepted move reorders SelectableAlbumAdapter's albums list through AlbumHelper
 * before the view is notified, and isMoved records that at least one move happened.
 */
package app.vault.media.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.modules.vault.AlbumHelper

class ItemDragCallback(
    private val dragFlags: Int,
    private val adapter: SelectableAlbumAdapter
) : ItemTouchHelper.SimpleCallback(dragFlags, 0) {
    var isMoved: Boolean = false
        private set

    override fun isLongPressDragEnabled(): Boolean {
        return !adapter.isEmpty()
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val fromPos = viewHolder.bindingAdapterPosition
        // Header, footer and default-album rows get no movement flags, so they can't be picked up
        // at all.
        return if (!adapter.isDefaultPosition(fromPos)) {
            makeMovementFlags(dragFlags, 0)
        } else {
            0
        }

    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPos = viewHolder.bindingAdapterPosition
        val toPos = target.bindingAdapterPosition
        if (adapter.isDefaultPosition(fromPos) || adapter.isDefaultPosition(toPos)) {
            return false
        }

        // The data is reordered first, using data positions, and only then is the view notified
        // with adapter positions, so any rebind already sees the new order.
        AlbumHelper.Instance.moveAlbumPosition(adapter.albums, adapter.toDataPosition(fromPos), adapter.toDataPosition(toPos))
        adapter.notifyItemMoved(fromPos, toPos)
        // Nothing in this class resets it, so it stays true after the first accepted move.
        isMoved = true
        return true
    }

    override fun onSwiped(
        viewHolder: RecyclerView.ViewHolder,
        direction: Int
    ) {
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }
}

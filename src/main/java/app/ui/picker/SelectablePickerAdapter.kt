/*
 * Holds a list of MediaInfo items and a separate list of the chosen ones, for adapters whose rows
 * can be toggled. Single toggles refresh one row with a payload, while selectAll and deselectAll
 * refresh every row, and each of these then reports the new count to the listener. Whether all are
 * selected is judged only by comparing the two list sizes.
 */
package app.ui.picker

import androidx.recyclerview.widget.RecyclerView
import app.media.info.MediaInfo
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.notifyItemAllChanged

abstract class SelectablePickerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface SelectionListener {
        fun onSelectedCountChanged(count: Int)
        fun onItemClicked(position: Int) {}

        fun onAllSelected()
        fun onAllDeselected()
    }

    var items: MutableList<MediaInfo> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val selectedList: MutableList<MediaInfo> by lazy { mutableListOf() }

    var listener: SelectionListener? = null

    fun getSelectedItems(): MutableList<MediaInfo> {
        // Returns the live list itself, so changes made by the caller alter the selection.
        return selectedList
    }

    fun toggleSelectAll() {
        if (isAllSelected()) {
            deselectAll()
        } else {
            selectAll()
        }
    }

    fun clearSelected() {
        // Neither rows nor the listener are notified; callers refresh views themselves.
        selectedList.clear()
    }

    fun isSelectionEmpty(): Boolean {
        return selectedList.isEmpty()
    }

    fun getItem(position: Int): MediaInfo? {
        if (items.isIndexOut(position)) return null
        return items[position]
    }

    protected fun toggleItem(position: Int) {
        if (items.isIndexOut(position)) return
        val item = items[position]
        // Captured before the change: with 3 items all selected, tapping one leaves 2 and fires
        // onAllDeselected; with 2 of 3 selected, tapping the third makes 3 and fires
        // onAllSelected.
        val allSelected = isAllSelected()
        if (selectedList.contains(item)) {
            selectedList.remove(item)
        } else {
            selectedList.add(item)
        }
        // A payload makes the holder rebind only its selection state
        notifyItemChanged(position, 0)

        if (allSelected) {
            listener?.onAllDeselected()
        } else if (isAllSelected()) {
            listener?.onAllSelected()
        }

        listener?.onSelectedCountChanged(selectedList.count())
    }

    protected fun isItemSelected(item: MediaInfo): Boolean {
        return selectedList.contains(item)
    }

    fun isAllSelected(): Boolean {
        // With no items both counts are 0, so an empty list counts as all selected and
        // toggleSelectAll then deselects.
        return selectedList.count() == items.count()
    }

    fun selectAll() {
        selectedList.clear()
        selectedList.addAll(items)

        notifyItemAllChanged()
        listener?.onSelectedCountChanged(selectedList.count())
    }

    fun deselectAll() {
        selectedList.clear()

        notifyItemAllChanged()
        listener?.onSelectedCountChanged(selectedList.count())
    }

}

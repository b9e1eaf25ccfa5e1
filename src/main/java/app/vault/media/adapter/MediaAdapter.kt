/*
 * Backs a flat media list that has a selection mode. Outside that mode a tap goes to the listener
 * as a click; inside it, a tap toggles the item's membership in selectedMedias. setMedias replaces
 * the list, and refreshItem and the select helpers redraw rows through notifications with
 * payloads. Every change to the selection reports the new selection size through onItemRemoved.
 * selectAndEnterMode or setSelectAll has to switch the mode on before taps toggle anything, and
 * exitSelectMode switches it off.
 */
package app.vault.media.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.isIndexOut
import d.a.b.b.n.drawable.CenteredDrawable

/**
 * Holds the full media list and the selected subset. getSelection and getSelectionCount report the
 * selection; getMedias gives subclasses the full list.
 */
abstract class MediaAdapter(ctx: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), MediaListView {
    protected val context: Context = ctx
    private var listener: MediaListView.Listener? = null
    private var medias: List<SMedia> = ArrayList()

    protected val selectedMedias: MutableList<SMedia> by lazy { ArrayList() }
    private var selectionMode: Boolean = false
    protected val imageLoader: CenteredDrawable = CenteredDrawable(ctx, R.drawable.img_photo_default, R.drawable.bg_placeholder_default)


    override fun getSelection(): List<SMedia> {
        return this.selectedMedias
    }

    protected fun getMedias(): List<SMedia> {
        return medias
    }

    override fun getSelectionCount(): Int {
        return this.selectedMedias.size
    }

    override fun setMedias(medias: List<SMedia>) {
        this.medias = medias
        this.notifyDataSetChanged()
    }

    open fun setListener(listener: MediaListView.Listener) {
        this.listener = listener
    }

    override fun refreshItem(item: SMedia, syncCloud: Boolean, payload: Int) {
        // Matching is by uid, so a different instance of the same media is still found. When
        // nothing matches, -1 falls outside the list and the method returns early.
        val index = indexOfMedia(item)
        if (this.medias.isIndexOut(index)) return

        if (syncCloud) {
            this.medias[index].copyCloudAttrs(item)
        }
        // The index into medias is used directly as the adapter position.
        this.notifyItemChanged(index, payload)
    }

    open fun indexOfMedia(item: SMedia): Int {
        medias.forEachIndexed { index, it ->
            if (it.uid == item.uid) return index
        }
        return -1
    }

    protected fun onCloudClick(position: Int) {
        if (medias.isIndexOut(position)) return

        val item = medias[position]
        listener?.onCloudClicked(item, position)
    }

    protected fun onItemSelect(position: Int) {
        if (medias.isIndexOut(position)) return

        val item = medias[position]
        if (!selectionMode) {
            listener?.onMediaClicked(item, position)
            return
        }

        // Toggle the item and report when the "all selected" state flips
        val b = isAllSelected()
        if (selectedMedias.contains(item)) {
            selectedMedias.remove(item)
        } else {
            selectedMedias.add(item)
        }
        this.notifyItemChanged(position, 1)

        // If every item was selected before the toggle, onSelectionCleared fires. Otherwise
        // onSelectionChanged fires only when this toggle completed the selection. Example: with 3
        // medias and 2 selected, tapping the third gives false before and 3 == 3 after, so
        // onSelectionChanged fires, then onItemRemoved(3).
        if (b) {
            listener?.onSelectionCleared()
        } else if (isAllSelected()) {
            listener?.onSelectionChanged()
        }
        listener?.onItemRemoved(selectedMedias.size)
    }

    protected fun selectAndEnterMode(position: Int): Boolean {
        if (selectionMode) {
            return false
        }

        // Turns selectionMode on and redraws every row, then toggles the tapped item through
        // onItemSelect, which now takes the selection branch.
        setSelectAll(true)
        onItemSelect(position)
        return true
    }

    override fun setSelectAll(mode: Boolean) {
        this.selectionMode = true
        this.notifyItemRangeAll()
        listener?.onSelectModeChanged(mode)
    }

    override fun clearSelection() {
        // Works as a select-all toggle: when every item is selected it deselects them all,
        // otherwise it selects them all. An empty list with an empty selection counts as all
        // selected.
        if (isAllSelected()) {
            deselectAll()
        } else {
            selectAll()
        }
    }

    override fun hasSelectionToDownload(ctx: Context): Boolean {
        // Stops at the first selected media that needs downloading.
        this.selectedMedias.forEach {
            if (it.isNeedDownload(ctx)) return true
        }
        return false
    }

    override fun getSelectionToDownload(ctx: Context): List<SMedia> {
        val list = mutableListOf<SMedia>()
        this.selectedMedias.forEach {
            if (it.isNeedDownload(ctx)) {
                list.add(it)
            }
        }
        return list
    }

    override fun notifyDataChanged() {
        // Only empties the selection; no rows are redrawn here.
        selectedMedias.clear()
    }

    override fun exitSelectMode(byUser: Boolean) {
        // byUser is only forwarded to the listener.
        this.selectionMode = false
        this.notifyItemRangeAll()
        listener?.onSelectModeExited(byUser)
    }

    override fun notifyItemRangeAll(payload: Int) {
        this.notifyItemRangeChanged(0, itemCount, payload)
    }

    open fun isSelectionMode(): Boolean {
        return this.selectionMode
    }

    open fun isAllSelected(): Boolean {
        // Compares sizes only, not contents.
        return this.selectedMedias.size == this.medias.size
    }

    open fun isSelected(item: SMedia): Boolean {
        return this.selectedMedias.contains(item)
    }

    open fun selectAll() {
        this.selectedMedias.clear()
        // Clearing first keeps duplicates out when some items were already selected.
        this.selectedMedias.addAll(this.medias)
        notifyItemRangeAll()
        listener?.onItemRemoved(selectedMedias.size)
    }

    open fun deselectAll() {
        this.selectedMedias.clear()
        notifyItemRangeAll()
        listener?.onItemRemoved(selectedMedias.size)
    }
}

/*
 * Shows media grouped into date sections in a table, with the same tap and selection behaviour as
 * the flat adapter but addressed by section and row. setMedias keeps both the flat list and the
 * sections that VaultMediaHelper.groupByDate builds from it. The flat list drives uid lookups,
 * selection sizes and the indices handed to the listener, while the sections drive cell positions
 * and reloadCell redraws. Selection mode starts with selectSectionItem or setSelectAll and ends
 * with exitSelectMode.
 */
package app.vault.media.adapter

import android.content.Context
import app.tableview.TableAdapter
import com.alvato.applock.modules.vault.MediaDateGroup
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.support.core.exts.isIndexIn

abstract class MediaSectionAdapter(ctx: Context) : TableAdapter(), MediaListView {
    protected val context: Context = ctx
    protected var sections: List<MediaDateGroup> = ArrayList()
        private set
    private var listener: MediaListView.Listener? = null
    private var medias: List<SMedia> = ArrayList()
    protected val selectedMedias: MutableList<SMedia> by lazy { ArrayList() }
    private var selectionMode: Boolean = false

    override fun setMedias(items: List<SMedia>) {
        this.medias = items
        // Sections are rebuilt on every call, so a new list is always regrouped before reloadData.
        this.sections = VaultMediaHelper.groupByDate(context, items)
        reloadData()
    }

    // Locates the first section and row holding a media with the same uid
    protected fun findPosition(item: SMedia): IndexPath? {
        var section = -1
        var row = -1
        // The labeled break leaves both loops at the first uid match. When nothing matches, both
        // values stay -1 and null is returned. Example: a match at row 2 of the second section
        // gives section 1, row 2.
        loop@ for (idx in sections.indices) {
            val list = sections[idx].medias
            for (index in list.indices) {
                if (item.uid == list[index].uid) {
                    section = idx
                    row = index
                    break@loop
                }
            }
        }

        return if (section != -1 && row != -1) {
            IndexPath().apply {
                setSection(section)
                setItem(row)
            }
        } else {
            null
        }
    }


    override fun getSelection(): List<SMedia> {
        return this.selectedMedias
    }


    override fun getSelectionCount(): Int {
        return this.selectedMedias.size
    }

    override fun refreshItem(item: SMedia, syncCloud: Boolean, payload: Int) {
        if (syncCloud) {
            // Cloud attributes are copied into the flat-list entry with the same uid. The cell
            // redraw below runs whether or not syncCloud is set, and is skipped only when no
            // section holds the uid.
            val index = indexOfMedia(item)
            if (medias.isIndexIn(index)) {
                this.medias[index].copyCloudAttrs(item)
            }
        }
        findPosition(item)?.let {
            reloadCell(it.getSection(), it.getItem(), payload)
        }
    }

    override fun hasSectionHeader(section: Int): Boolean {
        // Every section gets a header.
        return true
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

    open fun setListener(listener: MediaListView.Listener) {
        this.listener = listener
    }

    override fun notifyDataChanged() {
        // Empties the selection without redrawing any cells.
        selectedMedias.clear()
    }

    open fun indexOfMedia(item: SMedia): Int {
        medias.forEachIndexed { index, it ->
            if (it.uid == item.uid) return index
        }
        return -1
    }

    protected fun onSectionCloudClick(section: Int, item: Int) {
        // There is no bounds check, so section and item must be valid indices into sections. The
        // index passed on is the flat-list position, or -1 when the uid is missing from medias.
        val media = sections[section].medias[item]
        val index = indexOfMedia(media)
        listener?.onCloudClicked(media, index)
    }

    protected fun onSectionItemSelect(section: Int, item: Int) {
        val media = sections[section].medias[item]
        if (!selectionMode) {
            val index = indexOfMedia(media)
            listener?.onMediaClicked(media, index)
            return
        }

        // b holds the all-selected state from before the toggle. onSelectionCleared fires if it
        // was true, onSelectionChanged fires if this toggle made every item selected, and
        // onItemRemoved always reports the new selection size.
        val b = isAllSelected()
        if (selectedMedias.contains(media)) {
            selectedMedias.remove(media)
        } else {
            selectedMedias.add(media)
        }
        // Only the toggled cell is redrawn, with payload 1.
        reloadCell(section, item, 1)

        if (b) {
            listener?.onSelectionCleared()
        } else if (isAllSelected()) {
            listener?.onSelectionChanged()
        }
        listener?.onItemRemoved(selectedMedias.size)
    }

    protected fun selectSectionItem(section: Int, item: Int): Boolean {
        // If selection mode is already on, it returns false without toggling. Otherwise it enters
        // the mode and toggles the pressed cell.
        if (selectionMode) {
            return false
        }
        setSelectAll(true)
        onSectionItemSelect(section, item)
        return true
    }

    override fun setSelectAll(mode: Boolean) {
        this.selectionMode = true
        this.notifyItemRangeAll()
        listener?.onSelectModeChanged(mode)
    }

    override fun clearSelection() {
        // Toggles between all and none. An empty flat list with an empty selection counts as all
        // selected, so this call deselects.
        if (isAllSelected()) {
            deselectAll()
        } else {
            selectAll()
        }
    }

    override fun hasSelectionToDownload(ctx: Context): Boolean {
        val list = this.selectedMedias
        list.forEach {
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

    open fun isSelectionMode(): Boolean {
        return this.selectionMode
    }

    open fun isAllSelected(): Boolean {
        // Compares against the size of the flat list, not the sections.
        return this.selectedMedias.size == this.medias.size
    }

    open fun isSelected(item: SMedia): Boolean {
        return this.selectedMedias.contains(item)
    }

    open fun selectAll() {
        this.selectedMedias.clear()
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

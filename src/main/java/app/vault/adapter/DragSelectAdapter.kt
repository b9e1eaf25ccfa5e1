/*
 * Base adapter for media lists that can be reordered by vertical drag and selected by tap.
 * visibleItems holds the selected media: onItemClick toggles one entry, while selectAll and
 * deselectAll reset the whole list. Each change is reported through DragSelectListener as a new
 * count and as all/none transitions. Dragging goes through an ItemTouchHelper built from
 * DragCallback and attached when the adapter joins a RecyclerView. persistMediaList hands the
 * resulting mediaList order to VaultMediaHelper.
 */
package app.vault.adapter

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.notifyItemAllChanged

abstract class DragSelectAdapter(protected val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface DragSelectListener {
        fun onAllSelected()
        fun onAllDeselected()
        fun onSelectedCountChanged(count: Int)
    }

    var listener: DragSelectListener? = null

    var mediaList: MutableList<SMedia> = mutableListOf()
        set(value) {
            field = value
            // A new list triggers a full rebind, and the selection in visibleItems is kept as it
            // is.
            notifyDataSetChanged()
        }

    protected val visibleItems by lazy { mutableListOf<SMedia>() }
    val visibleList: List<SMedia>
        get() = visibleItems
    val visibleCount: Int
        get() = visibleItems.size

    /**
     * Built on first use, which also creates dragCallback; the helper only acts once
     * onAttachedToRecyclerView attaches it.
     */
    protected val touchHelper by lazy { ItemTouchHelper(dragCallback) }


    protected val dragCallback by lazy {
        DragCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, this)
    }

    val isAllSelected: Boolean
        get() {
            // Compares sizes only, so an empty mediaList with nothing selected counts as all
            // selected, and toggleSelectAll then calls deselectAll.
            return visibleItems.size == mediaList.size
        }

    fun toggleSelectAll() {
        if (isAllSelected) {
            deselectAll()
        } else {
            selectAll()
        }
    }

    val isDragEnabled: Boolean get() = dragCallback.isDragEnabled

    fun hasPendingDownload(ctx: Context): Boolean {
        // Returns at the first selected item that still needs downloading, without checking the
        // rest.
        for (item in visibleItems) {
            if (item.isNeedDownload(ctx)) {
                return true
            }
        }
        return false
    }

    fun getPendingDownloads(ctx: Context): List<SMedia> {
        return visibleItems.filter { it.isNeedDownload(ctx) }
    }

    fun persistMediaList() {
        VaultMediaHelper.resortMedias(mediaList)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    protected fun onItemClick(position: Int) {
        if (mediaList.isIndexOut(position)) return

        val media = mediaList[position]
        // Captured before the toggle so the all/none transition can be told apart afterwards.
        val all = isAllSelected
        if (visibleItems.contains(media)) {
            visibleItems.remove(media)
        } else {
            visibleItems.add(media)
        }

        // Passes payload 0 with the change, for this row alone.
        notifyItemChanged(position, 0)

        // Example: with 3 items and 2 selected, tapping the third makes 3 == 3, so onAllSelected
        // fires; when all was true before the tap, onAllDeselected fires instead.
        if (all) {
            listener?.onAllDeselected()
        } else if (isAllSelected) {
            listener?.onAllSelected()
        }
        listener?.onSelectedCountChanged(visibleItems.count())
    }

    protected fun isSelected(item: SMedia): Boolean {
        return visibleItems.contains(item)
    }

    fun selectAll() {
        // Clearing first keeps an earlier selection from being added a second time.
        visibleItems.clear()
        visibleItems.addAll(mediaList)
        notifyItemAllChanged(this)
        listener?.onSelectedCountChanged(visibleItems.count())
    }

    fun deselectAll() {
        visibleItems.clear()
        notifyItemAllChanged(this)
        listener?.onSelectedCountChanged(visibleItems.count())
    }
}

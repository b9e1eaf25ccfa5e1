/*
 * Base adapter for media lists that keeps two derived lists beside mediaList: selectedList for
 * media picked in select mode, and visibleItems for media that exist locally. Taps go through
 * onItemClick, which either reports a plain click or toggles selection. When it toggles, it
 * reports all/none transitions and count changes through MediaSelectionListener. Setting mediaList
 * rebinds everything and rebuilds visibleItems, while updateMedia and ensureVisible patch the
 * lists later.
 */
package app.vault.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.isIndexOut

abstract class MediaListAdapter(protected val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every callback has an empty default, so a listener overrides only what it uses.
     */
    interface MediaSelectionListener {
        fun onMediaClick(position: Int, media: SMedia) {}
        fun onMediaLongClick(position: Int, media: SMedia) {}
        fun onSelectModeChanged(selectMode: Boolean) {}
        fun onAllSelected() {}
        fun onAllDeselected() {}
        fun onSelectedCountChanged(count: Int) {}
    }

    var listener: MediaSelectionListener? = null
    open fun mapPosition(position: Int) = position

    var mediaList: MutableList<SMedia> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
            // visibleItems is rebuilt from the new list, so it never keeps media from the old one.
            refreshVisibleList()
        }

    private var selectMode = false

    private val selectedList by lazy { mutableListOf<SMedia>() }
    private val visibleItems by lazy { mutableListOf<SMedia>() }

    val isAllSelected: Boolean
        get() {
            return selectedList.size == mediaList.size
        }

    fun indexOfMedia(item: SMedia): Int {
        // Matches by uid, so a different instance of the same media is still found; returns -1
        // when nothing matches.
        return mediaList.indexOfFirst { it. uid == item.uid }
    }

    open fun onBindItem(position: Int) {

    }

    protected fun onItemClick(position: Int) {
        if (mediaList.isIndexOut(position)) return

        val media = mediaList[position]
        // Outside select mode the tap is only reported, and the selection stays untouched.
        if (!selectMode) {
            listener?.onMediaClick(position, media)
            return
        }

        val all = isAllSelected
        if (selectedList.contains(media)) {
            selectedList.remove(media)
        } else {
            selectedList.add(media)
        }

        notifyItemChanged(position, 0)

        if (all) {
            listener?.onAllDeselected()
        } else if (isAllSelected) {
            listener?.onAllSelected()
        }
        listener?.onSelectedCountChanged(selectedList.size)
    }

    fun updateMedia(media: SMedia, copyCloud: Boolean) {
        // Unlike indexOfMedia, this matches by equality through indexOf; the -1 returned for
        // absent media is caught by isIndexOut.
        val position = mediaList.indexOf(media)
        if (mediaList.isIndexOut(position)) return
        if (copyCloud) {
            mediaList[position].copyCloudAttrs(media)
        }
        mapPosition(position)
        // Payload 1 marks a content update, apart from the selection payload 0 used in
        // onItemClick.
        notifyItemChanged(position, 1)
    }

    val visibleList: List<SMedia>
        get() = visibleItems

    fun ensureVisible(item: SMedia) {
        if (!visibleItems.contains(item)) {
            // Rebuilds the whole list, so an item that is not present locally stays absent
            // afterwards.
            refreshVisibleList()
        }
    }

    fun refreshVisibleList() {
        visibleItems.clear()
        visibleItems.addAll(mediaList.filter { it.isLocalExist(context) })
    }
}

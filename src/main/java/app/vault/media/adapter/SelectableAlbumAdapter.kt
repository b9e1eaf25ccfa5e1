/*
 * Shows albums between header and footer rows and keeps at most one highlighted TextView. albums
 * holds the data, and the add, update and remove methods convert data indices with
 * toAdapterPosition before notifying. isDefaultPosition lets ItemDragCallback keep header, footer
 * and default albums fixed. The highlight is dropped when the attached RecyclerView starts a drag
 * scroll.
 */
package app.vault.media.adapter

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.isIndexOut
import d.a.b.b.n.decoration.HeaderFooterAdapter
import d.a.b.b.n.drawable.CenteredDrawable

abstract class SelectableAlbumAdapter(protected val context: Context) : HeaderFooterAdapter() {
    var albums: MutableList<SAlbum> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var listener: AlbumSelectionListener? = null

    private var selectedView: TextView? = null

    protected val imageLoader: CenteredDrawable = CenteredDrawable(context, R.drawable.img_photo_default, R.drawable.bg_placeholder_default_album)

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Only the start of a finger drag clears the highlight; flings and settling leave it
            // in place.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                clearSelection()
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The scroll listener is added on every attach to a RecyclerView.
        recyclerView.addOnScrollListener(scrollListener)
    }

    protected fun clearSelection() {
        selectedView?.isSelected = false
        this.selectedView = null
    }

    interface AlbumSelectionListener {
        fun onAlbumClick(album: SAlbum) {}
        fun onAlbumLongClick(album: SAlbum) {}
        fun onEmptyAreaClick() {}
    }

    fun persistAlbums() {
        // Sorts the list through AlbumHelper.sortAlbums without notifying the view.
        AlbumHelper.Instance.sortAlbums(albums)
    }

    fun addAlbum(album: SAlbum) {
        albums.add(album)
        val insertPos = toAdapterPosition(albums.size - 1)
        notifyItemInserted(insertPos)
        notifyItemRangeChanged(insertPos, 1)
    }

    fun isEmpty(): Boolean {
        return albums.isEmpty()
    }

    fun isDefaultPosition(position: Int): Boolean {
        if (isHeader(position) || isFooter(position)) {
            return true
        } else {
            val pos = toDataPosition(position)
            // Header and footer rows are checked first, so only body positions are converted to a
            // data index.
            val album = albums[pos]
            return album.isDefault()
        }
    }

    fun updateAlbum(album: SAlbum) {
        // indexOf matches by equality. An album not in the list gives -1, and the method returns
        // without notifying.
        val index = albums.indexOf(album)
        if (albums.isIndexOut(index)) return
        notifyItemChanged(toAdapterPosition(index))
    }

    fun removeAlbum(album: SAlbum) {
        val index = albums.indexOf(album)
        if (albums.isIndexOut(index)) return
        albums.removeAt(index)
        val removePos = toAdapterPosition(index)
        notifyItemRemoved(removePos)
        // The rows after the removed one are rebound as well.
        notifyItemRangeChanged(removePos, itemCount)
    }

    protected fun selectView(view: TextView) {
        // The previous view is unselected first, so at most one view is selected at a time.
        selectedView?.isSelected = false
        view.isSelected = true
        selectedView = view
    }
}

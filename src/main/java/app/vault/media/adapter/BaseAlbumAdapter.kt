package app.vault.media.adapter

import android.content.Context
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SAlbum
import d.a.b.b.n.decoration.HeaderFooterAdapter
import d.a.b.b.n.drawable.CenteredDrawable

abstract class BaseAlbumAdapter(protected val context: Context) : HeaderFooterAdapter() {
    /**
     * Assigning a new list redraws everything; mutating the list in place sends no notification.
     */
    var albums: MutableList<SAlbum> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var listener: AlbumListener? = null

    protected val imageLoader: CenteredDrawable = CenteredDrawable(context, R.drawable.img_photo_default, R.drawable.bg_placeholder_default_album)

    interface AlbumListener {
        fun onAlbumClick(album: SAlbum)
        fun onAddAlbum()
    }

    open fun addAlbum(album: SAlbum) {
        albums.add(album)
        // The position passed is the new album's data index (size - 1), e.g. 4 after adding a
        // fifth album, with a count of 1.
        insertItems(albums.size - 1, 1)
    }
}

/*
 * Shows vault albums as rows on top of SelectableAlbumAdapter, which supplies the albums list, the
 * listener and toDataPosition. createDataViewHolder inflates a row, and AlbumViewHolder wires its
 * click handlers once, when it is created. bindDataItem then fills in the name and summary for
 * each position. Row taps, long presses and settings-button taps all map the holder's position
 * back to an album before calling the listener.
 */
package app.vault.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.vault.media.adapter.SelectableAlbumAdapter
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.isIndexOut

class AlbumAdapter(context: Context) : SelectableAlbumAdapter(context) {

    override fun getDataItemCount(): Int {
        return albums.size
    }

    override fun bindDataItem(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type created by the base adapter are left as they are.
        if (holder is AlbumViewHolder) {
            holder.bind(albums[position])
        }
    }

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_vault_file_bucket, parent, false)
        return AlbumViewHolder(v)
    }

    private inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        private val nameView: TextView
        private val descView: TextView
        private val settingsButton: ImageButton

        init {
            nameView = itemView.findViewById(R.id.txvName)
            descView = itemView.findViewById(R.id.txvDesc)
            settingsButton = itemView.findViewById(R.id.btnSettings)

            itemView.apply {
                // Replaces the inflated layout params so each row spans the list width and takes
                // the height of its content.
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                setOnClickListener(this@AlbumViewHolder)
                setOnLongClickListener(this@AlbumViewHolder)
            }

            settingsButton.setOnClickListener(this)
        }

        fun bind(item: SAlbum) {
            nameView.text = item.getName(context)
            descView.text = item.formatSummary(context)
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition is turned into an index into albums; if isIndexOut rejects
            // it, as with a stale or unbound holder position, the tap is dropped rather than
            // indexing albums.
            val position = toDataPosition(bindingAdapterPosition)
            if (albums.isIndexOut(position)) return

            val album = albums[position]
            // The settings button reports onAlbumLongClick, the same callback as a long press on
            // the row; any other view here is the row itself.
            if (v == settingsButton) {
                listener?.onAlbumLongClick(album)
            } else {
                listener?.onAlbumClick(album)
            }
        }

        override fun onLongClick(v: View): Boolean {
            val position = toDataPosition(bindingAdapterPosition)
            if (albums.isIndexOut(position)) return false

            listener?.onAlbumLongClick(albums[position])
            // Returning true consumes the long press, so no ordinary click follows it.
            return true
        }
    }
}

/*
 * Lists vault albums to pick one from, with a header row that asks to add a new album, on top of
 * BaseAlbumAdapter, which supplies albums, listener and toDataPosition. The header holder is a
 * BodyViewHolder whose bodyView reports onAddAlbum. Each data row is an AlbumSelectViewHolder that
 * shows the album's name and summary and reports onAlbumClick for that album. bindDataItem binds
 * only album rows, so the header is never handed an album.
 */
package app.vault.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.vault.media.adapter.BaseAlbumAdapter
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.isIndexOut

class AlbumSelectAdapter(context: Context) : BaseAlbumAdapter(context) {

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        val v = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_file_bucket_select_header, parent, false)
        // The header uses BodyViewHolder, where only the bodyView child listens for taps, not the
        // whole row.
        return BodyViewHolder(v)
    }

    override fun getDataItemCount(): Int {
        return albums.size
    }

    override fun bindDataItem(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AlbumSelectViewHolder) {
            holder.bind(albums[position])
        }
    }

    override fun bindHeader(holder: RecyclerView.ViewHolder) {
        // Adds nothing to the base header binding, because the header holder keeps no per-position
        // data.
        super.bindHeader(holder)
    }

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_vault_file_bucket_select, parent, false)
        return AlbumSelectViewHolder(v)
    }

    private inner class BodyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val bodyView: View

        init {
            bodyView = itemView.findViewById(R.id.bodyView)
            bodyView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The tap carries no album, so no position lookup is needed.
            listener?.onAddAlbum()
        }
    }

    private inner class AlbumSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val nameView: TextView
        private val descView: TextView

        init {
            nameView = itemView.findViewById(R.id.txvName)
            descView = itemView.findViewById(R.id.txvDesc)

            itemView.apply {
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                setOnClickListener(this@AlbumSelectViewHolder)
            }
        }

        fun bind(item: SAlbum) {
            nameView.text = item.getName(context)
            descView.text = item.formatSummary(context)
        }

        override fun onClick(v: View) {
            // Positions that isIndexOut rejects, such as a stale holder position, drop the tap
            // instead of indexing albums.
            val position = toDataPosition(bindingAdapterPosition)
            if (albums.isIndexOut(position)) return

            val album = albums[position]
            listener?.onAlbumClick(album)
        }
    }


}

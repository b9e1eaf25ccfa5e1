/*
 * Shows albums as targets to pick from, with a header row for adding a new album; the album list,
 * listener and position mapping come from BaseAlbumAdapter. Each album row shows the name, count
 * and a cover with rounded top corners. If the cover media is unavailable, a shared placeholder is
 * shown instead. A tap on a row reports the album through onAlbumClick, and a tap on the header's
 * body view reports onAddAlbum.
 */
package app.vault.media.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext
import d.a.b.b.n.drawable.CenteredDrawable
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.alvato.applock.modules.glide.GlideApp

class AlbumSelectAdapter(context: Context): BaseAlbumAdapter(context) {

    /**
     * Created once and reused by every row without a usable cover.
     */
    private val placeholder = CenteredDrawable(
        context,
        iconResId = R.drawable.img_favorite_white,
        backgroundResId = R.drawable.bg_photo_album_def_spec,
    )

    override fun getDataItemCount(): Int = albums.size

    /**
     * The cast guard makes any holder other than an album row a no-op.
     */
    override fun bindDataItem(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AlbumSelectHolder) return
        val item = albums[position]
        holder.bind(item)
    }

    override fun bindHeader(holder: RecyclerView.ViewHolder) {
        super.bindHeader(holder)
    }

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A fresh album row is inflated for each new holder.
        return AlbumSelectHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media_album_select, parent, false))
    }

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        // The header slot always gets the add-album row.
        return HeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media_album_select_header, parent, false))
    }

    /**
     * Only the whole row listens for clicks, so the name and count have no separate tap actions.
     */
    private inner class AlbumSelectHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val photoView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val nameView: TextView = itemView.findViewById(R.id.txvName)
        private val countView: TextView = itemView.findViewById(R.id.txvCount)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
        }

        /**
         * Text and cover are always bound together here; this adapter has no payload path that
         * refreshes the text alone.
         */
        fun bind(item: SAlbum) {
            nameView.text = item.getName(context)
            countView.text = item.countText

            if (item.hotMedia.isUnavailable) {
                photoView.setImageDrawable(placeholder)
            } else {
                // Uses a 5dp radius, which is smaller than the list adapter's 8dp. The corners are
                // still rounded only at the top, after CenterCrop has filled the frame.
                val radiusSize = context.getPixelSize(R.dimen.roundRadius5dp)
                GlideApp.with(this.keepContext())
                    .asBitmap()
                    .load(item.hotMedia.getAESModel(context))
                    .placeholder(imageLoader)
                    .transform(MultiTransformation(CenterCrop(), GranularRoundedCorners(radiusSize.toFloat(), radiusSize.toFloat(), 0f, 0f)))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(photoView)
            }
        }

        override fun onClick(v: View) {
            // The adapter position includes the header, so it is mapped with toDataPosition and
            // checked against albums before the lookup. Stale positions are dropped silently.
            val position = toDataPosition(bindingAdapterPosition)
            if (albums.isIndexOut(position)) return
            val item = albums[position]
            listener?.onAlbumClick(item)
        }
    }

    private inner class HeaderHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Only bodyView receives the click; the rest of the header row does not respond to taps.
         */
        private val bodyView: View = itemView.findViewById(R.id.bodyView)

        init {
            bodyView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            listener?.onAddAlbum()
        }
    }
}

/*
 * Shows the vault's albums as a list, with an optional cloud-sync reminder row as the header; the
 * album list and header handling come from SelectableAlbumAdapter. Each album row shows the album
 * name, item count and a cover picture, and routes taps on the row, its settings button or its
 * name to different actions. Binding with a non-empty payload refreshes only the text, so the
 * cover is not loaded again. Taps are mapped back to an index in albums through toDataPosition and
 * dropped when that index is out of range.
 */
package app.vault.media.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cloud.CloudPrefs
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

class AlbumListAdapter(context: Context): SelectableAlbumAdapter(context) {

    /**
     * Built once per adapter and shared by every row whose cover media is unavailable, so no Glide
     * request is made for those rows.
     */
    private val placeholder = CenteredDrawable(
        context,
        iconResId = R.drawable.img_favorite_white,
        backgroundResId = R.drawable.bg_photo_album_def_spec,
    )

    override fun getDataItemCount(): Int = albums.size

    /**
     * Full bind: fills the name and count text, then the cover.
     */
    override fun bindDataItem(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AlbumHolder) return
        val album = albums[position]
        holder.bindNameAndCount(album)
        holder.bindCover(album)
    }

    /**
     * Any non-empty payload counts as a text-only update: the name and count are refreshed but
     * bindCover is skipped, so the cover image is not reloaded and does not flicker. An empty
     * payload list is handed to super.
     */
    override fun bindDataItemWithPayloads(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.bindDataItemWithPayloads(holder, position, payloads)
            return
        }

        if (holder !is AlbumHolder) return
        val album = albums[position]
        holder.bindNameAndCount(album)
    }

    override fun bindHeader(holder: RecyclerView.ViewHolder) {
        super.bindHeader(holder)
    }

    /**
     * Each call inflates a fresh album row.
     */
    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AlbumHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_media_album, parent, false))
    }

    /**
     * The header slot always gets the cloud reminder row.
     */
    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        return CloudRemindHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cloud_sync_remind, parent, false))
    }

    /**
     * The row itself, the settings button and the name view all share one click handler, which
     * tells them apart by the view that was clicked.
     */
    private inner class AlbumHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val settingsButton: ImageButton = itemView.findViewById(R.id.btnSettings)
        private val photoView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val nameView: TextView = itemView.findViewById(R.id.txvName)
        private val countView: TextView = itemView.findViewById(R.id.txvCount)

        init {
            // The row's layout params are replaced so it fills the list's width and wraps its
            // height.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
            settingsButton.setOnClickListener(this)
            nameView.setOnClickListener(this)
        }

        fun bindNameAndCount(item: SAlbum) {
            nameView.text = item.getName(context)
            countView.text = item.countText
        }

        /**
         * Albums whose cover media is unavailable get the shared placeholder. All other covers are
         * decoded as bitmaps, center-cropped, then given rounded top corners and square bottom
         * corners. GranularRoundedCorners takes the radii as top-left, top-right, bottom-right,
         * bottom-left.
         */
        fun bindCover(item: SAlbum) {
            if (item.hotMedia.isUnavailable) {
                photoView.setImageDrawable(placeholder)
            } else {
                // The 8dp radius is read from resources in pixels, so the rounding matches the
                // screen density.
                val radiusSize = context.getPixelSize(R.dimen.roundRadius8dp)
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
            // bindingAdapterPosition counts the header row as well, so it goes through
            // toDataPosition before it is used to index albums. A position that no longer maps to
            // an album, such as a tap that lands during a removal, is ignored.
            val position = toDataPosition(bindingAdapterPosition)
            if (albums.isIndexOut(position)) return
            val item = albums[position]
            when(v) {
                settingsButton -> {
                    // The settings button reports through onAlbumLongClick, the same callback a
                    // long press would use.
                    listener?.onAlbumLongClick(item)
                }
                nameView -> {
                    // Tapping the name calls selectView on the name view and does not open the
                    // album.
                    selectView(nameView)
                }
                else -> {
                    // Taps anywhere else on the row open the album.
                    listener?.onAlbumClick(item)
                }
            }
        }

    }

    /**
     * The reminder can either be dismissed or turned into a request to enable cloud sync.
     */
    private inner class CloudRemindHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val closeText: TextView = itemView.findViewById(R.id.txvClose)
        private val enableText: TextView = itemView.findViewById(R.id.txvEnable)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            closeText.setOnClickListener(this)
            enableText.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            when(v) {
                closeText -> {
                    // Dismissing hides the header first, then records the dismissal time through
                    // CloudPrefs.
                    hideHeader(1)
                    CloudPrefs.setCloudTipsTime(context)
                }
                enableText -> {
                    // The enable action goes to the listener's onEmptyAreaClick.
                    listener?.onEmptyAreaClick()
                }
            }
        }
    }
}

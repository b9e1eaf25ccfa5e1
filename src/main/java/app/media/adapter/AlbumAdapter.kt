/*
 * Shows each SAlbum from the base adapter's albums list as a card with a settings button. Each
 * card has a blurred, rounded background and a cover image, both loaded by Glide from the album's
 * hotMedia. The base class drives createDataViewHolder and bindDataItem for data rows. Click
 * positions go through toDataPosition before albums is indexed, and clicks are forwarded to the
 * shared listener, which may be null.
 */
package app.media.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.vault.media.adapter.SelectableAlbumAdapter
import app.glide.image.BlurTransform
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext

class AlbumAdapter(context: Context) : SelectableAlbumAdapter(context) {

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated with attachToRoot false, because RecyclerView adds the view itself.
        val convertView = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_album, parent, false)
        return AlbumViewHolder(convertView)
    }

    override fun bindDataItem(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left untouched.
        if (holder is AlbumViewHolder) {
            holder.bind(albums[position])
        }
    }

    override fun getDataItemCount(): Int {
        return albums.size
    }

    private inner class AlbumViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView), View.OnClickListener {
        private val settingsButton: ImageButton
        private val backgroundView: ImageView
        private val photoView: ImageView
        private val nameView: TextView
        private val summaryView: TextView

        init {
            // Replaces the layout's own params: full width, and height that fits the content.
            convertView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            settingsButton = convertView.findViewById(R.id.btnSettings)
            backgroundView = convertView.findViewById(R.id.imvBackground)
            photoView = convertView.findViewById(R.id.imvPhoto)
            nameView = convertView.findViewById(R.id.txvName)
            summaryView = convertView.findViewById(R.id.txvSummary)

            // One listener serves both the row and the settings button; onClick tells them apart
            // by the view it receives.
            convertView.setOnClickListener(this)
            settingsButton.setOnClickListener(this)
        }

        fun bind(item: SAlbum) {
            nameView.text = item.getName(context)
            summaryView.text = item.formatSummary(context)

            // getDimension returns pixels as a float, and toInt truncates, so a value of 10.5
            // becomes 10 for RoundedCorners.
            val radius = context.resources.getDimension(R.dimen.roundRadius8dp)
            // Background: center crop, then BlurTransform, then rounded corners, applied in that
            // order, with disk caching turned off for this transformed copy.
            GlideApp.with(keepContext()).load(item.hotMedia.getAESModel(context))
                .placeholder(R.drawable.bg_audio_album_def)
                .transform(MultiTransformation(CenterCrop(), BlurTransform(0.1f), RoundedCorners(radius.toInt())))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(backgroundView)

            // The same model is loaded again, untransformed, for the cover, cached with
            // DiskCacheStrategy.ALL.
            GlideApp.with(keepContext()).load(item.hotMedia.getAESModel(context))
                .placeholder(R.drawable.img_music_cover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoView)
        }

        override fun onClick(v: View) {
            val position = toDataPosition(bindingAdapterPosition)
            // Clicks whose mapped position isIndexOut reports as outside albums are dropped before
            // indexing.
            if (albums.isIndexOut(position)) return

            val item = albums[position]
            when (v) {
                // The settings button goes to onAlbumLongClick; any other view, meaning the row
                // itself, goes to onAlbumClick.
                settingsButton -> {
                    listener?.onAlbumLongClick(item)
                }
                else -> {
                    listener?.onAlbumClick(item)
                }
            }
        }
    }
}

/*
 * Lists SAlbum entries for picking one, with a header row that starts adding a new album. Data
 * rows look like AlbumAdapter's cards without a settings button: Glide loads a blurred, rounded
 * background and a cover from each album's hotMedia. Tapping a row passes that album to
 * listener.onAlbumClick. The header holder comes from createHeaderViewHolder and only forwards
 * taps on its bodyView to listener.onAddAlbum. Both holder types read albums, listener and context
 * from BaseAlbumAdapter.
 */
package app.media.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.vault.media.adapter.BaseAlbumAdapter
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

class AlbumSelectAdapter(context: Context) : BaseAlbumAdapter(context) {

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated with attachToRoot false, because RecyclerView attaches the view itself.
        val convertView = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_album_select, parent, false)
        return AlbumSelectViewHolder(convertView)
    }

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        // The header layout must contain a view with id bodyView. BodyViewHolder stores it in a
        // non-null property, so a missing view throws when the holder is built.
        val convertView = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_album_select_header, parent, false)
        return BodyViewHolder(convertView)
    }

    override fun bindHeader(holder: RecyclerView.ViewHolder) {
        // Defers to the base class; BodyViewHolder takes no per-item data.
        super.bindHeader(holder)
    }

    override fun bindDataItem(holder: RecyclerView.ViewHolder, position: Int) {
        // Only AlbumSelectViewHolder gets bound; any other holder type passing through is ignored.
        if (holder is AlbumSelectViewHolder) {
            holder.bind(albums[position])
        }
    }

    override fun getDataItemCount(): Int {
        return albums.size
    }

    private inner class AlbumSelectViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView), View.OnClickListener {
        private val backgroundView: ImageView
        private val photoView: ImageView
        private val nameView: TextView
        private val summaryView: TextView

        init {
            // Replaces the inflated params so each row spans the full width and its height fits
            // the content.
            convertView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            backgroundView = convertView.findViewById(R.id.imvBackground)
            photoView = convertView.findViewById(R.id.imvPhoto)
            nameView = convertView.findViewById(R.id.txvName)
            summaryView = convertView.findViewById(R.id.txvSummary)

            // Only the row is clickable here, so onClick needs no check on which view was tapped.
            convertView.setOnClickListener(this)
        }

        fun bind(item: SAlbum) {
            nameView.text = item.getName(context)
            summaryView.text = item.formatSummary(context)

            // The float pixel radius is truncated by toInt for RoundedCorners; 10.5 becomes 10.
            val radius = context.resources.getDimension(R.dimen.roundRadius8dp)
            // Background: center crop, BlurTransform, then rounded corners, with no disk cache for
            // this transformed copy.
            GlideApp.with(keepContext()).load(item.hotMedia.getAESModel(context))
                .placeholder(R.drawable.bg_audio_album_def)
                .transform(MultiTransformation(CenterCrop(), BlurTransform(0.1f), RoundedCorners(radius.toInt())))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(backgroundView)

            // Cover image from the same model, untransformed, cached with DiskCacheStrategy.ALL.
            GlideApp.with(keepContext()).load(item.hotMedia.getAESModel(context))
                .placeholder(R.drawable.img_music_cover)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoView)
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition is mapped through toDataPosition, and the tap is ignored when
            // isIndexOut reports the result outside albums.
            val position = toDataPosition(bindingAdapterPosition)
            if (albums.isIndexOut(position)) return

            val item = albums[position]
            listener?.onAlbumClick(item)
        }
    }

    private inner class BodyViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView), View.OnClickListener {
        private val bodyView: View

        init {
            // Only bodyView listens for taps, not the whole header item.
            bodyView = convertView.findViewById(R.id.bodyView)
            bodyView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The tapped view is not checked, because bodyView is the only view registered here.
            listener?.onAddAlbum()
        }
    }
}

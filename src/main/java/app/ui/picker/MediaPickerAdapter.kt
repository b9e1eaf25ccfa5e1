/*
 * Shows media items as rows with a thumbnail, a duration label for videos and a selection marker,
 * using the items, isItemSelected, toggleItem and listener members of its parent class. A full
 * bind loads the thumbnail through Glide and sets the duration and selection state. A bind that
 * carries payloads only redraws the selection, so toggling an item does not reload its image. A
 * tap toggles the item at the holder's current position, and a long press passes that position to
 * the listener.
 */
package app.ui.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.info.MediaInfo
import d.a.b.b.n.drawable.CenteredDrawable
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.keepContext

class MediaPickerAdapter(private val context: Context) : SelectablePickerAdapter() {
    /**
     * Built once per adapter and reused as the placeholder for every thumbnail load.
     */
    private val imageLoader = CenteredDrawable(context, R.drawable.img_photo_default, R.drawable.bg_placeholder_default)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_media_picker,
            parent,
            false
        )
        return MediaViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is MediaViewHolder) return
        val mediaInfo = items[position]
        holder.bindMedia(mediaInfo)
        holder.updateSelection(mediaInfo)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // With no payloads, the parent implementation falls through to the two-argument bind
        // above. Any payload means only the selection is refreshed.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            if (holder !is MediaViewHolder) return
            val mediaInfo = items[position]
            holder.updateSelection(mediaInfo)
        }
    }

    private inner class MediaViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        private val thumbnail: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val overlay: ImageView = itemView.findViewById(R.id.imvOver)
        private val durationText: TextView = itemView.findViewById(R.id.txvDuration)
        private val selectIcon: ImageView = itemView.findViewById(R.id.imvSelect)

        init {
            // Replaces the inflated params, so each row fills the list's width and wraps its
            // height.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        fun bindMedia(mediaInfo: MediaInfo) {
            // The label is cleared for non-videos because recycled holders may still show a
            // previous video's duration.
            if (mediaInfo.isVideo) {
                durationText.visibility = View.VISIBLE
                durationText.text = mediaInfo.durationText
            } else {
                durationText.visibility = View.GONE
                durationText.text = ""
            }

            // The placeholder shows until the image loads. DiskCacheStrategy.ALL caches both the
            // source and the resized result, and the image cross-fades in.
            GlideApp.with(this.keepContext())
                .load(mediaInfo.uriFromFile)
                .placeholder(imageLoader)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbnail)
        }

        fun updateSelection(mediaInfo: MediaInfo) {
            // Both branches set the icon and the overlay, so a recycled holder never keeps stale
            // selection visuals.
            if (isItemSelected(mediaInfo)) {
                selectIcon.setImageResource(R.drawable.icon_select_on_blue)
                overlay.visibility = View.VISIBLE
            } else {
                selectIcon.setImageResource(R.drawable.icon_select_off_fill)
                overlay.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            // The position is read at tap time, so it reflects any moves since the last bind.
            toggleItem(bindingAdapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            listener?.onItemClicked(bindingAdapterPosition)
            // Returning true consumes the long press, so onClick does not also fire.
            return true
        }
    }
}

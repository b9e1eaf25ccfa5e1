/*
 * Shows vault media in a grid, with one row type for photos and another for videos. Video rows add
 * a duration label. Binding loads the thumbnail through Glide, then sets the cloud icon and the
 * selection mark from the item's state and the selection state on MediaAdapter. Payload binds
 * refresh only that state. Taps, long presses and cloud-icon taps are passed back to MediaAdapter
 * by adapter position.
 */
package app.vault.media.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.helper.AppKit
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.keepContext
import com.alvato.applock.modules.glide.GlideApp

class MediaGridAdapter(ctx: Context): MediaAdapter(ctx) {

    /**
     * This adapter has no header, so adapter positions index getMedias() directly.
     */
    override fun getItemCount(): Int = getMedias().size

    /**
     * Videos get view type 17 and everything else gets 16. onCreateViewHolder switches on the same
     * two numbers.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getMedias()[position]
        return if (item.isVideo) {
            17
        } else {
            16
        }
    }

    /**
     * A full bind loads the thumbnail and then the state marks.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is MediaHolder) return
        val item = getMedias()[position]
        holder.bindPhoto(item)
        holder.bindState(item)
    }

    /**
     * When payloads are present, only bindState runs, so toggling selection does not restart the
     * Glide load. An empty list first goes to super, and execution continues so bindState still
     * runs afterwards.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        }

        if (holder !is MediaHolder) return
        val item = getMedias()[position]
        holder.bindState(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            17 -> {
                VideoHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video_list_grid, parent, false))
            }
            16 -> {
                PhotoHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_photo_list_grid, parent, false))
            }
            else -> {
                // Any unknown view type falls back to the photo layout.
                PhotoHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_photo_list_grid, parent, false))
            }
        }
    }

    /**
     * The base holder attaches no listeners. PhotoHolder and VideoHolder each register the row's
     * click and long-click listeners and the cloud icon's click listener.
     */
    private open inner class MediaHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        private val photoView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val selectView: ImageView = itemView.findViewById(R.id.imvSelect)
        val cloudView: ImageView = itemView.findViewById(R.id.imvCloud)

        init {
            // The inflated row's params are replaced so it fills the cell's width and wraps its
            // height.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }

        open fun bindPhoto(item: SMedia) {
            GlideApp.with(this.keepContext())
                .load(item.getAESModel(context))
                .placeholder(imageLoader)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoView)
        }

        fun bindState(item: SMedia) {
            // The cloud icon is hidden once the item is backed up, and on every build where
            // AppKit.isNotGoogleBuild() is true.
            val isGone = item.isBackup || AppKit.isNotGoogleBuild()
            cloudView.isGone = isGone

            // The select mark is visible only in selection mode, where it shows the on or off icon
            // for this item. Outside selection mode it is hidden.
            if (isSelectionMode()) {
                selectView.isVisible = true
                if (isSelected(item)) {
                    selectView.setImageResource(R.drawable.icon_select_on_blue)
                } else {
                    selectView.setImageResource(R.drawable.icon_select_off_fill)
                }
            } else {
                selectView.isGone = true
            }
        }

        override fun onClick(v: View) {
            // The cloud icon goes to onCloudClick; any other tap goes to onItemSelect.
            if (v == cloudView) {
                onCloudClick(bindingAdapterPosition)
            } else {
                onItemSelect(bindingAdapterPosition)
            }
        }

        override fun onLongClick(view: View?): Boolean {
            // Returns selectAndEnterMode's result, which tells Android whether the long press was
            // consumed.
            return selectAndEnterMode(bindingAdapterPosition)
        }
    }

    private inner class PhotoHolder(itemView: View): MediaHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            cloudView.setOnClickListener(this)
        }
    }

    private inner class VideoHolder(itemView: View): MediaHolder(itemView) {

        private val durationView: TextView = itemView.findViewById(R.id.txvDuration)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            cloudView.setOnClickListener(this)
        }

        /**
         * Loads the thumbnail as for a photo, then shows the video's formatted duration.
         */
        override fun bindPhoto(item: SMedia) {
            super.bindPhoto(item)
            durationView.text = item.formatDuration()
        }
    }
}

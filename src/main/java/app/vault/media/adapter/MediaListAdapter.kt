/*
 * Shows vault media as a flat list of rows. Each row has a thumbnail, name, resolution and file
 * size, plus a duration for videos, and the entry's isVideo flag picks the row layout. An adapter
 * position maps directly to an index into getMedias(). A full bind fills the row and then its
 * badges, and any bind that carries payloads refreshes the badges. Clicks, long clicks and cloud
 * taps pass the holder's bindingAdapterPosition to the base adapter's handlers.
 */
package app.vault.media.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import app.helper.AppKit
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.keepContext
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.modules.glide.GlideApp

class MediaListAdapter(
    ctx: Context
) : MediaAdapter(ctx) {
    override fun getItemCount(): Int {
        return getMedias().size
    }

    /**
     * Videos return 0x11 and every other entry returns 0x10. onCreateViewHolder maps only 0x11 to
     * the video row, so any other type becomes a photo row.
     */
    override fun getItemViewType(position: Int): Int {
        val media = getMedias()[position]
        // 0x11 marks video rows, 0x10 photo rows
        return if (media.isVideo) 0x11 else 0x10
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0x11) {
            VideoRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video_list_linear, parent, false))
        } else {
            PhotoRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_photo_list_linear, parent, false))
        }
    }

    /**
     * An empty payload list is first handed to the base class for a full bind. In either case, the
     * code below then refreshes the cloud and selection badges from the current entry.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        }

        if (holder !is MediaRowHolder) return
        val media = getMedias()[position]
        holder.bindState(media)
    }

    /**
     * Full bind: text fields and thumbnail come first, then the badges, so a recycled row never
     * shows the previous entry's selection or cloud state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is MediaRowHolder) return
        val media = getMedias()[position]
        holder.bindMedia(media)
        holder.bindState(media)
    }

    private open inner class MediaRowHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        init {
            // Gives the inflated root match-parent width and wrap-content height, so each row
            // spans the list and its height follows its content.
            itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }

        private val photoView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val nameView: TextView = itemView.findViewById(R.id.txvName)
        private val resolutionView: TextView = itemView.findViewById(R.id.txvResolution)
        private val sizeView: TextView = itemView.findViewById(R.id.txvFileSize)
        private val selectView: ImageView = itemView.findViewById(R.id.imvSelect)
        val cloudView: ImageView = itemView.findViewById(R.id.imvCloud)

        /**
         * Fills the name, resolution and size text, then loads the thumbnail through Glide. It
         * uses the adapter's imageLoader as the placeholder, caches fully on disk and cross-fades.
         */
        open fun bindMedia(media: SMedia) {
            nameView.text = media.displayName
            resolutionView.text = media.resolution
            sizeView.text = media.formatSrcFSize(context)
            GlideApp.with(this.keepContext())
                .load(media.getAESModel(context))
                .placeholder(imageLoader)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoView)
        }

        fun bindState(media: SMedia) {
            // The cloud icon shows only for an entry that is not backed up on a Google build;
            // either condition alone hides it.
            cloudView.isGone = media.isBackup || AppKit.isNotGoogleBuild()
            // Outside selection mode the checkbox is hidden. Inside it, the icon follows
            // isSelected, with an outlined off state.
            if (!isSelectionMode()) {
                selectView.isGone = true
                return
            }
            selectView.isGone = false
            if (isSelected(media)) {
                selectView.setImageResource(R.drawable.icon_select_on_blue)
            } else {
                selectView.setImageResource(R.drawable.icon_select_off_stroke)
            }
        }

        /**
         * The clicked view decides the action: the cloud icon goes to onCloudClick and the row
         * itself to onItemSelect. Both receive bindingAdapterPosition, the row's current position
         * in this adapter.
         */
        override fun onClick(v: View) {
            when(v) {
                cloudView -> {
                    onCloudClick(bindingAdapterPosition)
                }
                else -> {
                    onItemSelect(bindingAdapterPosition)
                }
            }
        }

        override fun onLongClick(v: View?): Boolean {
            // Returns selectAndEnterMode's result for this position, which tells the view whether
            // the long press was consumed.
            return selectAndEnterMode(bindingAdapterPosition)
        }
    }

    private inner class PhotoRowHolder(
        itemView: View
    ) : MediaRowHolder(itemView) {
        init {
            // Row taps and cloud taps share this holder as their listener.
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            cloudView.setOnClickListener(this)
        }
    }

    private inner class VideoRowHolder(
        itemView: View
    ) : MediaRowHolder(itemView) {
        private val durationView: TextView = itemView.findViewById(R.id.txvDuration)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            cloudView.setOnClickListener(this)
        }

        override fun bindMedia(media: SMedia) {
            super.bindMedia(media)

            // Adds the formatted duration on top of the shared row bind.
            durationView.text = media.formatDuration()
        }
    }
}

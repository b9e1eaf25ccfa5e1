/*
 * Lists videos as flat, selectable rows taken from the inherited items list. Each row shows the
 * display name, the formatted size, the date string and a Glide-loaded thumbnail. Binding is split
 * so that a non-empty payload only refreshes the select drawable, while an empty one redoes the
 * full bind, including the image load. Row taps go to the optional listener, and taps on the size
 * text go to toggleItem, both with the holder's current adapter position.
 */
package app.clean.list

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.info.MediaInfo
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.setRightDrawable

class VideoAdapter(context: Context) : SelectableListAdapter(context) {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_video_cell, parent, false)
        return VideoHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is VideoHolder) {
            val item = items[position]
            holder.bindItem(item)
            holder.bindSelection(item)
        }
    }

    /**
     * Any non-empty payload skips bindItem, so a selection change does not restart the thumbnail
     * load or reset the text.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if (holder is VideoHolder) {
                val item = items[position]
                holder.bindSelection(item)
            }
        }
    }

    private inner class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val iconView: ImageView = itemView.findViewById(R.id.imvIcon)
        private val nameView: TextView = itemView.findViewById(R.id.txvName)
        private val descView: TextView = itemView.findViewById(R.id.txvDesc)
        private val selectView: TextView = itemView.findViewById(R.id.txvSelect)

        init {
            // Replaces the inflated layout params so the row spans the full list width.
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
            selectView.setOnClickListener(this)
        }

        fun bindItem(item: MediaInfo) {
            nameView.text = item.displayName
            // formatFileSize turns the byte count into a locale-formatted string, so 1,500,000
            // bytes shows as roughly 1.5 MB.
            selectView.text = Formatter.formatFileSize(context, item.fileSize)
            descView.text = item.dateString
            // DiskCacheStrategy.ALL keeps both the source and the transformed thumbnail in Glide's
            // disk cache, and the placeholder also serves as the error image.
            GlideApp.with(context)
                .load(item.uriFromFile)
                .placeholder(R.drawable.bg_loading_default_icon)
                .error(R.drawable.bg_loading_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iconView)
        }

        fun bindSelection(item: MediaInfo) {
            // The selected state is shown only through the drawable on the right of the size text;
            // the text itself is left alone.
            if (item.isSelected) {
                selectView.setRightDrawable(R.drawable.icon_select_on_orange)
            } else {
                selectView.setRightDrawable(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            // Routing is by view identity: the row goes to the listener, which may be null, in
            // which case the tap is dropped, and the select text goes to toggleItem.
            if (v == itemView) {
                listener?.onItemClick(bindingAdapterPosition)
            } else {
                toggleItem(bindingAdapterPosition)
            }
        }
    }
}

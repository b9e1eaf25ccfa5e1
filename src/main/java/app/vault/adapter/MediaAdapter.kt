/*
 * Shows vault media items as full-width rows and sends taps back to the adapter's callbacks.
 * onCreateViewHolder inflates a row, and onBindViewHolder takes the item at the position from
 * mediaList and passes it to the holder's bind, which fills the name, size text, cloud badge and
 * icon. APK entries load their icon through Glide from the model returned by getAESModel, while
 * every other type shows a static format icon. A row tap goes to onItemClick, the more button
 * reports to listener.onMediaLongClick, and a long press asks the listener to enter select mode.
 */
package app.vault.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.helper.AppKit
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.itemContext

class MediaAdapter(ctx: Context) : MediaListAdapter(ctx) {

    /**
     * The size is read straight from mediaList, so the list and what RecyclerView was last told
     * about it must agree, or the lookup in onBindViewHolder can go past the end.
     */
    override fun getItemCount(): Int {
        return mediaList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A holder of any other type is left as it is rather than cast.
        if (holder !is MediaViewHolder) return

        val media = mediaList[position]
        holder.bind(media)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_file_details, parent, false)
        return MediaViewHolder(itemView)
    }

    private inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        private val photoView : ImageView = itemView.findViewById(R.id.imvPhoto)
        private val titleView : TextView = itemView.findViewById(R.id.txvTitle)
        private val descView : TextView = itemView.findViewById(R.id.txvDesc)
        private val moreButton : ImageButton = itemView.findViewById(R.id.btnMore)
        private val cloudView : ImageView = itemView.findViewById(R.id.imvCloud)

        init {
            // Replaces whatever params the inflated root had, so each row spans the list's width
            // and its height wraps its content.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

            // One listener object serves both the row and the more button, and onClick tells them
            // apart by comparing the view.
            itemView.setOnClickListener(this)
            moreButton.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        fun bind(item: SMedia) {
            titleView.text = item.displayName
            descView.text = item.formatSrcFSize(context)
            // The badge is shown only when the item is not backed up and isNotGoogleBuild() is
            // false; for example isBackup = false on a build where that check is false gives
            // VISIBLE.
            cloudView.visibility = if (item.isBackup || AppKit.isNotGoogleBuild()) View.GONE else View.VISIBLE

            if (item.isApkFile) {
                // Cross-fading lets the placeholder fade out while the decoded icon fades in.
                val factory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
                GlideApp.with(itemContext).load(item.getAESModel(context))
                        .placeholder(android.R.drawable.sym_def_app_icon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.withCrossFade(factory))
                        .into(photoView)
            } else {
                // Clears any Glide request still attached to this recycled view, so an APK icon
                // load started for an earlier item cannot finish later and overwrite the static
                // icon.
                GlideApp.with(itemContext).clear(photoView)
                photoView.setImageResource(item.formatIcon)
            }
        }

        override fun onClick(v: View) {
            // The position can be NO_POSITION (-1) while updates are pending, which is why it is
            // checked against mediaList before it is used.
            val index = bindingAdapterPosition
            if (mediaList.isIndexOut(index)) return

            if (v == moreButton) {
                val media = mediaList[index]
                // The more button reuses the long-click callback and passes both the index and the
                // item.
                listener?.onMediaLongClick(index, media)
                return
            }

            onItemClick(index)
        }

        override fun onLongClick(v: View?): Boolean {
            // A long press does not report which item was pressed and only switches select mode
            // on; returning true consumes it, so no click follows.
            listener?.onSelectModeChanged(true)
            return true
        }
    }
}

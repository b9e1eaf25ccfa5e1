/*
 * Shows media items in a RecyclerView while they are being moved. Each row has a thumbnail, a
 * duration for videos, and a per-item state shown either as an icon or as a progress bar.
 * setMediaList replaces the whole list. Progress updates go through notifyMediaChanged, which
 * sends a payload so that only the state views are rebound and the thumbnail is not reloaded.
 */
package app.media.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import d.a.b.b.n.drawable.CenteredDrawable
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.move.view.SMoveProgressView
import com.alvato.support.core.exts.getFirstSafe
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext

class MoveMediaAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var media: List<SMedia> = emptyList()
    /**
     * A single placeholder drawable is shared by every row while Glide loads the thumbnail.
     */
    private val imageOptions = CenteredDrawable(context, R.drawable.img_photo_default, R.drawable.bg_placeholder_default)

    fun getContext(): Context {
        return context
    }

    /**
     * The given list itself is stored, and the item count and positions are read from it. Any
     * later change to that list must be followed by a notify call.
     */
    fun setMediaList(lists: List<SMedia>) {
        media = lists
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return media.size
    }

    fun getFirstMedia(): SMedia? {
        return media.getFirstSafe()
    }

    fun notifyMediaChanged(item: SMedia) {
        // indexOf compares items with equals and returns -1 when the item is not in the current
        // list. The index is checked with isIndexOut before anything is notified.
        val index = media.indexOf(item)
        if ( media.isIndexOut(index) ) return
        // Any non-empty payload makes the three-argument onBindViewHolder rebind only the state.
        // The value 1 matters only because it is present.
        notifyItemChanged(index, 1)
     }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if ( holder !is MediaViewHolder ) return
        val item = media[position]
        holder.bindMedia(item)
        holder.bindState(item)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind, which the base implementation routes to the
        // two-argument onBindViewHolder.
        if ( payloads.isEmpty() ) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        if ( holder !is MediaViewHolder ) return
        val item = media[position]
        holder.bindState(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_media_move_out, parent, false)
        return MediaViewHolder(view)
    }

    private inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView
        private val stateIcon: ImageView
        private val gifFlag: ImageView
        private val progressView: SMoveProgressView
        private val durationText: TextView

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            thumbnail = itemView.findViewById(R.id.imvPhoto)
            stateIcon = itemView.findViewById(R.id.imvState)
            gifFlag = itemView.findViewById(R.id.imvGifFlag)
            progressView = itemView.findViewById(R.id.progressView)
            durationText = itemView.findViewById(R.id.txvDuration)
        }

        internal fun bindMedia(item: SMedia) {
            gifFlag.visibility = View.GONE
            if (item.isVideo) {
                durationText.visibility = View.VISIBLE
                durationText.text = item.formatDuration()
            } else {
                durationText.visibility = View.GONE
                durationText.text = ""
            }
            // Glide caches video thumbnails on disk and loads all other media without disk
            // caching.
            val psCache = if (item.isVideo) DiskCacheStrategy.ALL else DiskCacheStrategy.NONE
            GlideApp.with(this.keepContext())
                .load(item.getGModelOfMedia(context))
                .placeholder(imageOptions)
                .diskCacheStrategy(psCache)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbnail)
        }

        internal fun bindState(item: SMedia) {
            // aptState -1, -2 and -4 each show a fixed icon, and -3 hides both the icon and the
            // progress bar. Any other value shows the progress bar. For example, aptState 0 with
            // aptProgress 40 sets the bar's percent to 40.
            when(item.aptState) {
                -1 -> {
                    progressView.visibility = View.GONE
                    stateIcon.visibility = View.VISIBLE
                    stateIcon.setImageResource(R.drawable.icon_move_finish)
                }
                -3 -> {
                    progressView.visibility = View.GONE
                    stateIcon.visibility = View.GONE
                }
                -2 -> {
                    progressView.visibility = View.GONE
                    stateIcon.visibility = View.VISIBLE
                    stateIcon.setImageResource(R.drawable.icon_move_waiting_sma)
                }
                -4 -> {
                    progressView.visibility = View.GONE
                    stateIcon.visibility = View.VISIBLE
                    stateIcon.setImageResource(R.drawable.icon_move_error)
                }
                else -> {
                    progressView.visibility = View.VISIBLE
                    stateIcon.visibility = View.GONE
                    progressView.percent = item.aptProgress
                }
            }
        }
    }

}

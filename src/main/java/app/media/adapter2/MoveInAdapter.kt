/*
 * Renders MediaInfo items as thumbnail rows with a video duration label and a per-item state
 * chosen by sortIndex: an error, finished or waiting icon, nothing, or a progress view filled from
 * scale. setItems swaps in a whole list and redraws all rows. refreshItem posts a payload, so the
 * payload overload of onBindViewHolder rebinds duration and state but leaves the thumbnail request
 * untouched. A full bind runs bindDuration, bindThumbnail and bindState in that order. firstItem
 * gives callers the head of the list as a nullable value.
 */
package app.media.adapter2

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.ui.move.view.SMoveProgressView
import com.alvato.support.core.exts.getFirstSafe
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext
import app.ext.getGModelOfMedia
import app.media.info.MediaInfo
import d.a.b.b.n.drawable.CenteredDrawable

class MoveInAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /*
     * Variable
     */
    private var items = mutableListOf<MediaInfo>()
    /**
     * Placeholder drawable built once in init and reused by every thumbnail request.
     */
    private val glideOptions:CenteredDrawable


    /*
     * init
     */
    init {
        glideOptions = CenteredDrawable(context, R.drawable.img_photo_default, R.drawable.bg_placeholder_default)
    }

    /*
     * Open Fun
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the first item through getFirstSafe; callers must handle the nullable result.
     */
    fun firstItem(): MediaInfo? = items.getFirstSafe()
    fun refreshItem(item: MediaInfo) {
        // An item not in the list gives -1, which the isIndexOut guard drops. The payload value 1
        // is never read; any non-empty payload list selects the partial rebind.
        val position = items.indexOf(item)
        if (items.isIndexOut(position)) return
        notifyItemChanged(position, 1)
    }

    /*
     * Override Fun
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(value: MutableList<MediaInfo>) {
        // Stores the caller's list by reference, so the caller's later edits change what the
        // adapter reports before it is notified.
        items = value
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is MoveInHolder) return
        val item = items[position]
        holder.bindDuration(item)
        holder.bindThumbnail(item)
        holder.bindState(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_media_move_in, parent, false)
        return MoveInHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // With no payload the base class forwards to the two-argument overload, so the row is
        // fully rebound, thumbnail included.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        if (holder !is MoveInHolder) return

        val item = items[position]
        // Duration is rebound along with state, so a changed durationText shows without restarting
        // the thumbnail load.
        holder.bindDuration(item)
        holder.bindState(item)
    }

    /*
     * Other
     */
    private inner class MoveInHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Overrides the inflated params so each row fills the list's width and wraps its
            // height.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }

        private val thumbView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val stateView: ImageView = itemView.findViewById(R.id.imvState)

        private val progressView: SMoveProgressView = itemView.findViewById(
                R.id.progressView
        )
        private val durationView: TextView = itemView.findViewById(R.id.txvDuration)

        fun bindDuration(item: MediaInfo) {
            if (item.isVideo) {
                durationView.visibility = View.VISIBLE
                durationView.text = item.durationText
            } else {
                durationView.visibility = View.GONE
                // The text is cleared as well as hidden, so a recycled row does not keep a
                // previous video's duration.
                durationView.text = ""
            }
        }

        fun bindThumbnail(item: MediaInfo) {
            // Video thumbnails are cached on disk, while other media skip the disk cache.
            val dms = if (item.isVideo) {
                DiskCacheStrategy.ALL
            } else {
                DiskCacheStrategy.NONE
            }

            // The shared placeholder shows until the model from getGModelOfMedia loads, and then
            // the image cross-fades in.
            GlideApp.with(this.keepContext())
                    .load(item.getGModelOfMedia())
                    .placeholder(glideOptions)
                    .diskCacheStrategy(dms)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(thumbView)
        }


        fun bindState(item: MediaInfo) {
            // Every branch sets the visibility of both progressView and stateView, so a recycled
            // row never keeps the other state's view. Any sortIndex other than -4, -1, -2 or -3
            // counts as in progress; for example, sortIndex 0 shows the progress view with percent
            // taken from scale.
            when (item.sortIndex) {
                // failed
                -4 -> {
                    progressView.visibility = View.GONE

                    stateView.visibility = View.VISIBLE
                    stateView.setImageResource(R.drawable.icon_move_error)
                }
                // finished
                -1 -> {
                    progressView.visibility = View.GONE

                    stateView.visibility = View.VISIBLE
                    stateView.setImageResource(R.drawable.icon_move_finish)
                }
                // waiting
                -2 -> {
                    progressView.visibility = View.GONE

                    stateView.visibility = View.VISIBLE
                    stateView.setImageResource(R.drawable.icon_move_waiting_sma)
                }
                // no state shown
                -3 -> {
                    progressView.visibility = View.GONE

                    stateView.visibility = View.GONE
                }
                else -> {
                    progressView.visibility = View.VISIBLE

                    stateView.visibility = View.GONE
                    // Only this branch writes percent, so the hidden progress view keeps its last
                    // value while the row shows an icon.
                    progressView.percent = item.scale
                }
            }
        }
    }

}

/*
 * Shows MediaInfo rows in a RecyclerView, picking an audio row with a duration field or a file row
 * by isAudio. A full bind fills text and thumbnail and then applies the move state. refreshItem
 * triggers a payload bind that reruns only bindState, which switches between a progress view and
 * status icons by sortIndex. The holders are inner classes so they can use the adapter's context
 * for text, colors and Glide.
 */
package app.media.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ext.getFormatIcon
import app.ext.getGModelOfApk
import app.ext.getGModelOfAudio
import app.media.info.MediaInfo
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.ui.move.view.SMoveProgressView
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getFirstSafe
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext
import com.alvato.support.core.exts.tryRun

class MoveAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each assignment stores the list as given and redraws all rows. Changes made later inside the
     * same list are not announced.
     */
    var items: List<MediaInfo> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Kept in step with onCreateViewHolder: 1 (audio) builds the item_audio_move_in row with a
     * duration field, anything else builds the file row.
     */
    override fun getItemViewType(position: Int): Int {
        if (items[position].isAudio) {
            return 1
        } else {
            return 0
        }
    }

    fun getFirstItem(): MediaInfo? {
        return items.getFirstSafe()
    }

    /**
     * indexOf matches by equals and gives -1 when the item is absent, and the isIndexOut guard
     * returns before notifying in that case. The payload 1 normally sends the row through the
     * payload overload, so only its progress or state icon is redrawn.
     */
    fun refreshItem(item: MediaInfo) {
        val position = items.indexOf(item)
        if (items.isIndexOut(position)) return
        notifyItemChanged(position, 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is BaseMoveViewHolder) return

        val item = items[position]

        holder.bind(item)
        // bind touches only the thumbnail and text views, and bindState touches only the progress
        // and state views, so neither call overwrites the other.
        holder.bindState(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: BaseMoveViewHolder = when (viewType) {
            1 -> {
                val itemView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_audio_move_in, parent, false)
                MoveAudioViewHolder(itemView)
            }
            else -> {
                val itemView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_file_move_in, parent, false)
                MoveFileViewHolder(itemView)
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind, which the base class routes to the
        // two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            if (holder !is BaseMoveViewHolder) return
            val item = items[position]

            holder.bindState(item)
        }
    }

    private abstract inner class BaseMoveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView
        val title: TextView
        val desc: TextView
        val stateView: ImageView
        /**
         * bindState keeps at most one of stateView and progressView visible at a time.
         */
        val progressView: SMoveProgressView

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            thumbnail = itemView.findViewById(R.id.imvPhoto)
            title = itemView.findViewById(R.id.txvTitle)
            desc = itemView.findViewById(R.id.txvDesc)
            stateView = itemView.findViewById(R.id.imvState)
            progressView = itemView.findViewById(R.id.progressView)
        }

        open fun bind(item: MediaInfo) {}

        fun bindState(item: MediaInfo) {
            // -4, -1 and -2 show stateView with icon_move_error, icon_move_finish or
            // icon_move_waiting_sma, and -3 hides both views. Any other value, such as 40, shows
            // progressView with its percent taken from item.scale, not from sortIndex.
            when (item.sortIndex) {
                -4 -> {
                    progressView.visibility = View.GONE
                    stateView.visibility = View.VISIBLE
                    // The -2 branch tints this same view with progressBg. Without clearing, a
                    // recycled or refreshed row would keep that tint on this icon.
                    stateView.clearColorFilter()
                    stateView.setImageResource(R.drawable.icon_move_error)
                }
                -1 -> {
                    progressView.visibility = View.GONE
                    stateView.visibility = View.VISIBLE
                    stateView.clearColorFilter()
                    stateView.setImageResource(R.drawable.icon_move_finish)
                }
                -2 -> {
                    progressView.visibility = View.GONE
                    stateView.visibility = View.VISIBLE
                    stateView.setColorFilter(context.getColorCompat(R.color.progressBg))
                    stateView.setImageResource(R.drawable.icon_move_waiting_sma)
                }
                -3 -> {
                    progressView.visibility = View.GONE
                    stateView.visibility = View.GONE
                }
                else -> {
                    progressView.visibility = View.VISIBLE
                    stateView.visibility = View.GONE
                    progressView.percent = item.scale
                }
            }
        }
    }

    private inner class MoveFileViewHolder(itemView: View) : BaseMoveViewHolder(itemView) {

        override fun bind(item: MediaInfo) {
            super.bind(item)

            title.text = item.name
            desc.text = item.getFileSizeText(context)

            // APK items get a loaded thumbnail from gModelOfApk. Everything else shows the
            // static formatIcon drawable.
            if (item.isApk) {
                val builder = DrawableCrossFadeFactory.Builder()
                builder.setCrossFadeEnabled(true)
                val factory = builder.build()
                // The Glide call runs inside tryRun. NONE stops Glide from writing either the
                // source or the decoded image to its disk cache, unlike the audio rows.
                tryRun {
                    GlideApp.with(keepContext())
                        .load(item.getGModelOfApk())
                        .placeholder(android.R.drawable.sym_def_app_icon)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transition(DrawableTransitionOptions.withCrossFade(factory))
                        .into(thumbnail)
                }
            } else {
                // Clearing first stops a load started for an earlier APK item in this recycled
                // holder from later replacing the static icon.
                GlideApp.with(keepContext()).clear(thumbnail)
                thumbnail.setImageResource(item.getFormatIcon())
            }
        }
    }

    private inner class MoveAudioViewHolder(itemView: View) : BaseMoveViewHolder(itemView) {
        private val durationView: TextView

        init {
            durationView = itemView.findViewById(R.id.txvDuration)
        }

        override fun bind(item: MediaInfo) {
            super.bind(item)

            title.text = item.name

            val desText = item.getDisplayAttrs()
            // An empty description hides the field and resets its text, so a recycled row keeps no
            // earlier description.
            if (desText.isNotEmpty()) {
                desc.visibility = View.VISIBLE
                desc.text = desText
            } else {
                desc.visibility = View.GONE
                desc.text = ""
            }

            durationView.text = item.durationText

            // Audio rows start a load on every bind with no state check. The music avatar
            // placeholder shows while the model from getGModelOfAudio loads.
            GlideApp.with(keepContext())
                .load(item.getGModelOfAudio())
                .placeholder(R.drawable.img_music_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbnail)
        }

    }
}

/*
 * Shows SMedia rows in a RecyclerView, with an audio row layout for items whose isAudio is true
 * and a file row layout for the rest. Assigning items redraws every row. refreshItem instead sends
 * a payload, so the payload overload of onBindViewHolder reruns only the state indicator for that
 * row. Both holder kinds share a base that finds the common views and applies the aptState rule.
 * Each subclass fills the text and starts or clears a Glide thumbnail load.
 */
package app.media.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext

class MediaAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The setter stores the given list as it is and calls notifyDataSetChanged on each assignment.
     * Changes made later inside the same list object are not announced.
     */
    var items: List<SMedia> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * These values must match onCreateViewHolder, which builds the audio holder for 1 and the file
     * holder for any other type.
     */
    override fun getItemViewType(position: Int): Int {
        if (items[position].isAudio) {
            return 1
        } else {
            return 0
        }
    }

    /**
     * indexOf matches by equals and gives -1 for an item that is not in the list. The isIndexOut
     * guard returns before notifying in the case it reports. The payload 1 normally reaches the
     * payload overload as a non-empty list, so only bindState runs.
     */
    fun refreshItem(item: SMedia) {
        val position = items.indexOf(item)
        if (items.isIndexOut(position)) return
        notifyItemChanged(position, 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is BaseMediaViewHolder) return

        val item = items[position]

        holder.bind(item)
        // bindState runs after bind. For aptState -5, this sets the loading drawable after bind
        // has cleared Glide's request on the thumbnail.
        holder.bindState(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: BaseMediaViewHolder = when (viewType) {
            1 -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_audio_move_del, parent, false)
                AudioMediaViewHolder(itemView)
            }
            else -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_file_move_del, parent, false)
                FileMediaViewHolder(itemView)
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // An empty payload list means a full rebind, which the base class forwards to the
            // two-argument onBindViewHolder.
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Partial updates only refresh the state indicator
            if (holder !is BaseMediaViewHolder) return
            val item = items[position]

            holder.bindState(item)
        }
    }

    private abstract inner class BaseMediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView
        val title: TextView
        val desc: TextView
        private val stateView: ImageView

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            thumbnail = itemView.findViewById(R.id.imvPhoto)
            title = itemView.findViewById(R.id.txvTitle)
            desc = itemView.findViewById(R.id.txvDesc)
            stateView = itemView.findViewById(R.id.imvState)
        }

        open fun bind(item: SMedia) {
        }

        fun bindState(item: SMedia) {
            // For aptState -5, the state image is shown and the thumbnail gets the loading
            // drawable. Any other value hides the state image and leaves the thumbnail as bind set
            // it.
            if (item.aptState == -5) {
                stateView.visibility = View.VISIBLE
                thumbnail.setImageResource(R.drawable.bg_loading_default_icon)
            } else {
                stateView.visibility = View.GONE
            }
        }
    }

    private inner class FileMediaViewHolder(itemView: View) : BaseMediaViewHolder(itemView) {

        override fun bind(item: SMedia) {
            super.bind(item)

            title.text = item.displayName
            desc.text = item.formatSrcFSize(context)

            // Title and size are set first, so they update even for -5. The clear stops any load
            // this recycled holder started for an earlier item.
            if (item.aptState == -5) {
                GlideApp.with(context).clear(thumbnail)
                return
            }
            if (item.isApkFile) {
                val builder = DrawableCrossFadeFactory.Builder()
                builder.setCrossFadeEnabled(true)
                val factory = builder.build()
                // With cross-fade enabled, the default app icon placeholder fades out as the image
                // from getAESFile fades in. ALL keeps both source and decoded data in Glide's disk
                // cache.
                GlideApp.with(context)
                    .load(item.getAESFile(context))
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(thumbnail)
            } else {
                // Clearing first stops a load started for an earlier APK item in this recycled
                // holder from later replacing the static formatIcon.
                GlideApp.with(context).clear(thumbnail)
                thumbnail.setImageResource(item.formatIcon)
            }
        }
    }

    private inner class AudioMediaViewHolder(itemView: View) : BaseMediaViewHolder(itemView) {
        private val durationView: TextView

        init {
            durationView = itemView.findViewById(R.id.txvDuration)
        }

        override fun bind(item: SMedia) {
            super.bind(item)

            title.text = item.displayName

            val desText = item.getAudioDesc(context)
            // An empty description hides the field and resets its text, so a recycled row keeps no
            // earlier description.
            if (desText.isNotEmpty()) {
                desc.visibility = View.VISIBLE
                desc.text = desText
            } else {
                desc.visibility = View.GONE
                desc.text = ""
            }

            durationView.text = item.formatDuration()

            if (item.aptState == -5) {
                GlideApp.with(keepContext()).clear(thumbnail)
                return
            }
            GlideApp.with(keepContext())
                .load(item.getAESFile(context))
                .placeholder(R.drawable.img_music_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbnail)
        }
    }
}

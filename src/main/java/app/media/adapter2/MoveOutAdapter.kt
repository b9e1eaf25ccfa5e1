/*
 * Renders SMedia items as list rows of two kinds, audio rows and file rows, each with a title, a
 * description, a thumbnail and a state area held by the abstract MoveItemHolder. getItemViewType
 * marks audio items 1 and everything else 0, and onCreateViewHolder inflates the matching layout
 * and holder. bind fills the kind-specific content, while bindState uses aptState to pick between
 * an icon and a progress view. setItems replaces the whole list. refreshItem posts a payload that
 * makes the payload overload rebind only state, leaving titles and thumbnails as they are.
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
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.move.view.SMoveProgressView
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getFirstSafe
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext

class MoveOutAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /*
     * Variable
     */
    private var items: MutableList<SMedia> = mutableListOf()

    /*
     * Open Fun
     */
    override fun getItemCount(): Int = items.size
    /**
     * Type 1 means audio and 0 means any other item; the value is read back in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].isAudio) {
            1
        } else {
            0
        }
    }

    /**
     * Returns the first item through getFirstSafe as a nullable value.
     */
    fun firstItem(): SMedia? = items.getFirstSafe()

    fun refreshItem(item: SMedia) {
        // indexOf gives -1 for an item not in the list, and the guard returns early then. Only the
        // presence of a payload matters, not its value 1.
        val position = items.indexOf(item)
        if (items.isIndexOut(position)) return
        notifyItemChanged(position, 1)
    }

    /*
     * Override Fun
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(value: MutableList<SMedia>) {
        // The caller's list is kept by reference, so edits made to it later show up in
        // getItemCount immediately.
        items = value
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is MoveItemHolder) return
        val item = items[position]
        holder.bind(item)
        holder.bindState(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than 1 gets the file layout and holder, so a new type falls into
        // this branch unless it is handled here.
        return if (viewType != 1) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_file_move_out, parent, false)
            MoveFileHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_move_out, parent, false)
            MoveAudioHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list falls back to the base class, which calls the two-argument
        // overload for a full bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        if (holder !is MoveItemHolder) return

        val item = items[position]
        holder.bindState(item)
    }

    /*
     * Other
     */

    private inner class MoveFileHolder(itemView: View) : MoveItemHolder(itemView) {
        override fun bind(item: SMedia) {
            super.bind(item)
            titleView.text = item.displayName
            descView.text = item.formatSrcFSize(context)

            // APK files get an icon loaded through Glide and cached on disk with ALL. With
            // cross-fade enabled, the default app icon fades out while the loaded icon fades in.
            if (item.isApkFile) {
                val crossFadeFactory = DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true)
                    .build()

                GlideApp.with(this.keepContext())
                    .load(item.getGModelOfFile(context))
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                    .into(thumbView)
            } else {
                // The pending request is cleared before the static icon is set, so an APK load
                // started for this row's previous item cannot overwrite formatIcon.
                GlideApp.with(this.keepContext()).clear(thumbView)
                thumbView.setImageResource(item.formatIcon)
            }
        }
    }

    private inner class MoveAudioHolder(itemView: View) : MoveItemHolder(itemView) {

        /**
         * Only audio rows have a duration label, and bind sets it on every call with no hidden
         * case.
         */
        private var durationView: TextView = itemView.findViewById(R.id.txvDuration)

        override fun bind(item: SMedia) {
            super.bind(item)
            titleView.text = item.displayName

            val desc = item.getAudioDesc(context)
            // An empty description hides the view instead of leaving a blank line. The text is
            // cleared too, so a recycled row shows nothing stale.
            if (desc.isNotEmpty()) {
                descView.visibility = View.VISIBLE
                descView.text = desc
            } else {
                descView.visibility = View.GONE
                descView.text = ""
            }

            durationView.text = item.formatDuration()

            GlideApp.with(this.keepContext())
                .load(item.getGModelOfFile(context))
                .placeholder(R.drawable.img_music_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbView)
        }
    }

    private abstract inner class MoveItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Overrides the inflated params so rows span the full width and wrap their height.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }

        /**
         * These three views are public so subclasses can fill them in bind. stateView and
         * progressView stay private and change only through bindState.
         */
        val thumbView: ImageView = itemView.findViewById(R.id.imvPhoto)
        val titleView: TextView = itemView.findViewById(R.id.txvTitle)
        val descView: TextView = itemView.findViewById(R.id.txvDesc)

        private val stateView: ImageView = itemView.findViewById(R.id.imvState)
        private val progressView: SMoveProgressView = itemView.findViewById(R.id.progressView)

        /**
         * Empty in the base class; each subclass overrides it and calls super before filling its
         * own views.
         */
        open fun bind(item: SMedia) {

        }
        fun bindState(item: SMedia) {


            // States -4, -1 and -2 show an icon, -3 hides both views, and any other value shows
            // progress. For example, aptState 40 shows the progress view with percent set from
            // aptProgress.
            when (item.aptState) {
                // failed
                -4 -> {
                    progressView.visibility = View.GONE

                    stateView.visibility = View.VISIBLE
                    // The filter is cleared here and in the finished branch because the waiting
                    // branch tints stateView and rows are recycled; without this, a failed row
                    // could keep the waiting tint.
                    stateView.clearColorFilter()
                    stateView.setImageResource(R.drawable.icon_move_error)
                }
                // finished
                -1 -> {
                    progressView.visibility = View.GONE

                    stateView.visibility = View.VISIBLE
                    stateView.clearColorFilter()
                    stateView.setImageResource(R.drawable.icon_move_finish)
                }
                // waiting
                -2 -> {
                    progressView.visibility = View.GONE

                    stateView.visibility = View.VISIBLE
                    // Only the waiting icon is tinted, using the progressBg color.
                    stateView.setColorFilter(context.getColorCompat(R.color.progressBg))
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
                    // Only this branch writes percent, so a row showing an icon keeps its last
                    // percent in the hidden progress view.
                    progressView.percent = item.aptProgress
                }
            }
        }
    }

}

/*
 * Renders a list of SMedia items as thumbnail rows with a video duration label and a state icon
 * that appears only when an item's aptState is -5. setItems replaces the whole list and redraws
 * every row. refreshItem redraws one row with a payload, which routes through the payload overload
 * of onBindViewHolder, so only bindState runs and the loaded thumbnail is kept. A full bind calls
 * bindThumbnail before bindState, so in the -5 case bindState empties the image after the
 * thumbnail step has already cleared its request.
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
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext
import d.a.b.b.n.drawable.CenteredDrawable

class MoveDelAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /*
     * Variable
     */
    private var items = mutableListOf<SMedia>()
    /**
     * Placeholder drawable built once in init and shared by every row's Glide request.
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
     * indexOf matches by equals and gives -1 for an item not in the list, which the isIndexOut
     * guard drops. The payload value 1 is never read: only a non-empty payload list matters, and
     * it leads to a state-only rebind.
     */
    fun refreshItem(item: SMedia) {
        val position = items.indexOf(item)
        if (items.isIndexOut(position)) return
        notifyItemChanged(position, 1)
    }

    /*
     * Override Fun
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(value: MutableList<SMedia>) {
        // Keeps the caller's list itself, not a copy, so later changes the caller makes to it
        // alter getItemCount and positions before any notify call reaches the view.
        items = value
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is MoveDelHolder) return
        val item = items[position]
        holder.bindThumbnail(item)
        holder.bindState(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_media_move_del, parent, false)
        return  MoveDelHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind: the base implementation forwards to the
        // two-argument onBindViewHolder, which also reloads the thumbnail.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        if (holder !is MoveDelHolder) return

        val item = items[position]
        holder.bindState(item)
    }

    /*
     * Other
     */
    private inner class MoveDelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Replaces the params from inflation so each row spans the list's width and wraps its
            // content's height.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        }

        private val thumbView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val stateView: ImageView = itemView.findViewById(R.id.imvState)
        private val gifFlagView: ImageView = itemView.findViewById(R.id.imvGifFlag)
        private val durationView: TextView = itemView.findViewById(R.id.txvDuration)


        fun bindThumbnail(item: SMedia) {
            // The GIF flag is hidden for every item; nothing in this adapter shows it.
            gifFlagView.visibility = View.GONE

            if (item.isVideo) {
                durationView.visibility = View.VISIBLE
                durationView.text = item.formatDuration()
            } else {
                durationView.visibility = View.GONE
                durationView.text = ""
            }

            // state -5 shows no thumbnail, see bindState
            if (item.aptState == -5) {
                // Clearing cancels any load still pending from the row's previous item, so a late
                // image cannot land in a row that should show none.
                GlideApp.with(this.keepContext()).clear(thumbView)
                return
            }

            // Videos use disk cache ALL; other media use NONE, so only the memory cache can reuse
            // their decoded images.
            val dms = if (item.isVideo) {
                DiskCacheStrategy.ALL
            } else {
                DiskCacheStrategy.NONE
            }

            GlideApp.with(this.keepContext())
                .load(item.getAESModel(context))
                .placeholder(glideOptions)
                .diskCacheStrategy(dms)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbView)
        }

        fun bindState(item: SMedia) {
            if (item.aptState == -5) {
                stateView.visibility = View.VISIBLE
                thumbView.setImageDrawable(null)
            } else {
                stateView.visibility = View.GONE
            }
        }
    }

}

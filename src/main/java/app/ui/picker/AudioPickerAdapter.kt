/*
 * Lists audio MediaInfo rows with a thumbnail, title, optional attribute line, duration and a
 * selection icon, reusing the selection state kept by SelectablePickerAdapter. A full bind fills
 * every view, while a bind carrying a payload, as sent by toggleItem, only swaps the select icon,
 * so tapping a row does not reload its thumbnail. Taps go straight to toggleItem, which updates
 * the selection and informs the listener.
 */
package app.ui.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.info.MediaInfo
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.keepContext

class AudioPickerAdapter(context: Context) : SelectablePickerAdapter() {

    override fun getItemCount(): Int {
        return items.count()
    }

    /**
     * Full bind: content first, then the select icon from the shared selected list.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AudioViewHolder) return
        val item = items[position]
        holder.bind(item)
        holder.bindSelection(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_picker, parent, false)
        return AudioViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // No payload means a full rebind; RecyclerView.Adapter's default implementation
            // forwards to the two-argument onBindViewHolder.
            return super.onBindViewHolder(holder, position, payloads)
        }

        // Any non-empty payload, whatever its value, only refreshes the select icon.
        if (holder !is AudioViewHolder) return
        val item = items[position]
        holder.bindSelection(item)
    }

    private inner class AudioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        private val photoView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val titleText: TextView = itemView.findViewById(R.id.txvTitle)
        private val descText: TextView = itemView.findViewById(R.id.txvDesc)
        private val durationText: TextView = itemView.findViewById(R.id.txvDuration)
        private val selectIcon: ImageView = itemView.findViewById(R.id.imvSelect)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
        }

        fun bind(item: MediaInfo) {
            titleText.text = item.name
            val attr = item.getDisplayAttrs()
            if (attr.isNotEmpty()) {
                // An empty attribute string hides the line so the row collapses instead of keeping
                // a blank gap; the text is reset too so a recycled row carries nothing over from
                // an earlier item.
                descText.visibility = View.VISIBLE
                descText.text = attr
            } else {
                descText.visibility = View.GONE
                descText.text = ""
            }
            durationText.text = item.durationText

            // The thumbnail is requested from the item's path model and cached on disk in every
            // form, with the music avatar shown until it arrives.
            GlideApp.with(keepContext()).asBitmap().load(item.toPathModel()).placeholder(R.drawable.img_music_avatar).diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(BitmapTransitionOptions.withCrossFade()).into(photoView)
        }

        fun bindSelection(item: MediaInfo) {
            if (isItemSelected(item)) {
                selectIcon.setImageResource(R.drawable.icon_select_on_blue)
            } else {
                selectIcon.setImageResource(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            // Out-of-range positions, NO_POSITION included, are ignored inside toggleItem.
            val position = bindingAdapterPosition
            toggleItem(position)
        }
    }
}

/*
 * Lists files as MediaInfo rows with an icon, name, size text and a selection icon, on top of the
 * selection state of SelectablePickerAdapter. The two onBindViewHolder overloads split the work:
 * with no payload the whole row is bound, while the payload sent by toggleItem only refreshes the
 * select icon, which avoids restarting an APK thumbnail load on every tap. Taps are handed to
 * toggleItem, which changes the selection and tells the listener.
 */
package app.ui.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ext.getFormatIcon
import app.media.info.MediaInfo
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.keepContext

/**
 * context is kept because getFileSizeText needs it while binding.
 */
class FilePickerAdapter(val context: Context) : SelectablePickerAdapter() {

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is FileViewHolder) return
        val item = items[position]
        holder.bind(item)
        holder.bindSelection(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_file_picker, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // An empty payload list falls back to RecyclerView.Adapter's default, which runs the
            // full two-argument bind.
            return super.onBindViewHolder(holder, position, payloads)
        }

        // Any non-empty payload refreshes only the select icon.
        if (holder !is FileViewHolder) return
        val item = items[position]
        holder.bindSelection(item)
    }

    private inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        private val iconView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val titleText: TextView = itemView.findViewById(R.id.txvTitle)
        private val descText: TextView = itemView.findViewById(R.id.txvDesc)
        private val selectIcon: ImageView = itemView.findViewById(R.id.imvSelect)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
        }

        fun bind(item: MediaInfo) {
            titleText.text = item.name
            descText.text = item.getFileSizeText(context)

            // APK files get a thumbnail loaded from their path; every other file shows a static
            // icon chosen by formatIcon.
            if (item.isApk) {
                // Cross-fade is enabled on the factory so the placeholder fades out as the APK
                // thumbnail fades in, instead of staying drawn beneath it.
                val builder = DrawableCrossFadeFactory.Builder()
                builder.setCrossFadeEnabled(true)
                val options = builder.build()
                GlideApp.with(keepContext()).load(item.toPathInfo())
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .into(iconView)
            } else {
                // A recycled row may still have a pending APK thumbnail request; clearing it first
                // stops that request from later replacing the static icon.
                GlideApp.with(keepContext()).clear(iconView)
                iconView.setImageResource(item.getFormatIcon())
            }
        }

        fun bindSelection(item: MediaInfo) {
            if (isItemSelected(item)) {
                selectIcon.setImageResource(R.drawable.icon_select_on_blue)
            } else {
                selectIcon.setImageResource(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            // Out-of-range positions, NO_POSITION included, are dropped by toggleItem.
            val position = bindingAdapterPosition
            toggleItem(position)
        }
    }
}

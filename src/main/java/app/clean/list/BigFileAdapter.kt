/*
 * Shows a RecyclerView list of MediaInfo entries, each row with a name, formatted size, a source
 * line, a thumbnail and a selection indicator. A full bind runs bind and then bindSelect. A bind
 * that carries any payload only refreshes the selection drawable. Taps on the row go to the
 * inherited listener, and taps on the size/selection box go to toggleItem.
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
import app.ext.getGModelOfAll
import app.media.info.MediaInfo
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.setRightDrawable

class BigFileAdapter(context: Context) : SelectableListAdapter(context) {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left untouched rather than cast.
        if (holder !is BigFileAdapter.ItemViewHolder) return

        val item = items[position]
        holder.bind(item)
        holder.bindSelect(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_big_file, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * Any non-empty payload, whatever it contains, is treated as a selection-only change, so text
     * and image loading are skipped.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        if (holder !is BigFileAdapter.ItemViewHolder) return
        val item = items[position]
        holder.bindSelect(item)
    }

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val icon: ImageView
        private val name: TextView
        private val desc: TextView
        private val selectBox: TextView

        init {
            // The row is inflated with attachToRoot false, so these params make it span the full
            // parent width and wrap its height.
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            icon = itemView.findViewById(R.id.imvIcon)
            name = itemView.findViewById(R.id.txvName)
            desc = itemView.findViewById(R.id.txvDesc)
            selectBox = itemView.findViewById(R.id.txvSelect)

            itemView.setOnClickListener(this)
            selectBox.setOnClickListener(this)
        }

        fun bind(item: MediaInfo) {
            name.text = item.displayName

            // The selection box also carries the human-readable file size, such as a value around
            // 1.5 MB, with the check drawable on its right.
            selectBox.text = Formatter.formatFileSize(context, item.fileSize)

            desc.text = String.format(context.getString(R.string.hints_deepclean_list_item_from), "SD Card")

            // The same drawable is used for both the placeholder and the error state.
            // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk.
            GlideApp.with(context)
                .load(item.getGModelOfAll())
                .placeholder(R.drawable.bg_loading_default_icon)
                .error(R.drawable.bg_loading_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(icon)
        }

        fun bindSelect(item: MediaInfo) {
            if (item.isSelected) {
                selectBox.setRightDrawable(R.drawable.icon_select_on_orange)
            } else {
                selectBox.setRightDrawable(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            // Only the whole-row view reports a click. The other registered view, the selection
            // box, toggles selection instead.
            if (v == itemView) {
                val p = bindingAdapterPosition
                listener?.onItemClick(p)
            } else {
                toggleItem(bindingAdapterPosition)
            }
        }
    }
}

/*
 * Shows a list of TaskState albums, each row with its display name, the size of its items list, a
 * selection mark and a thumbnail of its first entry. Assigning items or selectedItem rebinds every
 * row through notifyDataSetChanged, so the mark moves by replacing selectedItem rather than by
 * notifying single rows. A tap reports the tapped album through onItemClick; the adapter never
 * changes selectedItem itself, so the caller decides whether to assign it.
 */
package app.ui.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ext.getDisplayName
import app.media.info.TaskState
import d.a.b.b.n.drawable.CenteredDrawable
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext

class AlbumPickerAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replacing the list refreshes all rows; changing the list's contents in place does not notify
     * the adapter.
     */
    var items: MutableList<TaskState> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Compared with == against each bound album, and only rows equal to it show the select icon.
     */
    var selectedItem: TaskState = TaskState.instance
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onItemClick: ((TaskState) -> Unit)? = null

    /**
     * Built once and reused as the Glide placeholder for every row.
     */
    private val imageOptions = CenteredDrawable(context, R.drawable.img_photo_default, R.drawable.bg_placeholder_default)

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AlbumViewHolder) return
        val item = items[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_album_picker, parent, false)
        return AlbumViewHolder(view)
    }

    private inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val photoView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val selectIcon: ImageView = itemView.findViewById(R.id.imvSelect)
        private val nameText: TextView = itemView.findViewById(R.id.txvName)
        private val countText: TextView = itemView.findViewById(R.id.txvCount)

        init {
            // The row spans the list width and wraps its height, whatever the inflated layout
            // declared.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
        }

        fun bind(item: TaskState) {
            nameText.text = item.getDisplayName(context)
            countText.text = item.items.count().toString()

            if (item == selectedItem) {
                selectIcon.visibility = View.VISIBLE
            } else {
                selectIcon.visibility = View.GONE
            }

            // Without a first entry no thumbnail request is made for this row.
            val info = item.first ?: return
            // Single-mode albums cache images on disk in every form; others skip the disk cache
            // entirely.
            val strategy = if (item.isSingleMode) DiskCacheStrategy.ALL else DiskCacheStrategy.NONE
            GlideApp.with(keepContext()).asBitmap().load(info.uriFromFile).placeholder(imageOptions).diskCacheStrategy(strategy).transition(BitmapTransitionOptions.withCrossFade()).into(photoView)
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being
            // removed or awaiting layout, so the index check keeps a late tap from reading outside
            // items.
            val position = bindingAdapterPosition
            if (items.isIndexOut(position)) return
            val item = items[position]
            onItemClick?.invoke(item)
        }
    }

}

/*
 * Backs a RecyclerView of cover images with one trailing add slot, while subclasses supply the
 * item count, layout and binding. Reassigning items or coverId refreshes every row, and addItem
 * and removeItem animate single changes. Each CoverViewHolder draws a QualeZa through bind and
 * bindSelection, or becomes the add button through showAddButton, and reports taps to the shared
 * listener.
 */
package app.ui.cover.adapter

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.qualeza.QualeZa
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.notifyItemAllChanged
import kotlin.properties.Delegates

abstract class CoverListAdapter(
    protected val ctx: Context,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every assignment, even of an equal id, fires notifyItemAllChanged so rows redraw their
     * selection.
     */
    var coverId: String by Delegates.observable("") { _, _, _ ->
        notifyItemAllChanged()
    }
    /**
     * Only reassigning the list fires notifyDataSetChanged; changing it in place does not, which
     * is why addItem and removeItem notify by hand.
     */
    var items: MutableList<QualeZa> by Delegates.observable(mutableListOf()) { _, _, _ ->
        notifyDataSetChanged()
    }
    var listener: CoverListener? = null

    fun removeItem(position: Int) {
        items.removeAt(position)
        this.notifyItemRemoved(position)
        this.notifyItemRangeChanged(position, this.itemCount)
    }

    /**
     * Returns null instead of throwing when isIndexOut rejects the position.
     */
    fun getItem(position: Int): QualeZa? {
        if (items.isIndexOut(position)) return null
        return items[position]
    }

    fun addItem(item: QualeZa) {
        items.add(item)
        // With 3 covers the new one lands at position 3, pushing the add slot to 4.
        val position = items.size - 1
        this.notifyItemInserted(position)
        this.notifyItemRangeChanged(position, 1)
    }

    // The slot right after the last cover holds the add button
    protected fun isFooter(position: Int): Boolean {
        // With 3 covers, positions 0 to 2 are covers and 3 is the footer.
        return position == items.size
    }

    protected open inner class CoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }

        private val coverImage: ImageView = itemView.findViewById(R.id.imvImage)
        val body: ConstraintLayout = itemView.findViewById(R.id.bodyView)
        private val selectImage: ImageView = itemView.findViewById(R.id.imvSelect)
        val deleteButton: ImageButton = itemView.findViewById(R.id.btnDelete)
        val addButton: ImageButton = itemView.findViewById(R.id.btnAdd)

        fun bind(item: QualeZa) {
            // A holder that last showed the add slot keeps its add button visible until it is
            // hidden here.
            addButton.visibility = View.GONE
            if (item.isDefault()) {
                // Clearing first cancels any Glide load still pending for this recycled view, so
                // an earlier cover cannot land over the flat color.
                GlideApp.with(ctx).clear(coverImage)
                coverImage.setImageDrawable(null)
                coverImage.setBackgroundColor(
                    ctx.getColorOfAttr(R.attr.colorPrimary)
                )
            } else {
                GlideApp.with(ctx)
                    .load(item.coverUri)
                    .transform(MultiTransformation(CenterCrop()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(coverImage)
            }
        }

        fun bindSelection(item: QualeZa) {
            // For example, with coverId "b", the item with uid "b" shows the check mark and no
            // delete button, while any other item shows delete only if isFileCover is true.
            val isSelected = item.uid == coverId
            if (isSelected) {
                selectImage.setVisibility(View.VISIBLE)
                deleteButton.setVisibility(View.GONE)
            } else {
                selectImage.setVisibility(View.GONE)
                deleteButton.setVisibility(if (item.isFileCover) View.VISIBLE else View.GONE)
            }
        }

        fun showAddButton() {
            GlideApp.with(ctx).clear(coverImage)
            coverImage.setImageDrawable(null)
            selectImage.setVisibility(View.GONE)
            deleteButton.setVisibility(View.GONE)
            addButton.setVisibility(View.VISIBLE)
        }

        override fun onClick(v: View) {
            when (v) {
                deleteButton -> {
                    listener?.onDeleteClick(bindingAdapterPosition)
                }

                addButton -> {
                    listener?.onAddClick()
                }

                else -> {
                    listener?.onItemClick(bindingAdapterPosition)
                }
            }
        }
    }

    interface CoverListener {
        fun onItemClick(position: Int)
        /**
         * Only onDeleteClick has an empty default body, so listeners may ignore deletes.
         */
        fun onDeleteClick(position: Int) {}
        fun onAddClick()
    }
}

/*
 * Same cover list as the landscape variant, but it inflates the portrait item layout and shapes
 * each cell from the screen's width-to-height ratio; the extra row past the covers is the add
 * slot.
 */
package app.ui.cover.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.alvato.applock.R

class PortraitCoverAdapter(ctx: Context) : CoverListAdapter(ctx) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PortraitViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_lock_cover_port, parent, false)
        )
    }

    /**
     * Position items.size is the add slot. It has no QualeZa, so it must be checked before items
     * is indexed.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is PortraitViewHolder) return
        if (isFooter(position)) {
            holder.showAddButton()
        } else {
            val item = items[position]
            holder.bind(item)
            holder.bindSelection(item)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        // An empty payload list falls back to the base class, which calls the full bind; a
        // non-empty one skips the image load and only refreshes the selection state or the add
        // slot.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        }
        if (holder !is PortraitViewHolder) return
        if (isFooter(position)) {
            holder.showAddButton()
        } else {
            val item = items[position]
            holder.bindSelection(item)
        }
    }

    override fun getItemCount(): Int {
        // Covers plus the trailing add slot, so 5 covers give 6 rows.
        return items.size + 1
    }

    private inner class PortraitViewHolder(itemView: View) : CoverViewHolder(itemView) {
        init {
            // On a 1080 by 2160 screen this is 1080 / 2160 = 0.5, so bodyView gets the ratio
            // string "1:0.5"; toFloat keeps the division from truncating to 0.
            val ratio = ScreenUtils.getScreenWidth().toFloat() / ScreenUtils.getScreenHeight()
            val set = ConstraintSet()
            set.clone(body)
            set.setDimensionRatio(R.id.bodyView, "1:$ratio")
            set.applyTo(body)
            itemView.setOnClickListener(this)
            deleteButton.setOnClickListener(this)
            addButton.setOnClickListener(this)
        }
    }
}

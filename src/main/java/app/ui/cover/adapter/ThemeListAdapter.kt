/*
 * Lists the theme colors from ThemeResources.getPrimaryColors as tinted swatches and marks the one
 * at index selected. A tap on any other swatch is only reported to the listener; the selection
 * changes when the caller assigns selected, which redraws every row.
 */
package app.ui.cover.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.qualeza.ThemeResources
import com.alvato.applock.R
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.setBackgroundColorFilter
import kotlin.properties.Delegates

class ThemeListAdapter(
    val ctx: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Loaded on first access and then reused, so every count and bind reads the same list.
     */
    private val ids: List<Int> by lazy { ThemeResources.getPrimaryColors(ctx) }
    /**
     * An index into ids, not a color value; 0 marks the first swatch until a caller sets another.
     */
    var selected: Int by Delegates.observable(0) { _, _, _ ->
        notifyDataSetChanged()
    }
    var listener: ThemeListener? = null


    override fun getItemCount(): Int {
        return ids.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ThemeViewHolder) return
        val id = ids[position]
        holder.background.setBackgroundColorFilter(id)
        holder.selectImage
            .visibility = if (selected == position) View.VISIBLE else View.GONE

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ThemeViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_theme_list, parent, false)
        )
    }

    private inner class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val background: ImageView = itemView.findViewById(R.id.imvBackground)
        val selectImage: ImageView = itemView.findViewById(R.id.imvSelect)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val pos = bindingAdapterPosition
            // Guards against positions outside ids, such as RecyclerView.NO_POSITION (-1) while
            // the row is being removed or not yet laid out.
            if (ids.isIndexOut(pos)) return
            // Tapping the already selected swatch does nothing.
            if (pos != selected) {
                listener?.onThemeClick(pos)
            }
        }

    }

    interface ThemeListener {
        fun onThemeClick(position: Int)
    }

}

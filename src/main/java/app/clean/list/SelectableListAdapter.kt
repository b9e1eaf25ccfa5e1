/*
 * Base adapter for a flat list of MediaInfo items, each carrying its own isSelected flag;
 * subclasses create and bind the rows and call toggleItem from their click handlers. Replacing
 * items redraws the whole list, and the selection count, paths and size are all recomputed from
 * the list on each call.
 */
package app.clean.list

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.media.info.MediaInfo
import com.alvato.support.core.exts.isIndexOut

abstract class SelectableListAdapter(protected val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<MediaInfo> = arrayListOf()
        set(value) {
            field = value

            notifyDataSetChanged()
        }

    var listener: AdapterListener? = null

    val countSelected: Int
        get() {
            var count = 0
            items.forEach {
                if (it.isSelected) count++
            }
            return count
        }

    fun clear() {
        items = arrayListOf()
        notifyDataSetChanged()
        listener?.onDataChanged()
    }

    /**
     * Returns null instead of throwing for a position outside the list.
     */
    fun getItemAt(position: Int): MediaInfo? {
        return if (items.isIndexOut(position)) null else items[position]
    }

    fun getSelectedNames(): List<String> {
        return items.filter { it.isSelected }.map { it.path }
    }

    fun getSelectedSize(): Long {
        // Totals fileSize over selected items; with none selected the sum is 0.
        return items.filter { it.isSelected }.map { it.fileSize }.sum()
    }

    /**
     * Positions outside the list, such as a stale adapter position, are ignored. Payload 1 lets
     * subclasses redraw just the selection marker, and the listener is told afterwards so totals
     * can refresh.
     */
    protected fun toggleItem(position: Int) {
        if (items.isIndexOut(position)) return

        val item = items[position]
        item.isSelected = !item.isSelected
        notifyItemChanged(position, 1)
        listener?.onDataChanged()
    }


    interface AdapterListener {
        fun onItemClick(position: Int)
        fun onDataChanged()
    }

}

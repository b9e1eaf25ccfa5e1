/*
 * Holds a table cell's view; before each bind the adapter stores the cell's section and item
 * indices here, so code holding the view can read which cell it shows.
 */
package app.tableview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class TableCellViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    private var section: Int = 0
    private var item: Int = 0

    fun getItem(): Int {
        return item
    }

    fun getSection(): Int {
        return section
    }

    fun setItem(item: Int) {
        this.item = item
    }

    fun setSection(section: Int) {
        this.section = section
    }

    fun bindPosition(position: Int) {

    }
}

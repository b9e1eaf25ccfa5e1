/*
 * Base holder for section header rows; the adapter stores the row's section index here before
 * calling bindSectionHeader.
 */
package app.tableview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class TableSectionHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    private var section: Int = 0

    fun getSection(): Int {
        return section
    }

    fun setSection(section: Int) {
        this.section = section
    }

    fun bindPosition(position: Int) {

    }
}

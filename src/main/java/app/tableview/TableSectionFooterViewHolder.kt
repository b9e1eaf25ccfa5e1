/*
 * Base holder for section footer rows, created and bound through the adapter's section-footer
 * hooks.
 */
package app.tableview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class TableSectionFooterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    fun bindPosition(position: Int) {

    }

    fun bindSection(section: Int) {

    }
}

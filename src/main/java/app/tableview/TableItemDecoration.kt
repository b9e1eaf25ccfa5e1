/*
 * Base class for item decorations on a table list. Its helpers read a child's section and item
 * from the TableAdapter and the column count from the GridLayoutManager, so the RecyclerView must
 * use both or the casts throw ClassCastException.
 */
package app.tableview

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class TableItemDecoration: RecyclerView.ItemDecoration() {
    protected fun getTableAdapter(parent: RecyclerView): TableAdapter {
        return parent.adapter as TableAdapter
    }

    protected fun getGridLayoutManager(parent: RecyclerView): GridLayoutManager {
        return parent.layoutManager as GridLayoutManager
    }

    /**
     * True for cells among the last spanCount items of their section; with 7 items and 3 spans,
     * that is items 4 to 6. Special rows and unmapped positions have a negative coordinate and
     * return false.
     */
    protected fun isInLastRow(parent: RecyclerView, itemView: View): Boolean {
        val adapter = getTableAdapter(parent)
        val position = parent.getChildAdapterPosition(itemView)
        val section = adapter.getSectionIndex(position)
        val item = adapter.getItemIndex(position)
        if (section < 0 || item < 0) return false

        val gridLayoutManager = getGridLayoutManager(parent)
        val spanCount = gridLayoutManager.spanCount
        val itemCount = adapter.getItemCountInSection(section)
        val firstIndex = itemCount - spanCount

        return (item >= firstIndex)
    }

    /**
     * Integer division makes this true only for items 0 to spanCount - 2; with 3 spans, that is
     * items 0 and 1.
     */
    protected fun isNotLastColumn(parent: RecyclerView, itemView: View): Boolean {
        val adapter = getTableAdapter(parent)
        val position = parent.getChildAdapterPosition(itemView)
        val item = adapter.getItemIndex(position)

        val layoutManager = getGridLayoutManager(parent)
        val spanCount = layoutManager.spanCount
        return ( (item + 1) / spanCount ) == 0
    }

    /**
     * Table or section header and footer rows, which decorations leave without offsets.
     */
    protected fun isSpecialItem(parent: RecyclerView, itemView: View): Boolean {
        val adapter = getTableAdapter(parent)
        val position = parent.getChildAdapterPosition(itemView)

        return adapter.isHeader(position) ||
                adapter.isFooter(position) ||
                adapter.isSectionHeader(position) ||
                adapter.isSectionFooter(position)
    }
}

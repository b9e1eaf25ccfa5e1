/*
 * Base for list decorations over a HeaderFooterAdapter. It tells header and footer views apart
 * from data items and finds the last data item.
 */
package d.a.b.b.n.decoration

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class HeaderFooterItemDecoration: RecyclerView.ItemDecoration() {
    protected fun getHeaderFooterAdapter(parent: RecyclerView): HeaderFooterAdapter {
        return parent.adapter as HeaderFooterAdapter
    }

    protected fun isHeaderOrFooter(parent: RecyclerView, itemView: View): Boolean {
        val adapter = getHeaderFooterAdapter(parent)
        val position = parent.getChildAdapterPosition(itemView)
        return adapter.isHeader(position) || adapter.isFooter(position)
    }

    protected fun isLastItem(parent: RecyclerView, itemView: View): Boolean {
        val adapter = getHeaderFooterAdapter(parent)
        val position = adapter.toDataPosition(parent.getChildAdapterPosition(itemView))
        // With a header, the last data item sits at adapter position getDataItemCount(); e.g. 5
        // items put it at adapter position 5, which is data 4.
        return position == adapter.getDataItemCount() - 1
    }
}

/*
 * Adapter base that places an optional header at adapter position 0 and an optional footer at the
 * last position, around the subclass's data items. Each list callback checks isHeader and isFooter
 * first. The remaining positions are shifted into data positions with toDataPosition before being
 * handed to the abstract data methods, while insertItems goes the other way with
 * toAdapterPosition. Header and footer receive fixed view types and, in a GridLayoutManager, a
 * full row.
 */
package d.a.b.b.n.decoration

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class HeaderFooterAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var recyclerView: RecyclerView? = null
    private var hasHeader: Boolean = false
    private var hasFooter: Boolean = false

    /**
     * Changes only the flag. With notifyChanged false the caller must notify the RecyclerView
     * itself, and an unchanged value returns without any refresh.
     */
    fun setHasHeader(hasHeader: Boolean, notifyChanged: Boolean = true) {
        if (this.hasHeader == hasHeader) return
        this.hasHeader = hasHeader
        if (notifyChanged) {
            notifyDataSetChanged()
        }
    }

    private fun getFooterCount(): Int {
        return if (hasFooter) 1 else 0
    }

    private fun getHeaderCount(): Int {
        return if (hasHeader) 1 else 0
    }

    /**
     * fromPosition is a data index, so it is shifted past the header first; e.g. data 2 becomes
     * adapter position 3 while a header shows.
     */
    fun insertItems(fromPosition: Int, itemCount: Int) {
        val position = toAdapterPosition(fromPosition)
        notifyItemRangeInserted(position, itemCount)
        notifyItemRangeChanged(position, getItemCount())
    }

    fun showHeader(payload: Any?) {
        if (hasHeader) return
        // The flag is set before notifying so that getItemCount already includes the header when
        // the RecyclerView asks; every item is then rebound with the payload.
        hasHeader = true
        notifyItemInserted(0)
        notifyItemRangeChanged(0, itemCount, payload)
    }

    final override fun getItemCount(): Int {
        return getDataItemCount() + getHeaderCount() + getFooterCount()
    }

    /**
     * Data view types from getDataItemViewType must not equal HEADER_TYPE or FOOTER_TYPE, or
     * binding and creation would route them to the header or footer methods.
     */
    final override fun getItemViewType(position: Int): Int {
        return if (isHeader(position)) {
            HEADER_TYPE
        } else if (isFooter(position)) {
            FOOTER_TYPE
        } else {
            getDataItemViewType(toDataPosition(position))
        }
    }

    abstract fun getDataItemCount(): Int

    /**
     * Only a header shifts positions. With one, adapter position 1 is data 0 and the header itself
     * maps to -1, so callers test isHeader first.
     */
    fun toDataPosition(position: Int): Int {
        return if (hasHeader) {
            position - 1
        } else {
            position
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        val layoutManager = recyclerView.layoutManager
        // The lookup is only installed when the GridLayoutManager is already set on the
        // RecyclerView before this adapter attaches.
        if (layoutManager is GridLayoutManager) {
            // Header and footer take up a whole row of the grid
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (isHeader(position) || isFooter(position)) layoutManager.spanCount else 1
                }
            }
        }
    }

    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            HEADER_TYPE -> bindHeader(holder)
            FOOTER_TYPE -> bindFooter(holder)
            else -> bindDataItem(holder, toDataPosition(position))
        }
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            // The null defaults would throw here, so a subclass that shows a header or footer must
            // override the matching create method.
            HEADER_TYPE -> createHeaderViewHolder(parent)!!
            FOOTER_TYPE -> createFooterViewHolder(parent)!!
            else -> createDataViewHolder(parent, viewType)
        }
    }

    fun toAdapterPosition(position: Int): Int {
        return if (hasHeader) {
            position + 1
        } else {
            position
        }
    }

    fun hideHeader(payload: Any?) {
        if (!hasHeader) return
        hasHeader = false
        notifyItemRemoved(0)
        notifyItemRangeChanged(0, itemCount, payload)
    }

    abstract fun bindDataItem(holder: RecyclerView.ViewHolder, position: Int)

    /**
     * The default drops the payloads and does a full bind.
     */
    protected open fun bindDataItemWithPayloads(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        bindDataItem(holder, position)
    }

    protected open fun getDataItemViewType(position: Int): Int {
        return 0
    }

    fun isFooter(position: Int): Boolean {
        return hasFooter && position == itemCount - 1
    }

    fun isHeader(position: Int): Boolean {
        return hasHeader && position == 0
    }

    abstract fun createDataViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    protected open fun createFooterViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        return null
    }

    protected open fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        return null
    }

    protected open fun bindHeader(holder: RecyclerView.ViewHolder) {

    }

    protected open fun bindFooter(holder: RecyclerView.ViewHolder) {

    }

    final override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        when(holder.itemViewType) {
            HEADER_TYPE -> bindHeader(holder)
            FOOTER_TYPE -> bindFooter(holder)
            else -> bindDataItemWithPayloads(holder, toDataPosition(position), payloads)
        }
    }


    companion object {
        private const val HEADER_TYPE = 7771
        private const val FOOTER_TYPE = 7772
    }
}

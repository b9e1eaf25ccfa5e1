/*
 * Maps a flat RecyclerView position list onto a sectioned table: an optional table header, then
 * for each section an optional header row, its cells and an optional footer row, then an optional
 * table footer. reloadData rebuilds a map from position to IndexPath using the subclass's section
 * and item counts, then notifies the RecyclerView. View type, span size, binding and findPosition
 * all read that map, so reloadData must run after the data changes and before positions are
 * resolved. Special rows use negative markers: section -2 is the table header, -3 the table
 * footer, item -4 a section header, -5 a section footer, and -1/-1 a position missing from the
 * map.
 */
package app.tableview

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class TableAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Cached total row count, where 0 means not yet computed. getItemCount therefore recounts
     * whenever it is 0, including when the table really is empty.
     */
    private var itemCount: Int = 0

    /**
     * Whether a table-level header row takes position 0; only showHeader sets it.
     */
    private var hasHeader: Boolean = false
    private var hasFooter: Boolean = false

    /**
     * Maps position to IndexPath. Entries are inserted in ascending position order, so
     * findPosition also scans from the top.
     */
    private val indexPaths = LinkedHashMap<Int, IndexPath>()

    // 刷新全部列表
    fun reloadData() {
        // Both caches are cleared here because computeIndexPaths is called without reset and
        // returns early if the map is not empty.
        itemCount = 0
        indexPaths.clear()

        computeIndexPaths(false)

        notifyDataSetChanged()
    }

    // 刷新Header
    fun reloadHeader(payload: Any? = null) {
        // Without a table header, position 0 is a section row, so notifying it would refresh the
        // wrong item.
        if (!hasHeader) {
            return
        }
        if (payload == null) {
            notifyItemChanged(0)
        } else {
            notifyItemChanged(0, payload)
        }
    }

    // 刷新某个Cell
    fun reloadCell(section: Int, item: Int, payload: Any?) {
        reloadCells(section, item, 1, payload)
    }

    // 刷新某个或多个Cell
    fun reloadCells(section: Int, item: Int, count: Int, payload: Any?) {
        // Cells of one section have consecutive positions, so the count rows starting at the first
        // cell's position are notified together.
        val position = findPosition(section, item)
        if (position == -1) {
            return
        }

        if (payload == null) {
            notifyItemRangeChanged(position, count)
        } else {
            notifyItemRangeChanged(position, count, payload)
        }
    }

    // 刷新某个Section的Header
    fun reloadSectionHeader(section: Int, payload: Any? = null) {
        // -4 is the item marker that computeIndexPaths gives a section header row.
        val position = findPosition(section, -4)
        if (position == -1) {
            return
        }

        notifyItemChanged(position, payload)
    }

    // 显示Header，reload为true时刷新UI
    fun showHeader(reload: Boolean) {
        hasHeader = true
        if (reload) {
            reloadData()
        }
    }

    /**
     * Walks the sections once, with delta holding the position of the next row, and records an
     * IndexPath for every row: table header, then for each section its header, its items numbered
     * from 0 and its footer, then the table footer. Example: with the table header shown, section
     * 0 having a header and 2 items, and section 1 a header and 1 item, the map is 0=(-2,0),
     * 1=(0,-4), 2=(0,0), 3=(0,1), 4=(1,-4), 5=(1,0).
     */
    private fun computeIndexPaths(reset: Boolean) {
        if (reset) {
            indexPaths.clear()
            itemCount = 0
        }
        // A map that is already filled is kept, so without reset the map is only built when it is
        // empty.
        if (indexPaths.isNotEmpty()) {
            return
        }

        var delta = 0
        val index = if (hasHeader) 1 else 0
        val footerDelta = if (hasFooter) 1 else 0
        if (index > 0) {
            indexPaths[delta] = IndexPath().apply {
                setSection(-2)
                setItem(0)
            }
            delta += index
        }

        val count = getSectionCount()
        for (section in 0 until count) {
            val headerDelta = if (hasSectionHeader(section)) 1 else 0
            val footerDelta = if (hasSectionFooter(section)) 1 else 0
            val itemDelta = getItemCountInSection(section)

            if (headerDelta > 0) {
                indexPaths[delta] = IndexPath().apply {
                    setSection(section)
                    setItem(-4)
                }
            }
            // Item indices restart at 0 in each section because the section's first cell position
            // is subtracted.
            for (i in delta + headerDelta until  delta + headerDelta + itemDelta) {
                indexPaths[i] = IndexPath().apply {
                    setSection(section)
                    setItem(i - (delta + headerDelta))
                }
            }
            if (footerDelta > 0) {
                indexPaths[delta + headerDelta + itemDelta] = IndexPath().apply {
                    setSection(section)
                    setItem(-5)
                }
            }

            // Moves past this section's header, items and footer, so the next section starts on
            // the following row.
            delta += headerDelta + itemDelta + footerDelta
        }

        if (footerDelta > 0) {
            indexPaths[delta] = IndexPath().apply {
                setSection(-3)
                setItem(0)
            }
        }
    }

    /**
     * Returned for positions that are not in the map; isInvalidIndexPath recognises it by either
     * -1 coordinate.
     */
    private fun createPlaceholderIndexPath(): IndexPath {
        return IndexPath().apply {
            setSection(-1)
            setItem(-1)
        }
    }

    protected fun isInvalidIndexPath(indexPath: IndexPath): Boolean {
        return indexPath.getSection() == -1 || indexPath.getItem() == -1
    }

    /**
     * Adds up the same rows that computeIndexPaths places. For the example above: 1 + (1 + 2) + (1
     * + 1) = 6.
     */
    final override fun getItemCount(): Int {
        // The cached count is reused until reloadData resets it to 0.
        if (itemCount > 0) {
            return itemCount
        }

        itemCount += if (hasHeader) 1 else 0
        itemCount += if (hasFooter) 1 else 0

        val count = getSectionCount()
        for (section in 0 until count) {
            if (hasSectionHeader(section)) {
                itemCount += 1
            }

            itemCount += getItemCountInSection(section)

            if (hasSectionFooter(section)) {
                itemCount += 1
            }
        }

        return itemCount
    }

    /**
     * Number of grid columns a cell takes; header and footer rows always take the full span.
     */
    protected open fun getSpanSize2(section: Int, item: Int): Int {
        return 1
    }

    /**
     * View type for cells. It must not equal one of the VIEW_TYPE constants below, or
     * onCreateViewHolder sends it to that special row's factory.
     */
    protected open fun getItemViewType(section: Int, item: Int): Int {
        return 0
    }

    /**
     * Special rows are tested first because their IndexPath holds marker values rather than a real
     * item.
     */
    final override fun getItemViewType(position: Int): Int {
        if (isHeader(position)) {
            return VIEW_TYPE_HEADER
        } else if (isFooter(position)) {
            return VIEW_TYPE_FOOTER
        } else if (isSectionHeader(position)) {
            return VIEW_TYPE_SECTION_HEADER
        } else if (isSectionFooter(position)) {
            return VIEW_TYPE_SECTION_FOOTER
        }

        val indexPath = getIndexPath(position)
        return getItemViewType(indexPath.getSection(), indexPath.getItem())
    }

    /**
     * Only a GridLayoutManager that is set before the adapter is attached gets this lookup, which
     * makes every header and footer row span the whole width.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        (recyclerView.layoutManager as? GridLayoutManager)?.let { layoutManager ->
            layoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (isHeader(position) ||
                        isFooter(position) ||
                        isSectionHeader(position) ||
                        isSectionFooter(position)) {
                        layoutManager.spanCount
                    } else {
                        val indexPath = getIndexPath(position)
                        getSpanSize2(indexPath.getSection(), indexPath.getItem())
                    }
                }
            }
        }
    }

    /**
     * By default every section has a header row and no footer row; overriding either one changes
     * the positions that computeIndexPaths assigns.
     */
    protected open fun hasSectionHeader(position: Int): Boolean {
        return true
    }

    protected open fun hasSectionFooter(position: Int): Boolean {
        return false
    }

    fun isSectionHeader(position: Int): Boolean {
        return getIndexPath(position).getItem() == -4
    }

    fun isSectionFooter(position: Int): Boolean {
        return getIndexPath(position).getItem() == -5
    }

    /**
     * Dispatches on the holder's view type. A holder that is not the expected Table*ViewHolder
     * class is left unbound. Section and item are stored on the holder before the subclass bind
     * hook runs.
     */
    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val indexPath = getIndexPath(position)
        when (holder.itemViewType) {
            VIEW_TYPE_HEADER -> {
                bindHeaderViewHolder(holder)
            }
            VIEW_TYPE_FOOTER -> {
                bindFooterViewHolder(holder)
            }
            VIEW_TYPE_SECTION_HEADER -> {
                if (holder is TableSectionHeaderViewHolder) {
                    holder.bindPosition(position)
                    holder.setSection(indexPath.getSection())
                    bindSectionHeader(holder, indexPath.getSection())
                }
            }
            VIEW_TYPE_SECTION_FOOTER -> {
                if (holder is TableSectionFooterViewHolder) {
                    holder.bindPosition(position)
                    holder.bindSection(indexPath.getSection())
                    bindSectionFooter(holder, indexPath.getSection())
                }
            }
            else -> {
                if (holder is TableCellViewHolder) {
                    holder.bindPosition(position)
                    holder.setSection(indexPath.getSection())
                    holder.setItem(indexPath.getItem())
                    bindCellViewHolder(holder, indexPath.getSection(), indexPath.getItem())
                }
            }
        }
    }

    /**
     * RecyclerView binds through this overload and passes an empty payload list for a full bind.
     * The default on* hooks ignore payloads and call the plain bind hooks.
     */
    final override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>
    ) {
        val indexPath = getIndexPath(position)
        when (holder.itemViewType) {
            VIEW_TYPE_HEADER -> {
                onBindHeaderViewHolder(holder, payloads)
            }
            VIEW_TYPE_FOOTER -> {
                onBindFooterViewHolder(holder, payloads)
            }
            VIEW_TYPE_SECTION_HEADER -> {
                if (holder is TableSectionHeaderViewHolder) {
                    holder.bindPosition(position)
                    holder.setSection(indexPath.getSection())
                    onBindSectionHeaderViewHolder(holder, indexPath.getSection(), payloads)
                }
            }
            VIEW_TYPE_SECTION_FOOTER -> {
                if (holder is TableSectionFooterViewHolder) {
                    holder.bindPosition(position)
                    holder.bindSection(indexPath.getSection())
                    onBindSectionFooterViewHolder(holder, indexPath.getSection(), payloads)
                }
            }
            else -> {
                if (holder is TableCellViewHolder) {
                    holder.bindPosition(position)
                    holder.setSection(indexPath.getSection())
                    holder.setItem(indexPath.getItem())
                    onBindCellViewHolder(holder, indexPath.getSection(), indexPath.getItem(), payloads)
                }
            }
        }
    }

    /**
     * A position the map lacks, such as RecyclerView.NO_POSITION or any position before reloadData
     * has run, yields the placeholder instead of null.
     */
    protected fun getIndexPath(position: Int): IndexPath {
        return indexPaths[position] ?: createPlaceholderIndexPath()
    }

    /**
     * Linear scan over all rows that returns the first position whose coordinates match, or -1
     * when none does.
     */
    fun findPosition(section: Int, item: Int): Int {
        for (entry in indexPaths) {
            if (entry.value.getSection() == section && entry.value.getItem() == item) {
                return entry.key
            }
        }
        return -1
    }

    fun getItemIndex(position: Int): Int {
        return getIndexPath(position).getItem()
    }

    fun getSectionIndex(position: Int): Int {
        return getIndexPath(position).getSection()
    }

    /**
     * Table footer rows carry section -3 and the table header carries section -2, as set in
     * computeIndexPaths.
     */
    fun isFooter(position: Int): Boolean {
        return getIndexPath(position).getSection() == -3
    }

    fun isHeader(position: Int): Boolean {
        return getIndexPath(position).getSection() == -2
    }

    /**
     * The !! requires the matching factory to return a holder for every special row type that
     * appears; the header and footer factories return null unless overridden.
     */
    final override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                createHeaderViewHolder(parent)!!
            }
            VIEW_TYPE_FOOTER -> {
                createFooterViewHolder(parent)!!
            }
            VIEW_TYPE_SECTION_HEADER -> {
                createSectionHeaderViewHolder(parent)!!
            }
            VIEW_TYPE_SECTION_FOOTER -> {
                createSectionFooterViewHolder(parent)!!
            }
            else -> {
                createCellViewHolder(parent, viewType)
            }
        }
    }

    /// 创建Header布局
    protected open fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        return null
    }

    protected open fun bindHeaderViewHolder(holder: RecyclerView.ViewHolder) {

    }

    protected open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        bindHeaderViewHolder(holder)
    }

    /// 创建Footer布局
    protected open fun createFooterViewHolder(parent: ViewGroup): RecyclerView.ViewHolder? {
        return null
    }

    protected open fun bindFooterViewHolder(holder: RecyclerView.ViewHolder) {

    }

    protected open fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        bindFooterViewHolder(holder)
    }

    /// 创建Cell布局
    abstract fun createCellViewHolder(parent: ViewGroup, viewType: Int): TableCellViewHolder

    abstract fun bindCellViewHolder(holder: TableCellViewHolder, section: Int, item: Int)

    protected open fun onBindCellViewHolder(
        holder: TableCellViewHolder,
        section: Int,
        item: Int,
        payloads: List<Any>
    ) {
        bindCellViewHolder(holder, section, item)
    }

    // 创建Section Header布局
    abstract fun createSectionHeaderViewHolder(parent: ViewGroup): TableSectionHeaderViewHolder?

    abstract fun bindSectionHeader(holder: TableSectionHeaderViewHolder, section: Int)

    protected open fun  onBindSectionHeaderViewHolder(
        holder: TableSectionHeaderViewHolder,
        section: Int, payloads: List<Any>
    ) {
        bindSectionHeader(holder, section)
    }

    // 创建Section Footer布局
    abstract fun createSectionFooterViewHolder(parent: ViewGroup): TableSectionFooterViewHolder?

    abstract fun bindSectionFooter(holder: TableSectionFooterViewHolder, section: Int)

    protected open fun  onBindSectionFooterViewHolder(
        holder: TableSectionFooterViewHolder,
        section: Int, payloads: List<Any>
    ) {
        bindSectionFooter(holder, section)
    }

    abstract fun getItemCountInSection(section: Int): Int
    abstract fun getSectionCount(): Int

    /**
     * Coordinates of one row: a section index and an item index, or the negative markers from
     * computeIndexPaths. Equality compares both fields, and as an inner class it holds a reference
     * to the adapter.
     */
    inner class IndexPath {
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

        override fun equals(other: Any?): Boolean {
            if (other is IndexPath) {
                return other.section == section && other.item == item
            }
            return super.equals(other)
        }

        override fun hashCode(): Int {
            // Example: (1, 2) hashes to 31 + 2 = 33, and equal IndexPaths hash equally.
            return 31 * section + item
        }
    }

    companion object {
        /**
         * View types of the special rows; onCreateViewHolder and onBindViewHolder branch on them.
         */
        private const val VIEW_TYPE_HEADER = 7771
        private const val VIEW_TYPE_FOOTER = 7772
        private const val VIEW_TYPE_SECTION_HEADER = 7773
        private const val VIEW_TYPE_SECTION_FOOTER = 7774
    }
}

/*
 * Shows FileItem groups as table sections: each group gets a header with its app icon, name, total
 * size and select marker, its children become cells with a size and a marker, and no section has a
 * footer. Selection lives in the FileItem isSelected flags. A header tap sets the group and all
 * its children to one state and redraws everything. A cell's select tap flips one child,
 * recomputes the group flag and reloads just that cell and header with payload 1, so only markers
 * are redrawn. The totals walk every child on each call, and the listener hears of cell taps and
 * every selection change.
 */
package app.clean.list

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.download.ui.FileItem
import app.lock.applist.AppListManager
import app.tableview.TableAdapter
import app.tableview.TableCellViewHolder
import app.tableview.TableSectionFooterViewHolder
import app.tableview.TableSectionHeaderViewHolder
import app.util.FileUtils3
import com.alvato.applock.R
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.notifyItemAllChanged
import com.alvato.support.core.exts.setRightDrawable

class CleanAppDatumAdapter(private val context: Context): TableAdapter() {
    /**
     * Assigning a new list reloads the whole table; the setter keeps the list it is given rather
     * than a copy.
     */
    var items: List<FileItem> = arrayListOf()
        set(value) {
            field = value
            reloadData()
        }

    var listener: DatumListener? = null

    /**
     * Returns null rather than throwing when section is outside the list.
     */
    fun getGroupAt(section: Int): FileItem? {
        return if (items.isIndexOut(section)) null else items[section]
    }

    /**
     * Counts selected children only, never group flags: groups of 3 and 2 children with 1 and 2
     * selected give 3.
     */
    val countSelectedChildren: Int
        get() {
            var count = 0
            items.forEach { group ->
                group.children.forEach { item ->
                    if (item.isSelected) count++
                }
            }

            return count
        }

    /**
     * The listener is notified so anything showing the totals can refresh after the list is
     * emptied.
     */
    fun clear() {
        items = arrayListOf()
        reloadData()
        listener?.onDataChanged()
    }

    fun getChildAt(section: Int, item: Int): FileItem? {
        val group = getGroupAt(section) ?: return null
        return if (group.children.isIndexOut(item)) null else group.children[item]
    }

    /**
     * Collects the path of every selected child (group paths are not added) and returns that list
     * as passed through FileUtils3.flattenPaths.
     */
    fun getSelectedNames(): List<String> {
        val list = arrayListOf<String>()
        items.forEach { group ->
            group.children.forEach { item ->
                if (item.isSelected) list.add(item.path)
            }
        }

        return FileUtils3.flattenPaths(list)
    }

    /**
     * Sums only selected children's sizes; a group's own size is never added, so a fully selected
     * group is counted once, through its children.
     */
    fun getSelectedSize(): Long {
        var size = 0L
        items.forEach { group ->
            group.children.forEach { item ->
                if (item.isSelected) size += item.size
            }
        }

        return size
    }

    override fun getSectionCount(): Int {
        return items.size
    }

    /**
     * No bounds check here, unlike getGroupAt; section must be below getSectionCount.
     */
    override fun getItemCountInSection(section: Int): Int {
        return items[section].children.size
    }

    /**
     * Every section has a header and none has a footer, which is why the footer factory returns
     * null and the footer bind is empty.
     */
    override fun hasSectionHeader(section: Int): Boolean {
        return true
    }

    override fun hasSectionFooter(section: Int): Boolean {
        return false
    }

    override fun createCellViewHolder(parent: ViewGroup, viewType: Int): TableCellViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_app_datum_cell, parent, false)
        return DatumItemViewHolder(view)
    }

    override fun createSectionHeaderViewHolder(parent: ViewGroup): TableSectionHeaderViewHolder? {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_app_datum_header, parent, false)
        return DatumHeaderViewHolder(view)
    }

    override fun createSectionFooterViewHolder(parent: ViewGroup): TableSectionFooterViewHolder? {
        return null
    }

    override fun bindSectionFooter(holder: TableSectionFooterViewHolder, section: Int) {
    }

    override fun bindCellViewHolder(holder: TableCellViewHolder, section: Int, item: Int) {
        if (holder !is DatumItemViewHolder) return
        val group = items[section]
        val child = group.children[item]

        holder.bindSize(child)
        holder.bindSelection(child)
    }

    /**
     * A payload comes from reloadCell(section, item, 1) and means only the marker needs redrawing.
     */
    override fun onBindCellViewHolder(holder: TableCellViewHolder, section: Int, item: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            bindCellViewHolder(holder, section, item)
            return
        }

        if (holder !is DatumItemViewHolder) return
        val group = items[section]
        val child = group.children[item]
        holder.bindSelection(child)
    }

    override fun bindSectionHeader(holder: TableSectionHeaderViewHolder, section: Int) {
        if (holder !is DatumHeaderViewHolder) return
        val group = items[section]

        holder.bindHeader(group)
        holder.bindSelection(group)
    }

    /**
     * Payload-only header binds come from reloadSectionHeader(section, 1) and skip reloading the
     * icon and name.
     */
    override fun onBindSectionHeaderViewHolder(holder: TableSectionHeaderViewHolder, section: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            bindSectionHeader(holder, section)
            return
        }

        if (holder !is DatumHeaderViewHolder) return
        val group = items[section]
        holder.bindSelection(group)
    }

    private inner class DatumItemViewHolder(itemView: View): TableCellViewHolder(itemView), View.OnClickListener {
        private val nameView = itemView.findViewById<TextView>(R.id.txvName)
        private val selectView = itemView.findViewById<TextView>(R.id.txvSelect)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

            itemView.setOnClickListener(this)
            selectView.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindSize(item: FileItem) {
            selectView.text = Formatter.formatFileSize(this@CleanAppDatumAdapter.context, item.size)
        }

        fun bindSelection(item: FileItem) {
            if (item.isSelected) {
                selectView.setRightDrawable(R.drawable.icon_select_on_orange)
            }else{
                selectView.setRightDrawable(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            // Section and item positions come from the holder itself and are used to find the
            // FileItem group and child that back this cell.
            val section = getSection()
            val item = getItem()
            val group = items[section]
            val child = group.children[item]
            // A tap on the row goes to the listener; only a tap on the select label changes
            // selection.
            if (v == itemView) {
                listener?.onChildClick(section, item)
            }else{
                // A group cannot stay selected once one of its children is cleared, so its flag
                // drops and its header marker is redrawn.
                if (child.isSelected) {
                    child.isSelected = false
                    if (group.isSelected) {
                        group.isSelected = false

                        reloadSectionHeader(section, 1)
                    }
                }else{
                    child.isSelected = true
                    // The header is reloaded even when the group stays unselected: with 3 children
                    // and 2 already selected, selecting the third makes isAllChildrenSelected true
                    // and the header turns on.
                    if (!group.isSelected) {
                        // the group counts as selected only once all of its children are
                        group.isSelected = group.isAllChildrenSelected

                        reloadSectionHeader(section, 1)
                    }
                }
                // Payload 1 makes onBindCellViewHolder redraw only this cell's marker.
                reloadCell(section, item, 1)
                listener?.onDataChanged()
            }
        }

    }

    private inner class DatumHeaderViewHolder(itemView: View): TableSectionHeaderViewHolder(itemView), View.OnClickListener {
        private val iconView = itemView.findViewById<ImageView>(R.id.imvIcon)
        private val nameView = itemView.findViewById<TextView>(R.id.txvName)
        private val descView = itemView.findViewById<TextView>(R.id.txvDesc)
        private val selectView = itemView.findViewById<TextView>(R.id.txvSelect)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

            // Only the select label takes clicks; tapping elsewhere on a header does nothing here.
            selectView.setOnClickListener(this)
        }

        fun bindHeader(item: FileItem) {
            // The group's title is the value passed to AppListManager to find its icon; the name
            // comes from a separate field.
            AppListManager.loadAppIcon(item.title, iconView)
            nameView.text = item.name
            selectView.text = Formatter.formatFileSize(this@CleanAppDatumAdapter.context, item.size)
        }

        fun bindSelection(item: FileItem) {
            if (item.isSelected) {
                selectView.setRightDrawable(R.drawable.icon_select_on_orange)
            }else{
                selectView.setRightDrawable(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            // Every child is forced to the group's new state, so a partial selection is not kept:
            // with 2 of 3 children selected and the group clear, one tap selects all 3.
            val group = items[getSection()]

            if (group.isSelected) {
                group.isSelected = false
                group.children.forEach {
                    it.isSelected = false
                }
            }else{
                group.isSelected = true
                group.children.forEach {
                    it.isSelected = true
                }
            }
            // The header and every cell in the section may change, so the whole adapter is
            // refreshed instead of single rows.
            this@CleanAppDatumAdapter.notifyItemAllChanged()
            listener?.onDataChanged()
        }

    }

    /**
     * onChildClick fires for a tap on a cell row, not on its select label; onDataChanged fires
     * after each selection change and after clear.
     */
    interface DatumListener {
        fun onChildClick(section: Int, item: Int)
        fun onDataChanged()
    }

}

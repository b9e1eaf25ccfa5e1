/*
 * Keeps a two-level list on top of TableAdapter: four fixed section headers (cache, ad, apk,
 * residual), each holding child FileItems. Each setter fills one header and refreshes its section
 * by index 0–3. rebuildList adds the headers in that same order, so the indices line up. On a
 * header, isSelected is its checkbox and isMarked is its collapse flag, which collapseAll sets to
 * true. The toggle methods keep header and child selection in step and notify the
 * SelectionListener. The totals and the path list are built by walking every header's children.
 */
package app.clean.list

import android.content.Context
import app.download.ui.FileItem
import app.download.ui.JunkScanner
import app.media.info.MediaFileHelper
import app.tableview.TableAdapter
import app.util.FileUtils3
import app.util.SystemInfoUtils
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.notifyItemAllChanged
import java.util.concurrent.atomic.AtomicBoolean

abstract class ExpandableCleanAdapter(protected val context: Context) : TableAdapter() {

    interface SelectionListener {
        fun onDataChanged()
        fun onChildClick(parentPosition: Int, childPosition: Int)
    }

    protected val paths by lazy { SystemInfoUtils.getInstalledPackageNames(context) }

    protected val items = mutableListOf<FileItem>()
    /**
     * Each header is created once, starts selected and not marked, and keeps its identity across
     * rebuildList. That is why children added by the setters stay with it.
     */
    protected val cacheHeader by lazy {
        FileItem().apply {
            name = context.getString(com.alvato.applock.R.string.hints_cache_header_left)
            isSelected = true
            isMarked = false
        }
    }
    protected val adHeader by lazy {
        FileItem().apply {
            name = context.getString(com.alvato.applock.R.string.hints_ad_header_left)
            isSelected = true
            isMarked = false
        }
    }
    protected val apkHeader by lazy {
        FileItem().apply {
            name = context.getString(com.alvato.applock.R.string.hints_apk_header_left)
            isSelected = true
            isMarked = false
        }
    }
    protected val residualHeader by lazy {
        FileItem().apply {
            name = context.getString(com.alvato.applock.R.string.hints_residual_header_left)
            isSelected = true
            isMarked = false
        }
    }

    /**
     * In the code shown, only collapseAll changes this flag, and only to false.
     */
    protected val enabled = AtomicBoolean(true)

    private var listener: SelectionListener? = null

    /**
     * Children are appended, not replaced, so a second call adds to the existing list. The size is
     * computed from this call's list alone. Index 2 must match apkHeader's position in
     * rebuildList.
     */
    fun setApkItems(items: List<FileItem>) {
        apkHeader.isLocked = true
        apkHeader.children.addAll(items)
        apkHeader.size = JunkScanner.sumItemSizes(items)
        reloadSectionHeader(2)
    }

    fun setCacheItems(items: List<FileItem>) {
        cacheHeader.isLocked = true
        cacheHeader.children.addAll(items)
        cacheHeader.size = JunkScanner.sumItemSizes(items)
        reloadSectionHeader(0)
    }

    fun setAdItems(items: List<FileItem>) {
        adHeader.isLocked = true
        adHeader.children.addAll(items)
        adHeader.size = JunkScanner.sumItemSizes(items)
        reloadSectionHeader(1)
    }

    fun setResidualItems(children: List<FileItem>) {
        residualHeader.isLocked = true
        residualHeader.children.addAll(children)
        residualHeader.size = JunkScanner.sumItemSizes(children)
        reloadSectionHeader(3)
    }

    /**
     * The add order here sets the section indices that the setters pass to reloadSectionHeader.
     */
    fun rebuildList() {
        items.clear()
        items.add(cacheHeader)
        items.add(adHeader)
        items.add(apkHeader)
        items.add(residualHeader)
        reloadData()
    }

    fun getGroup(groupPosition: Int): FileItem? {
        // An index out of range gives null instead of an exception. getChild relies on this to
        // chain its own check.
        if (items.isIndexOut(groupPosition)) return null
        return items[groupPosition]
    }

    fun getChild(groupPosition: Int, childPosition: Int): FileItem? {
        return getGroup(groupPosition)?.run {
            if (children.isIndexOut(childPosition)) return@run null
            children[childPosition]
        }
    }

    /**
     * There is no bounds check here, so an invalid index throws.
     */
    protected fun toggleExpanded(groupPosition: Int) {
        val item = items[groupPosition]
        item.isMarked = !item.isMarked
        reloadData()
    }

    /**
     * A selected child whose mimeType is an install-app type contributes its own children's paths,
     * not its path. For example, a selected app entry with two sub-files adds both of their paths.
     * All collected paths then go through FileUtils3.flattenPaths.
     */
    fun getSelectedPaths(): List<String> {
        val allPaths = mutableListOf<String>()
        for (item in items) {
            for (child in item.children) {
                if (child.isSelected) {
                    if (MediaFileHelper.isInstallAppType(child.mimeType)) {
                        allPaths.addAll(child.children.map { it.path })
                    } else {
                        allPaths.add(child.path)
                    }
                }
            }
        }
        return FileUtils3.flattenPaths(allPaths)
    }

    /**
     * Only children are summed, and a header's own size is never added. For example, selected
     * children of 10 and 30 in one section and 5 in another give 45.
     */
    fun getSelectedSize(): Long {
        var count = 0L
        for (item in items) {
            for (child in item.children) {
                if (child.isSelected) count += child.size
            }
        }
        return count
    }

    fun collapseAll() {
        enabled.set(false)
        for (i in items) {
            i.isMarked = true
        }
        reloadData()
    }

    /**
     * The local name shadows the field. The whole group is forced to the header's new state: for
     * example, an unselected header with 2 of 3 children selected ends with all 3 selected.
     */
    protected fun toggleGroup(groupPosition: Int) {
        val items = items[groupPosition]
        if (items.isSelected) {
            items.isSelected = false
            for (item in items.children) {
                item.isSelected = false
            }
        } else {
            items.isSelected = true
            for (item in items.children) {
                item.isSelected = true
            }
        }
        notifyItemAllChanged()

        listener?.onDataChanged()
    }

    protected fun toggleChild(groupPosition: Int, childPosition: Int) {
        val group = items[groupPosition]
        val child = group.children[childPosition]

        // Deselecting any single child always clears a selected header, because the group is no
        // longer fully selected.
        if (child.isSelected) {
            child.isSelected = false
            // 如果头部是选中的，就需要取消它
            if (group.isSelected) {
                group.isSelected = false
                reloadSectionHeader(groupPosition, 1)
            }
        } else {
            child.isSelected = true
            // 子项全部都选中后，头部也需要变成选中状态
            if (!group.isSelected) {
                // The header becomes selected only when this child was the last unselected one.
                // Otherwise it stays false, but is still refreshed.
                group.isSelected = group.isAllChildrenSelected
                reloadSectionHeader(groupPosition, 1)
            }
        }
        reloadCell(groupPosition, childPosition, 1)

        listener?.onDataChanged()
    }

    fun setListener(listener: SelectionListener?) {
        this.listener = listener
    }

    /**
     * Counts selected children across all sections. Headers are never counted.
     */
    fun countSelected(): Int {
        var count = 0
        for (item in items) {
            for (cacheItem in item.children) {
                if (cacheItem.isSelected) {
                    count += 1
                }
            }
        }
        return count
    }

    protected fun dispatchChildClick(groupPosition: Int, childPosition: Int) {
        listener?.onChildClick(groupPosition, childPosition)
    }
}

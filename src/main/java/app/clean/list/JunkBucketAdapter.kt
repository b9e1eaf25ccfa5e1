/*
 * Shows junk buckets as expandable sections: each bucket in the inherited items list becomes a
 * header, and its children appear as cell rows only while the bucket's isMarked flag is set.
 * Headers and cells bind in two steps: bindHeader or bindItem fills in the content, and
 * bindSelection sets the check drawable. A non-empty payload reruns only the selection step, so
 * checkmarks refresh without reloading icons. The inherited enabled flag switches each header
 * between a size-and-arrow display and a spinner or locked-check display, and while it is set,
 * header clicks do nothing. Clicks are passed back to the inherited toggleGroup, toggleExpanded,
 * toggleChild and dispatchChildClick.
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
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.download.ui.FileItem
import app.download.ui.JunkScanner
import app.media.info.MediaFileHelper
import app.tableview.TableCellViewHolder
import app.tableview.TableSectionFooterViewHolder
import app.tableview.TableSectionHeaderViewHolder
import app.util.ApkInfo
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.clearAllDrawable
import com.alvato.support.core.exts.setRightDrawable

class JunkBucketAdapter(context: Context) : ExpandableCleanAdapter(context) {

    override fun getSectionCount(): Int {
        return this.items.size
    }

    /**
     * A bucket that is not marked reports zero rows, so its children are hidden. For example, a
     * bucket with 5 children shows 5 rows only while isMarked is true.
     */
    override fun getItemCountInSection(section: Int): Int {
        val bucket = this.items[section]
        if (bucket.isMarked) {
            return bucket.children.size
        }
        return 0
    }

    override fun hasSectionHeader(section: Int): Boolean {
        return true
    }

    /**
     * There are never footers, which is why the footer factory returns null and bindSectionFooter
     * does nothing.
     */
    override fun hasSectionFooter(section: Int): Boolean {
        return false
    }

    override fun createSectionHeaderViewHolder(parent: ViewGroup): TableSectionHeaderViewHolder? {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_junk_bucket_header, parent, false)
        return HeaderHolder(itemView)
    }

    override fun createSectionFooterViewHolder(parent: ViewGroup): TableSectionFooterViewHolder? {
        return null
    }

    override fun createCellViewHolder(parent: ViewGroup, viewType: Int): TableCellViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_junk_bucket_cell, parent, false)
        return CellHolder(itemView)
    }

    /**
     * Content is bound before selection, so bindSelection can override the select drawable that
     * bindSelectionMode set.
     */
    override fun bindSectionHeader(holder: TableSectionHeaderViewHolder, section: Int) {
        if (holder is HeaderHolder) {
            val bucket = this.items[section]
            holder.bindHeader(bucket)
            holder.bindSelection(bucket)
        }
    }

    override fun bindSectionFooter(holder: TableSectionFooterViewHolder, section: Int) {

    }

    override fun bindCellViewHolder(holder: TableCellViewHolder, section: Int, row: Int) {
        if (holder is CellHolder) {
            val bucket = this.items[section]
            val item = bucket.children[row]
            holder.bindItem(item)
            holder.bindSelection(item)
        }
    }

    /**
     * Any non-empty payload, whatever it holds, rebinds only the check drawable and leaves the
     * name, the size text and the Glide load untouched. An empty list does the full bind.
     */
    override fun onBindCellViewHolder(holder: TableCellViewHolder, section: Int, row: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            bindCellViewHolder(holder, section, row)
        } else {
            if (holder is CellHolder) {
                val bucket = this.items[section]
                val item = bucket.children[row]
                holder.bindSelection(item)
            }
        }
    }

    /**
     * Because the header's bindSelection returns early while enabled is set, a payload bind in
     * that state changes nothing.
     */
    override fun onBindSectionHeaderViewHolder(holder: TableSectionHeaderViewHolder, section: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            bindSectionHeader(holder, section)
        } else {
            if (holder is HeaderHolder) {
                val bucket = this.items[section]
                holder.bindSelection(bucket)
            }
        }
    }

    /**
     * Both the whole row and the select text are click targets, and onClick tells them apart by
     * view identity.
     */
    private inner class HeaderHolder(itemView: View) : TableSectionHeaderViewHolder(itemView), View.OnClickListener {
        private val nameView: TextView = itemView.findViewById(R.id.txvName)
        private val selectView: TextView = itemView.findViewById(R.id.txvSelect)
        private val spinView: View = itemView.findViewById(R.id.spinView)

        init {
            // Replaces the inflated layout params so the row fills the list width and wraps its
            // content height.
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
            selectView.setOnClickListener(this)
        }

        fun bindHeader(item: FileItem) {
            nameView.text = item.name

            // While enabled is set, the header shows the selection-mode state; otherwise it shows
            // the size and the expand arrow.
            if (enabled.get()) {
                bindSelectionMode(item)
            } else {
                bindCollapsed(item)
            }
        }

        fun bindCollapsed(item: FileItem) {
            selectView.text = Formatter.formatFileSize(context, item.size)
            // The arrow points up when the bucket is marked, which matches getItemCountInSection
            // showing children only in that case.
            if (item.isMarked) {
                nameView.setRightDrawable(R.drawable.icon_unfold_gray_up)
            } else {
                nameView.setRightDrawable(R.drawable.icon_unfold_gray_down)
            }
            selectView.isVisible = true
            spinView.isGone = true
        }

        fun bindSelectionMode(item: FileItem) {
            // The expand arrow is cleared first. A locked bucket then shows the orange check with
            // empty text in place of the spinner, and any other bucket shows only the spinner.
            nameView.clearAllDrawable()
            if (item.isLocked) {
                spinView.isGone = true
                selectView.isVisible = true
                selectView.text = ""
                selectView.setRightDrawable(R.drawable.icon_select_on_orange)
            } else {
                spinView.isVisible = true
                selectView.isGone = true
            }
        }

        fun bindSelection(item: FileItem) {
            // Returns early while enabled so that the locked check, or the hidden select view, set
            // by bindSelectionMode is not overwritten.
            if (enabled.get()) {
                return
            }

            if (item.isSelected) {
                selectView.setRightDrawable(R.drawable.icon_select_on_orange)
            } else {
                selectView.setRightDrawable(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            if (enabled.get()) {
                return
            }
            // The select text toggles the whole group; a tap anywhere else on the row toggles
            // expansion of this section.
            if (v == selectView) {
                toggleGroup(getSection())
            } else {
                toggleExpanded(getSection())
            }
        }
    }

    private inner class CellHolder(itemView: View) : TableCellViewHolder(itemView), View.OnClickListener {
        private val iconView: ImageView = itemView.findViewById(R.id.imvIcon)
        private val nameView: TextView = itemView.findViewById(R.id.txvName)
        private val descView: TextView = itemView.findViewById(R.id.txvDesc)
        private val selectView: TextView = itemView.findViewById(R.id.txvSelect)


        init {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
            selectView.setOnClickListener(this)
        }

        /**
         * The description is picked by later checks overriding earlier ones: first the default
         * hint, then the cache text when JunkScanner.isCacheName matches the name, then for APK
         * mime types a fallback text, which is replaced by the install status when the tag holds
         * ApkInfo.
         */
        @SuppressLint("SetTextI18n")
        fun bindItem(item: FileItem) {
            selectView.text = Formatter.formatFileSize(context, item.size)
            nameView.text = item.name
            descView.setText(R.string.hints_list_item_clean)

            GlideApp.with(context)
                .load(item.preview)
                .placeholder(R.drawable.bg_loading_default_icon)
                .error(R.drawable.bg_loading_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iconView)

            if (JunkScanner.isCacheName(item.name)) {
                descView.setText(R.string.facebook_group_cache)
            }
            if (MediaFileHelper.isApkFile(item.mimeType)) {
                descView.setText(R.string.exo_track_unknown)

                // When an ApkInfo is attached, the app name replaces the file name, and the status
                // depends on whether the inherited paths contains its package name.
                val info = item.tag as ApkInfo?
                if (info != null) {
                    nameView.text = info.appName
                    if (paths.contains(info.packageName)) {
                        descView.setText(R.string.apk_status_install)
                    } else {
                        descView.setText(R.string.apk_status_uninstalled)
                    }
                }
            }
        }

        /**
         * Unlike the header version, this does not check enabled, so cell checkmarks always
         * reflect isSelected.
         */
        fun bindSelection(item: FileItem) {
            if (item.isSelected) {
                selectView.setRightDrawable(R.drawable.icon_select_on_orange)
            } else {
                selectView.setRightDrawable(R.drawable.icon_select_off_stroke)
            }
        }

        override fun onClick(v: View) {
            // The select text toggles this child; a tap elsewhere on the row dispatches a child
            // click for the same section and row.
            if (v == selectView) {
                toggleChild(getSection(), getItem())
            } else {
                dispatchChildClick(getSection(), getItem())
            }
        }
    }
}

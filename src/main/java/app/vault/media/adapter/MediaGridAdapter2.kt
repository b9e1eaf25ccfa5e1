/*
 * Adapts date-grouped vault media into a sectioned grid. Each section gets a header showing its
 * group's date, no footer, and one cell per media entry; the entry's isVideo flag picks a video or
 * photo cell. A full bind loads the thumbnail through Glide and then applies the backup and
 * selection state, while a bind that carries payloads refreshes only that state. Cell clicks, long
 * clicks and cloud-icon taps go to the base adapter's section handlers with the cell's section and
 * item.
 */
package app.vault.media.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import d.a.b.b.n.drawable.CenteredDrawable
import app.helper.AppKit
import app.tableview.TableCellViewHolder
import app.tableview.TableSectionFooterViewHolder
import app.tableview.TableSectionHeaderViewHolder
import com.alvato.applock.R
import com.alvato.applock.modules.vault.MediaDateGroup
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.keepContext
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.modules.glide.GlideApp

class MediaGridAdapter2(
    ctx: Context
) : MediaSectionAdapter(ctx) {
    /**
     * Glide shows this drawable while a thumbnail loads. It is built once from the default photo
     * image and the default placeholder background, and every cell shares it.
     */
    private val imageLoader = CenteredDrawable(ctx, R.drawable.img_photo_default, R.drawable.bg_placeholder_default)

    override fun getSectionCount(): Int {
        return sections.size
    }

    /**
     * Reads the media count of one date group. The section must be a valid index into sections,
     * and the same holds for the item lookups below.
     */
    override fun getItemCountInSection(section: Int): Int {
        return sections[section].run {
            this.medias.size
        }
    }

    /**
     * Each media entry yields one of only two view types, so cells are recycled only between
     * entries of the same kind. For example, a video at section 1, item 3 gets 0x11 and is bound
     * into a VideoHolder.
     */
    override fun getItemViewType(section: Int, item: Int): Int {
        val m = sections[section].run {
            this.medias[item]
        }
        // 0x11 marks video cells, 0x10 photo cells
        return if (m.isVideo) 0x11 else 0x10
    }

    override fun createSectionHeaderViewHolder(viewGroup: ViewGroup): TableSectionHeaderViewHolder? {
        return HeaderHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_media_list_header, viewGroup, false))
    }

    /**
     * Returning null here, together with the empty bindSectionFooter, means sections get no footer
     * rows.
     */
    override fun createSectionFooterViewHolder(viewGroup: ViewGroup): TableSectionFooterViewHolder? {
        return null
    }

    /**
     * Any view type other than 0x11 falls through to the photo layout.
     */
    override fun createCellViewHolder(viewGroup: ViewGroup, viewType: Int): TableCellViewHolder {
        return if (viewType == 0x11) {
            VideoHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_video_list_group, viewGroup, false))
        } else {
            PhotoHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_photo_list_group, viewGroup, false))
        }
    }

    /**
     * An empty payload list is handed to the base class for a full bind. A non-empty one only
     * refreshes the badges through bindState, so the thumbnail is not loaded again.
     */
    override fun onBindCellViewHolder(holder: TableCellViewHolder, section: Int, item: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindCellViewHolder(holder, section, item, payloads)
            return
        }

        if (holder !is MediaHolder) return
        val m = sections[section].run { this.medias[item] }
        holder.bindState(m)
    }

    /**
     * Full bind: the thumbnail (and the duration for videos) comes first, then the cloud and
     * selection badges, so a recycled cell never keeps the previous entry's badge state.
     */
    override fun bindCellViewHolder(holder: TableCellViewHolder, section: Int, item: Int) {
        if (holder !is MediaHolder) return

        val m = sections[section].run { this.medias[item] }
        holder.bindPhoto(m)
        holder.bindState(m)
    }

    override fun bindSectionHeader(holder: TableSectionHeaderViewHolder, section: Int) {
        if (holder !is HeaderHolder) return

        val m = sections[section]
        holder.bindGroup(m)
    }

    override fun bindSectionFooter(holder: TableSectionFooterViewHolder, section: Int) {

    }

    /**
     * Holds the cell logic shared by photo and video cells. It is an inner class so it can reach
     * the adapter's sections, imageLoader and selection state. The listeners are registered by the
     * subclasses' init blocks, not here.
     */
    private open inner class MediaHolder(
        itemView: View
    ) : TableCellViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        init {
            // Gives the inflated root match-parent width and wrap-content height, so the cell
            // fills the width the grid gives it and its height follows its content.
            itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }

        private val photoView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val selectView: ImageView = itemView.findViewById(R.id.imvSelect)
        val cloudView: ImageView = itemView.findViewById(R.id.imvCloud)

        /**
         * Loads the model returned by getAESModel into the photo view, caches both the source and
         * the transformed image on disk, and cross-fades from the placeholder.
         */
        open fun bindPhoto(m: SMedia) {
            GlideApp.with(this.keepContext())
                .load(m.getAESModel(context))
                .placeholder(imageLoader)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoView)
        }

        fun bindState(m: SMedia) {
            // The cloud icon shows only for an entry that is not backed up on a Google build;
            // either condition alone hides it.
            cloudView.isGone = m.isBackup || AppKit.isNotGoogleBuild()
            // Outside selection mode the checkbox is hidden. Inside it, the checkbox shows the
            // filled on or off icon, depending on isSelected.
            if (!isSelectionMode()) {
                selectView.isGone = true
                return
            }
            selectView.isGone = false
            if (isSelected(m)) {
                selectView.setImageResource(R.drawable.icon_select_on_blue)
            } else {
                selectView.setImageResource(R.drawable.icon_select_off_fill)
            }
        }

        override fun onClick(v: View) {
            when(v) {
                // itemView and cloudView share this listener, so the clicked view decides between
                // its cloud action and opening or selecting the item.
                cloudView -> {
                    onSectionCloudClick(getSection(), getItem())
                }
                else -> {
                    onSectionItemSelect(getSection(), getItem())
                }
            }
        }

        /**
         * Returns selectSectionItem's result for this cell, which tells the view whether the long
         * press was consumed.
         */
        override fun onLongClick(v: View?): Boolean {
            return selectSectionItem(getSection(), getItem())
        }
    }

    private inner class VideoHolder(
        itemView: View
    ) : MediaHolder(itemView) {
        /**
         * Only the video layout has a duration view.
         */
        private val durationView: TextView = itemView.findViewById(R.id.txvDuration)

        init {
            // Item taps and cloud taps both use this holder as their listener; long presses are
            // wired on the whole item.
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            cloudView.setOnClickListener(this)
        }

        /**
         * Adds the formatted duration on top of the shared thumbnail bind.
         */
        override fun bindPhoto(m: SMedia) {
            super.bindPhoto(m)

            durationView.text = m.formatDuration()
        }
    }

    private inner class PhotoHolder(
        itemView: View
    ) : MediaHolder(itemView) {

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            cloudView.setOnClickListener(this)
        }
    }

    /**
     * Header row for one date group. It gets the same full-width, content-height params as the
     * cells.
     */
    private inner class HeaderHolder(
        itemView: View
    ) : TableSectionHeaderViewHolder(itemView) {
        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }

        private val titleView: TextView = itemView.findViewById(R.id.txvTitle)

        /**
         * Shows the group's formatted date as the section title.
         */
        fun bindGroup(item: MediaDateGroup) {
            titleView.text = item.formatDate()
        }
    }
}

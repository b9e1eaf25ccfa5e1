/*
 * Shows lock profiles as a sectioned table: each LockProfile is a section with a title header and
 * a footer, and each of its LockItems is a cell with an icon, a name and a lock switch. setBuckets
 * installs the live list and snapshots deep copies into cachedBuckets, and filter rebuilds the
 * visible list from that snapshot. Header taps and cell taps go out through listener, and the
 * adapter never flips isLocked on a tap itself. notifyAppChanged finds an item by equality and
 * reloads only that cell with a payload, so the bind refreshes just the switch.
 */
package app.ui.bucket

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.boost.BoostUtils
import app.breakin.BreakinLogDao
import app.lock.applist.AppListManager
import app.lock.applist.LockItem
import app.lock.applist.LockProfile
import app.tableview.TableAdapter
import app.tableview.TableCellViewHolder
import app.tableview.TableSectionFooterViewHolder
import app.tableview.TableSectionHeaderViewHolder
import com.alvato.applock.R
import com.alvato.applock.widget.common.AlertTextView
import com.alvato.applock.widget.common.AppLockSwitch
import com.alvato.support.core.exts.isIndexOut

/**
 * The table carries one extra header (the settings strip) and one extra footer (a divider), apart
 * from the per-section headers and footers.
 */
class AppBucketAdapter(private val context: Context) : TableAdapter() {
    interface AppBucketListener {
        fun onThemeClicked()
        fun onSecdoorClicked()
        fun onBoostClicked()
        fun onBreakInClicked()
        /**
         * Gets the cell's section and item plus its switch, so the receiver can change the
         * LockItem and then call notifyAppChanged.
         */
        fun onLockSwitchToggled(section: Int, item: Int, lockSwitch: AppLockSwitch)
    }

    /**
     * Live list that every bind and count reads; filter clears and refills it in place.
     */
    private var buckets = mutableListOf<LockProfile>()
    /**
     * Snapshot taken in setBuckets, kept apart from buckets so filtering can always start again
     * from the full set.
     */
    private val cachedBuckets by lazy { mutableListOf<LockProfile>() }
    var listener: AppBucketListener? = null

    /**
     * Deep copies keep later edits to buckets, such as isLocked changes, out of the snapshot.
     */
    private fun refreshCache() {
        cachedBuckets.clear()
        cachedBuckets.addAll(buckets.map { it.deepCopy() })
    }

    /**
     * Returns the position of the item equal to app in the current, possibly filtered, buckets, or
     * null if isInvalidIndexPath rejects the result.
     */
    private fun locateApp(app: LockItem): TableAdapter.IndexPath? {
        val path = IndexPath().apply {
            setSection(-1)
            setItem(-1)
        }

        // The scan does not stop at a match, so if equal items sit in several buckets the last one
        // found wins; with no match the -1/-1 start values stay.
        buckets.forEachIndexed { i, bucket ->
            bucket.items.forEachIndexed { j, appInfo ->
                if (appInfo == app) {
                    path.setSection(i)
                    path.setItem(j)
                }
            }
        }

        return if (isInvalidIndexPath(path)) {
            null
        } else {
            path
        }
    }

    /**
     * The header is rebound on each reload, so its dots follow the current boost and break-in
     * state.
     */
    override fun bindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        super.bindHeaderViewHolder(holder)
        if (holder is SettingsHeaderHolder) {
            holder.refreshDots()
        }
    }

    override fun bindCellViewHolder(holder: TableCellViewHolder, section: Int, item: Int) {
        if (holder is AppItemHolder) {
            val app = buckets[section].items[item]
            holder.bindApp(app)
            holder.updateLock(app)
        }
    }

    // 支持增量刷新的情况，需要支持 holder 层提供局部刷新的处理方案
    override fun onBindCellViewHolder(
        holder: TableCellViewHolder,
        section: Int,
        item: Int,
        payloads: List<Any>,
    ) {
        // An empty payload means a full bind, while any payload (notifyAppChanged sends 1) only
        // resets the switch, which avoids reloading the name and icon.
        if (payloads.isEmpty()) {
            bindCellViewHolder(holder, section, item)
        } else {
            if (holder is AppItemHolder) {
                val app = buckets[section].items[item]
                holder.updateLock(app)
            }
        }
    }

    override fun bindSectionHeader(holder: TableSectionHeaderViewHolder, section: Int) {
        if (holder is BucketTitleHolder) {
            val bucket = buckets[section]
            holder.bind(bucket)
        }
    }

    /**
     * Left empty, so the footer shows only its inflated layout.
     */
    override fun bindSectionFooter(holder: TableSectionFooterViewHolder, section: Int) {

    }

    override fun createFooterViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return DividerHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_app_bucket_divider, parent, false)
        )
    }

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return SettingsHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_header, parent, false))
    }

    /**
     * Every section gets a footer and a header, and each header shows the profile title.
     */
    protected override fun hasSectionFooter(section: Int): Boolean {
        return true
    }

    protected override fun hasSectionHeader(section: Int): Boolean {
        return true
    }

    override fun createCellViewHolder(parent: ViewGroup, viewType: Int): TableCellViewHolder {
        // Only view type 2 gets the layout with a subtitle, and any other value falls back to the
        // simple cell.
        return if (viewType == 2) {
            DetailItemHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_app_bucket_cell_details, parent, false)
            )
        } else {
            SimpleItemHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_app_bucket_cell_simple, parent, false)
            )
        }
    }

    override fun createSectionFooterViewHolder(parent: ViewGroup): TableSectionFooterViewHolder {
        return FooterHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_app_bucket_footer, parent, false)
        )
    }

    override fun createSectionHeaderViewHolder(parent: ViewGroup): TableSectionHeaderViewHolder {
        return BucketTitleHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_app_bucket_header, parent, false)
        )
    }

    /**
     * Only buckets whose protectLevel matches are searched, and the first item with that package
     * name is returned; return@s skips to the next bucket, and the inner return leaves the whole
     * function.
     */
    fun findAppByPackage(protectLevel: Int, pkg: String): LockItem? {
        buckets.forEach s@{ b ->
            if (b.protectLevel != protectLevel) return@s
            b.items.forEach { app ->
                if (app.packageName == pkg) return app
            }
        }
        return null
    }

    /**
     * Returns null instead of throwing when section is out of range, so callers can pass stale
     * indices.
     */
    fun getBucket(section: Int): LockProfile? {
        val list = buckets
        return if (list.isIndexOut(section)) null else list[section]
    }

    /**
     * Both indices are checked, so an out-of-range section or item gives null.
     */
    fun getApp(section: Int, item: Int): LockItem? {
        val profile = getBucket(section) ?: return null
        return if (profile.items.isIndexOut(item)) null else profile.items[item]
    }

    fun onShow() {

    }

    fun onHide() {

    }

    /**
     * Looks only in the bucket whose protectLevel is -1, marks the app locked and refreshes just
     * its switch; if no such app is shown, nothing changes.
     */
    fun selectSettingsApp() {
        val app = findAppByPackage(-1, "com.android.settings")
        if (app != null) {
            app.isLocked = true
            notifyAppChanged(app)
        }
    }

    /**
     * Reloads nothing when the item is not in the current buckets, for example when the filter has
     * hidden it.
     */
    fun notifyAppChanged(app: LockItem) {
        val path = locateApp(app) ?: return
        reloadCell(path.getSection(), path.getItem(), payload = 1)
    }

    /**
     * Matching is a case-insensitive substring test on label. Example: keyword "mail" keeps
     * "Gmail" and "MailBox", and a profile with neither is dropped.
     */
    fun filter(keyword: String) {
        val orig = cachedBuckets
        // An empty snapshot means setBuckets has not filled anything yet, so the call does
        // nothing.
        if (orig.isEmpty()) return

        // Restores the list from the snapshot taken in setBuckets, not from the buckets as they
        // were before filtering.
        if (keyword.isEmpty()) {
            this.buckets.clear()
            this.buckets.addAll(cachedBuckets.map { it.deepCopy() })
            reloadData()
        } else {
            this.buckets.clear()
            // The kept items are the snapshot's own LockItem objects, not copies.
            orig.forEach { b1 ->
                val profile = b1.copy()
                b1.items.forEach { item ->
                    if (item.label.contains(keyword, true)) {
                        profile.items.add(item)
                    }
                }

                // Profiles left with no items are dropped, so section indices after filtering can
                // differ from those before it.
                if (profile.items.isNotEmpty()) {
                    this.buckets.add(profile)
                }
            }
            reloadData()
        }
    }

    /**
     * No bounds check here; the table is expected to ask only for sections below getSectionCount.
     */
    override fun getItemCountInSection(section: Int): Int {
        return buckets[section].items.size
    }

    override fun getSectionCount(): Int {
        return buckets.size
    }

    /**
     * The caller's list is kept by reference, so filter's clear and add calls change that list
     * too.
     */
    fun setBuckets(value: MutableList<LockProfile>) {
        this.buckets = value
        reloadData()
        // The cache is filled after reloadData, from the same list just shown.
        refreshCache()
    }

    /**
     * Every cell in a bucket with protectLevel -1 or 0 is type 2 (details cell), and any other
     * level is type 1 (simple cell).
     */
    override fun getItemViewType(section: Int, item: Int): Int {
        val bucket = buckets[section]
        return if (bucket.protectLevel == -1 || bucket.protectLevel == 0) {
            2
        } else {
            1
        }
    }

    private inner class SettingsHeaderHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val themeText: TextView
        private val boostIcon: View
        private val boostText: AlertTextView
        private val secdoorText: TextView
        private val breakInIcon: View
        private val breakInText: AlertTextView

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            themeText = itemView.findViewById(R.id.txvTheme)
            boostIcon = itemView.findViewById(R.id.itvBoost)
            boostText = itemView.findViewById(R.id.txvBoost)
            secdoorText = itemView.findViewById(R.id.txvSecdoor)
            breakInIcon = itemView.findViewById(R.id.itvBreakin)
            breakInText = itemView.findViewById(R.id.txvBreakin)

            themeText.setOnClickListener(this)
            boostIcon.setOnClickListener(this)
            secdoorText.setOnClickListener(this)
            breakInIcon.setOnClickListener(this)
        }

        /**
         * The boost dot shows while BoostUtils.needsBoost is true, and the break-in dot shows
         * while BreakinLogDao.countUnlocked is above zero.
         */
        fun refreshDots() {
            boostText.setActiveDot(BoostUtils.needsBoost(context))
            breakInText.setActiveDot(BreakinLogDao.countUnlocked() > 0)
        }

        override fun onClick(v: View) {
            if (v == themeText) {
                listener?.onThemeClicked()
            } else if (v == boostIcon) {
                listener?.onBoostClicked()
            } else if (v == secdoorText) {
                listener?.onSecdoorClicked()
            } else if (v == breakInIcon) {
                // Clears the dot at once on tap; the next header rebind sets it again from
                // countUnlocked.
                breakInText.setActiveDot(false)
                listener?.onBreakInClicked()
            }
        }
    }

    private inner class DividerHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }

    private inner class FooterHolder(itemView: View): TableSectionFooterViewHolder(itemView) {
        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }

    private inner class BucketTitleHolder(itemView: View): TableSectionHeaderViewHolder(itemView) {
        private val titleView: TextView

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            this.titleView = itemView.findViewById(R.id.txvTitle)
        }

        fun bind(profile: LockProfile) {
            titleView.text = profile.title
        }
    }

    /**
     * Base for both cell kinds: it binds the name, icon and switch and sends taps to listener with
     * the holder's current position.
     */
    private abstract inner class AppItemHolder(itemView: View): TableCellViewHolder(itemView), View.OnClickListener {
        private val iconView: ImageView
        private val nameView: TextView
        private val lockSwitch: AppLockSwitch

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )

            iconView = itemView.findViewById(R.id.imvIcon)
            nameView = itemView.findViewById(R.id.txvName)
            lockSwitch = itemView.findViewById(R.id.lockSwitch)
        }

        open fun bindApp(app: LockItem) {
            nameView.text = app.label
            lockSwitch.setChecked(app.isLocked)
            // The icon is loaded by package name through AppListManager into the recycled
            // ImageView.
            AppListManager.loadAppIcon(app.packageName, iconView)
        }

        /**
         * Used alone for payload rebinds, so it must not touch the name or the icon.
         */
        open fun updateLock(app: LockItem) {
            lockSwitch.setChecked(app.isLocked)
        }

        /**
         * Does not change app.isLocked; the listener decides and then the cell is refreshed
         * through notifyAppChanged.
         */
        override fun onClick(v: View) {
            listener?.onLockSwitchToggled(getSection(), getItem(), lockSwitch)
        }
    }

    /**
     * The whole row is the tap target, not only the switch.
     */
    private inner class SimpleItemHolder(itemView: View): AppItemHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
        }
    }

    private inner class DetailItemHolder(itemView: View): AppItemHolder(itemView) {
        private val descView: TextView

        init {
            descView = itemView.findViewById(R.id.txvDesc)

            itemView.setOnClickListener(this)
        }

        /**
         * Adds the subtitle on top of the shared binding for buckets with protectLevel -1 or 0.
         */
        override fun bindApp(app: LockItem) {
            super.bindApp(app)
            descView.text = app.subtitle
        }
    }
}

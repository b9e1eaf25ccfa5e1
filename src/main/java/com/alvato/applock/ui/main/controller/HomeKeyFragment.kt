/*
 * Shows the home list of lockable apps, grouped into buckets, and lets the user lock or unlock
 * each app with a switch. Items come from a fragment-scoped view model: refreshBuckets starts the
 * refresh spinner and requests a load, and the observed LiveData passes the result to showBuckets,
 * which stops the spinner and fills the adapter. Switch changes are written through AppListManager
 * and announced by a local broadcast tagged 301. The receiver registered in onViewCreated skips
 * that tag but reloads on changes from elsewhere, on break-in alerts and when a boost finishes.
 * The toolbar search item filters the adapter and turns off pull-to-refresh while it is expanded.
 */
package com.alvato.applock.ui.main.controller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.app.SearchManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alvato.applock.R
import com.alvato.applock.ui.boost.controller.SBoostFlowActivity
import com.alvato.applock.ui.breakin.controller.BreakinActivity
import com.alvato.applock.ui.common.controller.PermissionActivity
import com.alvato.applock.ui.main.view.MainPmsGuideView
import com.alvato.applock.ui.scene.controller.SceneListActivity
import com.alvato.applock.ui.secdoor.controller.SecdoorActivity
import com.alvato.applock.ui.theme.controller.ThemeActivity
import com.alvato.applock.widget.common.AppLockSwitch
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.invalidateOptionsMenu
import com.alvato.support.core.exts.isDetach
import com.alvato.support.core.exts.setHintTextColor
import com.alvato.support.core.exts.setSupportActionBar
import com.alvato.support.core.exts.setTextColor
import com.alvato.support.core.exts.setTextSize
import com.alvato.support.core.exts.showToast
import com.alvato.support.core.exts.stopScrollSafe

import app.lock.applist.LockProfile
import app.lock.applist.LockItem
import app.lock.applist.AppListManager
import app.lock.applist.LockJob
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import app.ui.bucket.AppBucketAdapter
import app.move.viewmodel.FileListViewModel
import analytics.AnalyticsLogger

import kotlinx.android.synthetic.main.fragment_home_key.*

class HomeKeyFragment : MainBaseFragment(), MainPmsGuideView.PmsGuideListener, AppBucketAdapter.AppBucketListener, SwipeRefreshLayout.OnRefreshListener {
    // Scoped to this fragment, so the same instance and its LiveData outlive view recreation
    // within the fragment's lifetime.
    private val viewModel: FileListViewModel by lazy {
        ViewModelProvider(this).get(FileListViewModel::class.java)
    }

    // Created on first access, which happens in setupViews, so attachContext must be usable by
    // then.
    private val adapter: AppBucketAdapter by lazy { AppBucketAdapter(attachContext) }
    private var searchMenuItem: MenuItem? = null

    private fun prepareHeader() {
    }

    override fun loadContent() {
        super.loadContent()
        prepareHeader()

        refreshBuckets()
        trackHomeSubpage()
    }

    // The spinner set here is cleared only when the items LiveData emits and showBuckets runs.
    private fun refreshBuckets() {
        refreshLayout.isRefreshing = true
        viewModel.loadItems(attachContext)
    }

    private fun trackHomeSubpage() {
        AnalyticsLogger.instance.logStringEvent(attachContext, "main_subpage_home")
    }

    // All three actions go to one receiver, and onReceiveIntent tells them apart by action string.
    private fun registerLockAppsReceiver() {
        val filter = IntentFilter().apply {
            this.addAction("com.alvato.applock.ACTION_LOCK_APPS_CHANGED")
            this.addAction("com.alvato.applock.ACTION_BREAKIN_ALERT_UPDATED")
            this.addAction("com.alvato.applock.ACTION_BOOST_FINISH")
        }
        LocalBroadcaster.registerReceiver2(lockAppsReceiver, filter)
    }

    override fun setupToolbar() {
        super.setupToolbar()
        setSupportActionBar(toolbar)
    }

    private fun setupViews() {
        refreshLayout.setColorSchemeColors(attachContext.getColorOfAttr(R.attr.colorAccent))
        refreshLayout.setOnRefreshListener(this)

        rlvBucketList.setHasFixedSize(true)
        rlvBucketList.layoutManager = LinearLayoutManager(attachContext)
        rlvBucketList.adapter = adapter
        adapter.listener = this

        guideView.listener = this
        adapter.showHeader(true)

        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // added again with the next view.
        viewModel.items.observe(viewLifecycleOwner, Observer<List<LockProfile>> { showBuckets(it) })
    }

    // Re-enables pull-to-refresh because onSearchExpanded may have disabled it. The adapter gets
    // its own mutable copy of the list.
    private fun showBuckets(buckets: List<LockProfile>) {
        refreshLayout.isEnabled = true
        refreshLayout.isRefreshing = false
        adapter.setBuckets(buckets.toMutableList())
    }

    override fun onResume() {
        super.onResume()

        // Guide visibility must be updated before invalidateOptionsMenu, because
        // onPrepareOptionsMenu reads it to decide whether to show search.
        guideView.updateVisibility()

        invalidateOptionsMenu()
    }

    override fun onRefresh() {
        refreshBuckets()
    }

    // If the row no longer maps to an item, the method returns and the switch is left as it was.
    // Example: an unlocked app gives willLock = true, so it is marked locked, its lock type is
    // stored, and a change tagged 301 is broadcast.
    override fun onLockSwitchToggled(section: Int, row: Int, switch: AppLockSwitch) {
        rlvBucketList.stopScrollSafe()

        val ctx = attachContext
        val item = adapter.getApp(section, row) ?: return
        val willLock = !item.isLocked
        // Unlocking the system Settings app on Lollipop and newer needs confirmation first. The
        // dialog callback then does the actual toggle.
        if (item.isLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && item.packageName == "com.android.settings") {
            DialogHelper.showUnlockSettingsDialog(ctx, item.label, childFragmentManager) {
                toggleItem(item, switch)
            }
            return
        }
        // Trusted packages take the same confirmation path before they are unlocked.
        if (item.isLocked && LockJob.instance.isTrustedPackage(item.packageName)) {
            DialogHelper.showUnlockSettingsDialog(ctx, item.label, childFragmentManager) {
                toggleItem(item, switch)
            }
            return
        }
        item.isLocked = willLock
        switch.setChecked(item.isLocked, true)
        showToast(item.getLabelWithStatus(ctx))
        if (item.isLocked) {
            AppListManager.setPackageLockType(ctx, item.packageName, item.sortOrder)
        } else {
            AppListManager.removePackageLock(ctx, item.packageName, item.sortOrder)
        }
        // Runs after every manual toggle. It does work only while the auto-lock flag is set, and
        // it clears that flag.
        resetPermissionNotice()
        LocalBroadcaster.instance.sendLockAppsChanged(301)
    }

    // Reached only from the confirmation dialogs, which appear only for locked items. Flipping the
    // state therefore always unlocks, which is why the lock is always removed.
    private fun toggleItem(item: LockItem, lockSwitch: AppLockSwitch) {
        val ctx = attachContext
        item.isLocked = !item.isLocked
        lockSwitch.setChecked(item.isLocked, true)
        showToast(item.getLabelWithStatus(ctx))
        AppListManager.removePackageLock(ctx, item.packageName, item.sortOrder)
        LocalBroadcaster.instance.sendLockAppsChanged(301)
    }

    // Locks the system packages once, clears the flag, then checks the settings row and
    // broadcasts. The flag is read only on KitKat and newer.
    private fun resetPermissionNotice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (AppPreferences.getAutoLockSettings()) {
                AppListManager.lockSystemPackages(attachContext)
                AppPreferences.setAutoLockSettings(false)
                adapter.selectSettingsApp()
                LocalBroadcaster.instance.sendLockAppsChanged(301)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // lockAppsReceiver is a property set at construction, so it already exists here even
        // though it is declared further down.
        registerLockAppsReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregistered in onDestroy, not onDestroyView, so the receiver stays active after the
        // view is gone. onReceiveIntent guards this with its isDetach check.
        LocalBroadcaster.unregisterReceiver2(lockAppsReceiver)
    }

    // Pull-to-refresh is disabled while searching so a swipe cannot reload the list under the
    // filter. Any exception is only printed.
    fun onSearchExpanded() {
        if (isDetach()) return
        try {
            refreshMainPage()
            adapter.onShow()

            refreshLayout.isEnabled = false
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // Turns off the adapter's search mode before pull-to-refresh is enabled again and the page is
    // reloaded.
    fun onSearchCollapsed() {
        if (isDetach()) return
        try {
            adapter.onHide()

            refreshLayout.isEnabled = true
            reloadMainPage()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first keeps items added earlier from being duplicated when the menu is
        // inflated.
        menu.clear()
        inflater.inflate(R.menu.menu_home_key, menu)

        setupSearchMenu(menu)
    }

    private fun setupSearchMenu(menu: Menu) {
        val context = attachContext
        searchMenuItem = menu.findItem(R.id.action_search)
        // Both callbacks return true, so the search action always expands and collapses.
        searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                onSearchCollapsed()
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                onSearchExpanded()
                return true
            }
        })
        val searchView = searchMenuItem?.actionView as? androidx.appcompat.widget.SearchView
        searchView?.queryHint = getString(android.R.string.search_go)
        searchView?.setTextColor(context.getColorOfAttr(R.attr.colorOnPrimary))
        searchView?.setHintTextColor(context.getColorOfAttr(R.attr.colorOnSecondary))
        searchView?.setTextSize(14f)
        searchView?.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView itself.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke re-filters the adapter. An empty string is passed on as is.
                filterBuckets(newText)
                return false
            }
        })
        // If there is no activity the searchable info is left unset, and any failure while looking
        // it up is ignored.
        try {
            val componentName = activity?.componentName ?: return
            val searchManager = context.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val searchableInfo = searchManager.getSearchableInfo(componentName)
            searchView?.setSearchableInfo(searchableInfo)
        } catch (e: Throwable) {
        }
    }

    fun filterBuckets(keyword: String) {
        adapter.filter(keyword)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Search is shown only when the guide is GONE. INVISIBLE also hides it.
        menu.findItem(R.id.action_search)?.isVisible = guideView.visibility == View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item, handled or not, is reported as consumed.
        when(item.itemId) {
            R.id.action_scene -> {
                SceneListActivity.start(attachContext)
            }
        }
        return true
    }

    // Passes each broadcast straight to onReceiveIntent so that one method handles them all.
    private val lockAppsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onReceiveIntent(context, intent)
        }
    }

    override fun onReceiveIntent(context: Context, intent: Intent) {
        super.onReceiveIntent(context, intent)

        // Broadcasts that arrive while the fragment is detached are dropped before any view is
        // touched.
        if (isDetach()) return

        when (intent.action) {
            "com.alvato.applock.ACTION_LOCK_APPS_CHANGED" -> {
                // changes posted by this screen carry tag 301 and are already shown
                val tag = intent.getIntExtra("EXTRA_TAG", 0)
                // An intent with no tag defaults to 0, which triggers a reload.
                if (tag == 301) return
                refreshBuckets()
            }
            "com.alvato.applock.ACTION_BREAKIN_ALERT_UPDATED" -> {
                // Break-in updates reload only the adapter's data and do not start a full bucket
                // refresh.
                adapter.reloadData()
                return
            }
            "com.alvato.applock.ACTION_BOOST_FINISH" -> {
                adapter.reloadData()
            }
        }
    }

    override fun onSecdoorClicked() {
        SecdoorActivity.start(attachContext)
        AnalyticsLogger.instance.logStringEvent(attachContext, "main_head_secdoor")
    }

    override fun onBoostClicked() {
        SBoostFlowActivity.start(attachContext)
    }

    override fun onThemeClicked() {
        ThemeActivity.start(attachContext)
        AnalyticsLogger.instance.logStringEvent(attachContext, "main_head_theme")
    }

    override fun onBreakInClicked() {
        BreakinActivity.start(attachContext)
        AnalyticsLogger.instance.logStringEvent(attachContext, "main_head_breakin")
    }

    override fun onPermissionGranted() {
        // The two permission callbacks open the same screen with different request codes.
        PermissionActivity.start(attachContext, 258)
    }

    override fun onPermissionDenied() {
        PermissionActivity.start(attachContext, 257)
    }

    companion object {

        fun create(): HomeKeyFragment {
            val fragment = HomeKeyFragment()
            // Arguments are set to an empty bundle, never null.
            fragment.arguments = Bundle.EMPTY
            return fragment
        }
    }
}

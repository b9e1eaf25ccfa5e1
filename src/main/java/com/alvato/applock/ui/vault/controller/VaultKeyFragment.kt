/*
 * Hosts the vault's three media tabs in a ViewPager2, with a TabLayout header and a floating
 * action menu. setupPager, run from onViewCreated, connects the adapter, the page callback that
 * relabels the floating menu, and the tab mediator that takes titles from onConfigureTab. Taps on
 * the floating menu go to the fragment of the current page, while a long press starts the media
 * restore flow. The fragment listens for cloud sync changes between onAttach and onDetach, and
 * each change refreshes the options menu icon and the tab fragments.
 */
package com.alvato.applock.ui.vault.controller

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.alvato.applock.R
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.applock.ui.main.controller.MainBaseFragment
import com.alvato.applock.ui.main.view.MainToolbar
import com.alvato.applock.ui.vault.view.VaultFloatingMenuView
import com.alvato.support.core.exts.attachContext2
import com.alvato.support.core.exts.invalidateOptionsMenu
import com.alvato.support.core.exts.obtainString
import com.alvato.support.core.exts.setSupportActionBar
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.broadcast.PermissionHelper
import app.cloud.CloudPrefs
import app.cloud.CloudSyncJob
import app.cloud.CloudSyncListener
import app.keep.KeepUtils
import app.ui.base.BaseActivity
import app.vault.media.adapter.MediaTabsAdapter
import analytics.AnalyticsLogger
import app.util.PermissionChecker

class VaultKeyFragment :
    MainBaseFragment(),
    TabLayoutMediator.TabConfigurationStrategy,
    CloudSyncListener,
    VaultFloatingMenuView.Listener
{
    companion object {
        fun newInstance(): VaultKeyFragment {
            return VaultKeyFragment().apply {
                arguments = Bundle.EMPTY
            }
        }
    }

    // onConfigureTab indexes this list by page position, so the title order must match the
    // adapter's page order.
    private val tabTitles: List<String> by lazy {
        mutableListOf(
            obtainString(R.string.storage_photos_videos),
            obtainString(R.string.storage_music_audio),
            obtainString(R.string.storage_files)
        )
    }
    private lateinit var tabMediator: TabLayoutMediator
    private val pagerAdapter: MediaTabsAdapter by lazy { MediaTabsAdapter(this) }
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
        }

        // Fires for every page change, including swipes and tab taps, so the floating menu labels
        // follow the visible tab.
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            updateFloatingMenu(position)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = tabTitles[position]
    }

    private fun onViewReady() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_vault_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupPager()
        onViewReady()
    }

    override fun onFirstVisible() {
        super.onFirstVisible()
        checkStorageAccess()
        trackScreenView()
    }

    override fun onVisible() {
        super.onVisible()
        val toolbar = requireView().findViewById<MainToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    override fun onDetach() {
        super.onDetach()
        CloudSyncJob.get().removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with removeListener in onDetach, so the sync job holds this fragment only while
        // it is attached.
        CloudSyncJob.get().addListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing the menu first removes any items already in it before this fragment's menu is
        // inflated.
        menu.clear()
        inflater.inflate(R.menu.menu_vault_key, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_settings -> {
                VaultSettingActivity.start(attachContext2())
            }
            R.id.action_cloud -> {
                CloudSyncActivity.start(attachContext2())
            }
        }
        // Returns true for every item, including ids that match neither branch.
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val item = menu.findItem(R.id.action_cloud)
        // This runs again whenever invalidateOptionsMenu is called, as the sync callbacks do, so
        // the icon tracks the auto-sync setting.
        if (CloudPrefs.isAutoSync(attachContext2())) {
            item.setIcon(R.drawable.nav_cloud_open)
        } else {
            item.setIcon(R.drawable.nav_cloud_unopen)
        }
    }

    override fun onLongPress(view: VaultFloatingMenuView) {
        showAuthDialog()
    }

    override fun onPrimaryAction(view: VaultFloatingMenuView) {
        val pager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        val position = pager.getCurrentItem()
        // The adapter may have no fragment for the page yet; in that case the tap is ignored.
        val fragment = pagerAdapter.getFragmentAt(position) ?: return

        fragment.onAddMediaRequested()
    }

    override fun onSecondaryAction(view: VaultFloatingMenuView) {
        val pager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        val position = pager.getCurrentItem()
        val fragment = pagerAdapter.getFragmentAt(position) ?: return

        fragment.onCreateAlbumRequested()
    }

    private fun showAuthDialog() {
        // The flow needs a BaseActivity host; with any other host it stops here.
        val activity = (this.getHostActivity() as? BaseActivity) ?: return

        // Without storage permission, only the permission request is made. Its callback is empty,
        // so after a grant the user has to long-press again.
        if (!PermissionChecker.hasStoragePermission(activity)) {
            PermissionHelper.requestStoragePermissionWithResult(activity) {
            }
            return
        }

        // Nothing is shown until AppPreferences reports the restore as complete.
        if (!AppPreferences.getRestoreComplete()) return

        // The notice's callback shows the progress indicator, starts the async restore, and hides
        // the indicator when the restore calls back.
        DialogHelper.showUntrackedMediasNotice(activity, childFragmentManager) {
            this.showProgress(false)
            KeepUtils.restoreKeepDataAsync(activity) {
                this.hideProgress()
            }
        }
    }

    private fun checkStorageAccess() {
        if (KeepUtils.tryShowRestoreDialog(this)) return
    }

    private fun setupPager() {
        val pager: ViewPager2 = requireView().findViewById(R.id.viewPager)
        // A limit of 3 keeps the pages on either side of the current one alive, which covers all
        // three tabs.
        pager.offscreenPageLimit = 3
        pager.adapter = pagerAdapter
        pager.registerOnPageChangeCallback(pageChangeCallback)
        // Each view gets its own mediator, and the previous one is detached first so it releases
        // the old tab layout and pager.
        if (::tabMediator.isInitialized) tabMediator.detach()
        tabMediator = TabLayoutMediator(requireView().findViewById(R.id.tabLayout), pager, this)
        tabMediator.attach()

        val floatingView = requireView().findViewById<VaultFloatingMenuView>(R.id.floatingMenuView)
        // The floating menu sends its primary, secondary and long-press actions back to this
        // fragment.
        floatingView.listener = this
    }

    private fun updateFloatingMenu(position: Int) {
        val floatingView = requireView().findViewById<VaultFloatingMenuView>(R.id.floatingMenuView)

        // Maps page index to label set: for example, position 1 (audio) calls updateLabels(2). Any
        // position outside 0 to 2 leaves the labels unchanged.
        when(position) {
            0 -> floatingView.updateLabels(1)
            1 -> floatingView.updateLabels(2)
            2 -> floatingView.updateLabels(3)
        }
    }

    private fun trackScreenView() {
        AnalyticsLogger.logEvent(attachContext2(), "main_subpage_vault")
    }

    override fun onSyncDisabled() {
        super<CloudSyncListener>.onSyncDisabled()
        invalidateOptionsMenu()
        // Both sync callbacks do the same work: rebuild the menu icon and ask the adapter to
        // refresh its tab fragments.
        pagerAdapter.refreshFragments()
    }

    override fun onSyncEnabled() {
        super<CloudSyncListener>.onSyncEnabled()
        invalidateOptionsMenu()
        pagerAdapter.refreshFragments()
    }


}

/*
 * Lets the user pick media across tabbed pager pages and hands the chosen items back to the
 * caller. onCreate sets up the toolbar and pager, then requests storage permission; once it is
 * granted, refreshList loads the adapter and redraws the count-and-size footer. The scan menu
 * button runs ExcludingCacheCleaner, and its completion callback reloads with refresh set to true.
 * scanButton exists only after onCreateOptionsMenu, so every scan step reaches it through a safe
 * call.
 */
package com.alvato.applock.ui.source.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.widget.common.ScanningMenuButton
import com.alvato.support.core.exts.showToast
import com.alvato.applock.R.id as ViewIds
import app.broadcast.DialogHelper
import app.broadcast.PermissionHelper
import app.media.info.MediaFileHelper
import app.media.info.MediaInfo
import app.music.player.ExcludingCacheCleaner
import analytics.AnalyticsLogger
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.ui.picker.PickerPagerAdapter
import app.ui.picker.viewmodel.PickerViewModel

class FilePickerActivity : BaseActivity(), Marker, TabLayoutMediator.TabConfigurationStrategy {

    companion object {
        fun startForResult(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, FilePickerActivity::class.java), requestCode)
        }

        fun startForResult(ctx: Context, fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(ctx, FilePickerActivity::class.java), requestCode)
        }
    }

    private val viewModel by lazy { ViewModelProvider(this).get(PickerViewModel::class.java) }
    private val pickerAdapter by lazy { PickerPagerAdapter(this) }
    /**
     * findViewById only works after setContentView, so the first access has to follow it;
     * setupViewPager, called from onCreate, is that first access.
     */
    private val tabMediator by lazy {
        TabLayoutMediator(
            findViewById(ViewIds.tabLayout),
            findViewById(ViewIds.viewPager),
            this
        )
    }
    private val scanController by lazy { ExcludingCacheCleaner(this) }
    /**
     * Stays null until the options menu is inflated.
     */
    private var scanButton: ScanningMenuButton? = null

    /**
     * The list travels through the app-wide extra "EXTRA_MEDIAS" and not through a data Intent.
     * RESULT_OK is set only when the user accepts the dialog.
     */
    private fun saveSelectedMedias(medias: List<MediaInfo>) {
        DialogHelper.showImportHideConfirm(this, supportFragmentManager, medias.size) {
            GlobalApp.getInstance().putExtra("EXTRA_MEDIAS", medias)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * With nothing selected, a toast is shown and no dialog opens.
     */
    private fun confirmSelection() {
        val list = pickerAdapter.getAllItems()
        if (list.isEmpty()) {
            showToast(R.string.select_one_limit)
        } else {
            saveSelectedMedias(list)
        }
    }

    private fun onPageChanged(position: Int) {

    }

    /**
     * Stopping a running scan needs confirmation, but starting one happens at once.
     */
    private fun toggleScan() {
        if (scanController.isScanning()) {
            DialogHelper
                .showVaultScanStopConfirm(this, supportFragmentManager) {
                    stopScan()
                }
        } else {
            startScan()
        }
    }

    /**
     * refresh is true after a scan finishes and false after a permission grant. The footer is
     * redrawn right away from the adapter's current items.
     */
    private fun refreshList(refresh: Boolean) {
        pickerAdapter.loadAll(refresh)
        updateFileSize()
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "file_picker_pv")
    }

    /**
     * A file-access failure asks for storage permission again and reloads if it is granted.
     */
    override fun onFileAccessDenied() {
        super.onFileAccessDenied()

        checkStoragePermission()
    }

    private fun checkStoragePermission() {
        PermissionHelper
            .requestStoragePermissionWithResult(this) {
                refreshList(false)
            }
    }

    private fun setupViewPager() {
        // Setting the limit to the page count keeps every page alive rather than recreating it on
        // swipe. ViewPager2 rejects a limit below 1, so an adapter with zero pages would throw
        // here.
        findViewById<ViewPager2>(ViewIds.viewPager).offscreenPageLimit = pickerAdapter.itemCount
        findViewById<ViewPager2>(ViewIds.viewPager).adapter = pickerAdapter
        findViewById<ViewPager2>(ViewIds.viewPager).registerOnPageChangeCallback(pageChangeCallback)
        // TabLayoutMediator.attach throws if it is already attached, so detaching first lets this
        // setup run more than once.
        tabMediator.detach()
        tabMediator.attach()
        findViewById<TextView>(ViewIds.txvConfirm).setOnClickListener {
            confirmSelection()
        }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(ViewIds.toolbar).setContentInsetStartWithNavigation(0)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            this.onBackPressed()
        }
    }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)

        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)

        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            this@FilePickerActivity.onPageChanged(position)
        }
    }

    /**
     * The callback runs when clearing ends: it stops the button animation, hides the hint and
     * reloads with refresh. Meanwhile the scanning state is shown immediately.
     */
    private fun startScan() {
        scanController.clearCache {
            scanButton?.stopScanning()
            findViewById<ConstraintLayout>(ViewIds.ctvScanHint).visibility = View.GONE
            refreshList(true)
        }
        scanButton?.startScanning()
        findViewById<ConstraintLayout>(ViewIds.ctvScanHint).visibility = View.VISIBLE
        AnalyticsLogger.logEvent(this, "file_picker_scan")
    }

    /**
     * Also called from onDestroy, so it must be harmless when no scan is running.
     */
    private fun stopScan() {
        scanController.cancel()
        scanButton?.stopScanning()
        findViewById<ConstraintLayout>(ViewIds.ctvScanHint).visibility = View.GONE
    }

    /**
     * For 3 selected items, the text reads "3 · " followed by their summed byte size as formatted
     * by Formatter.formatFileSize.
     */
    @SuppressLint("SetTextI18n")
    fun updateFileSize() {
        val list = pickerAdapter.getAllItems()
        val size = MediaFileHelper.getTotalSize(list)
        findViewById<TextView>(ViewIds.txvFormatSize).text = "${list.size} · ${Formatter.formatFileSize(this, size)}"
    }

    /**
     * Assumes titles has an entry for every pager position.
     */
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = pickerAdapter.titles[position]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_picker)
        setupToolbar()
        setupViewPager()
        checkStoragePermission()
        trackPageView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_file_picker, menu)

        val item = menu.findItem(R.id.action_scan)
        // The menu's action_scan item must use a ScanningMenuButton as its action view, or this
        // cast throws ClassCastException.
        val view = item.actionView as ScanningMenuButton
        scanButton = view
        scanButton?.setOnClickListener {
            toggleScan()
        }

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any scan still in progress when the activity is destroyed.
        stopScan()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Select-all acts on the visible page only. Returning true consumes every item, including
        // ones this method does not handle.
        if (item.itemId == R.id.action_select) {
            pickerAdapter.toggleSelectAll(findViewById<ViewPager2>(ViewIds.viewPager).currentItem)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Finishing without setResult leaves the default RESULT_CANCELED for the caller.
     */
    override fun onStorageDenied() {
        super.onStorageDenied()
        finish()
    }

    override fun onStorageGranted() {
        super.onStorageGranted()
        refreshList(false)
    }
}

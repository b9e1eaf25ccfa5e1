/*
 * Runs a cleaning dashboard with memory boost, app data, big files, videos and APK categories,
 * each filled by a scan in the shared CleanViewModel. onCreate inflates the layout, wires click
 * handlers and LiveData observers, then refreshes memory and asks for storage permission; the
 * grant triggers reloadAllData, which starts all four storage scans. Scan results come back
 * through the observers into the matching category views. Results from other screens rerun either
 * every scan or only the affected one.
 */
package com.alvato.applock.ui.clean.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.broadcast.PermissionHelper
import app.download.ui.JunkScanner
import app.ui.base.BaseActivity
import app.util.PermissionChecker
import com.alvato.applock.R
import com.alvato.applock.ui.clean.view.CLKindApkListView
import com.alvato.applock.ui.clean.view.CLKindAppDatumsView
import com.alvato.applock.ui.clean.view.CLKindBigFilesView
import com.alvato.applock.ui.clean.view.CLKindBoostView
import com.alvato.applock.ui.clean.view.CLKindVideoListView
import com.alvato.applock.ui.clean.view.StorageGaugeView
import app.clean.dialog.JunkDialogs
import app.clean.list.viewmodel.CleanViewModel

/**
 * Abstract: the category click hooks are empty here, so a concrete subclass supplies what each
 * block does when tapped.
 */
abstract class CleanMainActivity2 : BaseActivity() {

    /**
     * Created on first access; ViewModelProvider keeps one CleanViewModel for this activity, so
     * observers and scan calls all use the same instance, which also survives configuration
     * changes.
     */
    protected val viewModel: CleanViewModel by lazy {
        ViewModelProvider(this).get(CleanViewModel::class.java)
    }

    /**
     * No-op here, yet startCleanFlow calls it when JunkScanner reports stale results, so real work
     * there must come from an override.
     */
    override fun onPermissionGranted() {}
    protected open fun onBoostClicked() {}
    protected open fun onAppDatumsClicked() {}
    protected open fun onBigFilesClicked() {}
    protected open fun onVideoListClicked() {}
    protected open fun onApkListClicked() {}

    /**
     * setContentView must run before any findViewById, and bindListeners registers the observers
     * before startBoost begins scans, so results reach the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clean_main)
        initToolbar()
        bindListeners()
        startBoost()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled or failed results leave every category untouched.
        if (resultCode != Activity.RESULT_OK) return
        // 16 refreshes every category, 17-21 refresh a single one
        when (requestCode) {
            // Resets two views and puts the other two into scanning state, then reloadAllData
            // reruns all four scans and updates the gauge once.
            16 -> {
                findViewById<CLKindAppDatumsView>(R.id.appDatumsView).resetViews()
                findViewById<CLKindBigFilesView>(R.id.bigFilesView).resetViews()
                findViewById<CLKindVideoListView>(R.id.videoListView).showScanning()
                findViewById<CLKindApkListView>(R.id.apkListView).showScanning()
                reloadAllData()
            }
            // Memory only: unlike 17 to 20, this neither rescans storage nor updates the gauge.
            21 -> {
                findViewById<CLKindBoostView>(R.id.boostView).refreshMemory()
            }
            // Each storage case resets its own view, refreshes the gauge, then rescans only that
            // category; its observer fills the view with the new result.
            17 -> {
                findViewById<CLKindAppDatumsView>(R.id.appDatumsView).resetViews()
                findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
                viewModel.scanAppDatums(this)
            }
            18 -> {
                findViewById<CLKindBigFilesView>(R.id.bigFilesView).resetViews()
                findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
                viewModel.scanBigFiles(this)
            }
            19 -> {
                findViewById<CLKindVideoListView>(R.id.videoListView).showScanning()
                findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
                viewModel.scanVideos()
            }
            20 -> {
                findViewById<CLKindApkListView>(R.id.apkListView).showScanning()
                findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
                viewModel.scanApkList(this)
            }
        }
    }

    // ---- Permission ----

    override fun onStorageGranted() {
        // Both this grant hook and the callback passed in startBoost end in reloadAllData.
        super.onStorageGranted()
        reloadAllData()
    }

    // ---- Load All Data ----

    private fun reloadAllData() {
        viewModel.scanAppDatums(this)
        viewModel.scanBigFiles(this)
        viewModel.scanVideos()
        viewModel.scanApkList(this)
        findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
    }

    // ---- Private Helpers ----

    private fun startBoost() {
        // Memory is refreshed before, and regardless of, the storage permission request; storage
        // scans run only from its callback.
        findViewById<CLKindBoostView>(R.id.boostView).refreshMemory()

        PermissionHelper.requestStoragePermission(this) {
            reloadAllData()
        }


    }

    /**
     * Without permission it falls back to startBoost, which refreshes memory and requests
     * permission again; otherwise stale scan data routes to onPermissionGranted and non-stale data
     * opens the junk dialog.
     */
    private fun startCleanFlow() {
        if (!PermissionChecker.checkPermission(this)) {
            this.startBoost()
            return
        }
        if (JunkScanner.isStale) {
            this.onPermissionGranted()
        } else {
            JunkDialogs.show(this.supportFragmentManager)
        }
    }

    private fun bindListeners() {
        findViewById<TextView>(R.id.btnCleanNow).setOnClickListener {
            this.startCleanFlow()
        }

        // Inside apply, this is the view, so the qualified this@CleanMainActivity2 is needed to
        // reach the activity hook.
        findViewById<CLKindBoostView>(R.id.boostView).apply {
            setBlockClickListener { this@CleanMainActivity2.onBoostClicked() }
        }

        findViewById<CLKindAppDatumsView>(R.id.appDatumsView).setBlockClickListener {
            this.onAppDatumsClicked()
        }
        findViewById<CLKindBigFilesView>(R.id.bigFilesView).setBlockClickListener {
            this.onBigFilesClicked()
        }
        findViewById<CLKindVideoListView>(R.id.videoListView).setBlockClickListener {
            this.onVideoListClicked()
        }
        findViewById<CLKindApkListView>(R.id.apkListView).setBlockClickListener {
            this.onApkListClicked()
        }

        // Each observer is tied to this activity's lifecycle and pushes the latest scan result
        // into its category view.
        viewModel.appDatums.observe(this) { list ->
            findViewById<CLKindAppDatumsView>(R.id.appDatumsView).showAppDatums(list)
        }
        viewModel.bigFiles.observe(this) { files ->
            findViewById<CLKindBigFilesView>(R.id.bigFilesView).showBigFiles(files)
        }
        viewModel.videos.observe(this) { videos ->
            findViewById<CLKindVideoListView>(R.id.videoListView).showVideos(videos)
        }
        viewModel.apkList.observe(this) { items ->
            findViewById<CLKindApkListView>(R.id.apkListView).showApkList(items)
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }
}

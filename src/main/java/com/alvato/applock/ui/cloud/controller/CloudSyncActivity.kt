/*
 * Shows and controls cloud sync settings: a sync switch, a Wi-Fi-only switch, a storage quota view
 * and per-type media usage rows, all redrawn from CloudPrefs and MediaDao by refreshUi. The
 * activity registers itself with the shared CloudSyncJob during onCreate and unregisters in
 * onDestroy. Between those two calls, the job's enable, disable, upload-finished and upload-error
 * callbacks and a successful sign-in each redraw the screen. An intent flag can start sync when
 * the screen opens if auto-sync is off.
 */
package com.alvato.applock.ui.cloud.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import analytics.AnalyticsLogger
import app.cloud.CloudPrefs
import app.cloud.CloudSyncJob
import app.cloud.CloudSyncListener
import app.helper.AppKit
import app.ui.base.GAuthBaseActivity
import app.ui.base.Marker
import com.alvato.applock.R
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.cloud.view.GGMediaUsageView
import com.alvato.applock.ui.cloud.view.GGStorageQuotaView
import com.alvato.applock.widget.common.SettingsItemView
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.applock.R.id as ViewIds
import google.signin.GoogleAccount

class CloudSyncActivity : GAuthBaseActivity(), Marker, CloudSyncListener, SwipeRefreshLayout.OnRefreshListener {
    companion object {
        /**
         * Pass true for checkMediaSync to ask the screen to start sync on open; the flag uses the
         * same key that handleIntentExtras reads, and it is ignored there when auto-sync is
         * already on.
         */
        fun start(ctx: Context, checkMediaSync: Boolean = false) {
            val intent = Intent(ctx, CloudSyncActivity::class.java)
            intent.putExtra("EXTRA_VALUE", checkMediaSync)
            ctx.startActivity(intent)
        }
    }

    override fun onRefresh() {
        // Zeroes the stored auto-sync time before resuming the job; the spinner is not tied to job
        // progress and is cleared only by the delayed task below.
        CloudPrefs.setAutoSyncTime(this, 0L)
        CloudSyncJob.instance.onResume()

        // Stop the refresh indicator after a delay
        runDelayed(16, 3000L) {
            findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).isRefreshing = false
        }
    }

    override fun onSyncDisabled() {
        super.onSyncDisabled()
        refreshUi()
    }

    override fun onSyncEnabled() {
        super.onSyncEnabled()
        refreshUi()
    }

    /**
     * Progress and per-media callbacks only forward to the base class, so the screen is not
     * redrawn as individual items upload.
     */
    override fun onProgress(progress: Int) {
        super.onProgress(progress)
    }

    override fun onMediaAdded(media: SMedia) {
        super.onMediaAdded(media)
    }

    override fun onMediaUploaded(media: SMedia) {
        super.onMediaUploaded(media)
    }

    override fun onMediaUploadStarted(media: SMedia) {
        super.onMediaUploadStarted(media)
    }

    override fun onUploadFinished() {
        super.onUploadFinished()
        refreshUi()
    }

    override fun onUploadError(errCode: Int) {
        super.onUploadError(errCode)
        refreshUi()
    }

    override fun onGAuthSuccess(account: GoogleAccount) {
        super.onGAuthSuccess(account)
        AnalyticsLogger.instance.logStringEvent(this, "cloud_sync_auth")
        refreshUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_sync)

        handleIntentExtras()
        setupToolbar()
        setupListeners()
        // Non-Google builds close the screen here. finish() does not end onCreate, so refreshUi and
        // tracking still run.
        finishIfSessionEnded()
        refreshUi()

        trackPageView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addListener in handleIntentExtras so the shared job stops calling back into
        // this destroyed screen.
        CloudSyncJob.instance.removeListener(this)
    }

    private fun refreshUi() {
        findViewById<GGStorageQuotaView>(ViewIds.storageQuotaView).refresh()

        findViewById<SettingsItemView>(ViewIds.itvWifiSync).setSwitchChecked(CloudPrefs.isWifiSyncEnabled(this))
        // Auto-sync decides the whole layout: when it is off, the settings header, Wi-Fi row,
        // details header and four media rows become GONE, the main switch is unchecked with the
        // off description, and swiping cannot trigger onRefresh.
        if (CloudPrefs.isAutoSync(this)) {
            findViewById<TextView>(ViewIds.txvSettings).visibility = View.VISIBLE
            findViewById<SettingsItemView>(ViewIds.itvWifiSync).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.txvDetails).visibility = View.VISIBLE
            findViewById<GGMediaUsageView>(ViewIds.itvPhotos).visibility = View.VISIBLE
            findViewById<GGMediaUsageView>(ViewIds.itvVideos).visibility = View.VISIBLE
            findViewById<GGMediaUsageView>(ViewIds.itvAudios).visibility = View.VISIBLE
            findViewById<GGMediaUsageView>(ViewIds.itvFiles).visibility = View.VISIBLE

            findViewById<SettingsItemView>(ViewIds.itvCloudSync).setSwitchChecked(true)
            findViewById<SettingsItemView>(ViewIds.itvCloudSync).setDesc(getString(R.string.cloud_sync_desc_on))

            findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).isEnabled = true
        } else {
            findViewById<TextView>(ViewIds.txvSettings).visibility = View.GONE
            findViewById<SettingsItemView>(ViewIds.itvWifiSync).visibility = View.GONE
            findViewById<TextView>(ViewIds.txvDetails).visibility = View.GONE
            findViewById<GGMediaUsageView>(ViewIds.itvPhotos).visibility = View.GONE
            findViewById<GGMediaUsageView>(ViewIds.itvVideos).visibility = View.GONE
            findViewById<GGMediaUsageView>(ViewIds.itvAudios).visibility = View.GONE
            findViewById<GGMediaUsageView>(ViewIds.itvFiles).visibility = View.GONE

            findViewById<SettingsItemView>(ViewIds.itvCloudSync).setSwitchChecked(false)
            findViewById<SettingsItemView>(ViewIds.itvCloudSync).setDesc(getString(R.string.cloud_sync_desc_off))

            findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).isEnabled = false
        }

        // Stats are bound even while the rows are hidden, so they are already current when
        // auto-sync turns on.
        findViewById<GGMediaUsageView>(ViewIds.itvPhotos).bindQuota(MediaDao.getImageStats())
        findViewById<GGMediaUsageView>(ViewIds.itvVideos).bindQuota(MediaDao.getVideoStats())
        findViewById<GGMediaUsageView>(ViewIds.itvAudios).bindQuota(MediaDao.getAudioStats())
        findViewById<GGMediaUsageView>(ViewIds.itvFiles).bindQuota(MediaDao.getSupportedTypeStats())
    }

    private fun trackPageView() {
        AnalyticsLogger.instance.logStringEvent(this, "cloud_sync_pv")
    }

    private fun finishIfSessionEnded() {
        // Checks only the build type; no session state is consulted here.
        if (AppKit.isNotGoogleBuild()) {
            finish()
        }
    }

    private fun handleIntentExtras() {
        // Registered before the early return, so callbacks arrive whether or not auto-sync is
        // already on.
        CloudSyncJob.instance.addListener(this)

        if (CloudPrefs.isAutoSync(this)) {
            return
        }
        // Example: start(ctx, true) with auto-sync off starts sync during onCreate, while
        // start(ctx), or any call with auto-sync on, leaves sync untouched.
        if (intent.getBooleanExtra("EXTRA_VALUE", false)) {
            startCloudSync()
        }
    }

    private fun setupListeners() {
        findViewById<SettingsItemView>(ViewIds.itvCloudSync).setOnClickListener {
            toggleSync()
        }
        findViewById<SettingsItemView>(ViewIds.itvWifiSync).setOnClickListener {
            toggleWifiSync()
        }

        // The spinner colour comes from the theme's colorAccent attribute, and this activity is
        // the refresh listener, so a swipe calls onRefresh.
        findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).setColorSchemeColors(getColorOfAttr(R.attr.colorAccent))
        findViewById<SwipeRefreshLayout>(ViewIds.refreshLayout).setOnRefreshListener(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun toggleSync() {
        // Neither branch calls refreshUi directly, so the main switch is redrawn only through a
        // later callback.
        if (CloudPrefs.isAutoSync(this)) {
            CloudSyncJob.instance.onError()
        } else {
            startCloudSync()
        }
    }

    private fun toggleWifiSync() {
        // Sets the switch and the stored flag together without calling refreshUi, so only this row
        // changes; the new value is the opposite of what CloudPrefs held.
        if (CloudPrefs.isWifiSyncEnabled(this)) {
            findViewById<SettingsItemView>(ViewIds.itvWifiSync).setSwitchChecked(false)
            CloudPrefs.setWifiSyncEnabled(this, false)
        } else {
            findViewById<SettingsItemView>(ViewIds.itvWifiSync).setSwitchChecked(true)
            CloudPrefs.setWifiSyncEnabled(this, true)
        }
    }
}

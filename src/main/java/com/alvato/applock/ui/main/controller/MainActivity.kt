/*
 * Hosts the main tabbed screen. On create it sets the layout, wires the bottom navigation and
 * opens the app tab, sets up the fragments, listens for local power-save broadcasts and runs the
 * startup checks. The bottom bar is hidden while a fragment is shown and comes back on refresh.
 * The receiver registered in onCreate is released in onDestroy, along with the navigator's update
 * listening. The companion starts this screen either normally or on a new, cleared task.
 */
package com.alvato.applock.ui.main.controller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.alvato.applock.R
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.support.core.exts.showToast
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import app.cloud.CloudUtils
import app.helper.AppKit
import app.helper.ReviewHelper
import app.ui.base.Marker
import analytics.AnalyticsLogger

class MainActivity : MainTabActivity(), Marker{
    override fun onFragmentShow() {
        super.onFragmentShow()

        findViewById<LinearLayout>(R.id.bottomView).visibility = View.GONE
    }

    override fun onFragmentRefresh() {
        super.onFragmentRefresh()

        findViewById<LinearLayout>(R.id.bottomView).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // The activity only closes through the callback, so the exit dialog decides whether back
        // leaves.
        DialogHelper.showExitDialog(this, supportFragmentManager) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because setupBottomNavigation looks up views in it.
        setContentView(R.layout.activity_main)

        setupBottomNavigation()
        setupFragments()
        registerPowerReceiver()
        checkStartupState()
        trackMainView()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcaster.instance.unregisterReceiver2(powerReceiver)
        navigator.stopUpdateListening()
    }

    override fun onBroadcastReceived(context: Context, intent: Intent) {
        super.onBroadcastReceived(context, intent)
        // Only the power-save action is handled here. The device-admin action also reaches this
        // method but gets only the superclass handling.
        when (intent.action) {
            "com.alvato.applock.ACTION_POWER_SAVE_CHANGED" -> {
                // If the extra is missing, the value is false and no toast is shown.
                val isEnabled = intent.getBooleanExtra("EXTRA_VALUE", false)
                if (isEnabled) {
                    showToast(R.string.power_save_mode_success)
                }
            }
        }
    }

    private fun trackMainView() {
        // Logs the number of undeleted vault items with the main-screen view event.
        AnalyticsLogger.instance.logIntEvent(this, "main_pv", "vcount", MediaDao.countUndeleted())
    }

    private fun checkStartupState() {
        AppKit.refreshCacheIfStale(this)
        VaultMediaHelper.fixOrphanAlbums()

        CloudUtils.requestSilentSync(this)
        CloudUtils.syncIfDue(this)

        // The cache refresh, album fix and cloud sync steps run on every launch. If a required
        // dialog is shown, the update check and the review request are skipped.
        if (DialogHelper.checkAndShowRequiredDialog(this)) {
            return
        }

        if (AppPreferences.isAppUpdateCheckDue()) {
            // The check time is saved before the flow starts, so the next launch waits for the
            // check to be due again.
            AppPreferences.setAppUpdateCheckTime()
            navigator.startUpdateFlow()
        } else {
            // A review is requested only when no update check is due.
            ReviewHelper.requestReview(this)
        }
    }

    private fun registerPowerReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("com.alvato.applock.ACTION_POWER_SAVE_CHANGED")
            // Both actions go to onBroadcastReceived, which responds only to the power-save one.
            addAction("com.alvato.applock.ACTION_DEVICE_ADMIN_CHANGED")
        }
        LocalBroadcaster.instance.registerReceiver2(powerReceiver, intentFilter)
    }

    /**
     * Created with the activity, before onCreate registers it; it passes every broadcast on to
     * onBroadcastReceived.
     */
    private val powerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onBroadcastReceived(context, intent)
    }


    private fun setupBottomNavigation() {
        // This activity itself receives both selection and reselection events.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(this)
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemReselectedListener(this)
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_app
    }

    companion object Launcher {
        fun start(ctx: Context) {
            Intent(ctx, MainActivity::class.java).also {
                ctx.startActivity(it)
            }
        }

        fun startClearTop(ctx: Context){
            Intent(ctx, MainActivity::class.java).also {
                // NEW_TASK with CLEAR_TASK ends the current task, so this screen becomes the only
                // activity in the new one.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                ctx.startActivity(it)
            }
        }

        /** Ends the whole task and opens the main screen anew, so a changed theme applies. */
        fun restart(ctx: Context) = startClearTop(ctx)
    }
}

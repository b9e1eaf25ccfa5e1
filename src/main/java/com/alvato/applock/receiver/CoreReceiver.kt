/*
 * Routes system broadcasts to app-wide handlers. The close-system-dialogs broadcast is split by
 * its reason extra into home-key and recent-apps notices to GlobalApp. Connectivity changes are
 * relayed as a local broadcast only below API 21. Boot or quick-boot completion runs the lock
 * check.
 */
package com.alvato.applock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import com.alvato.applock.app.GlobalApp
import app.broadcast.LocalBroadcaster
import app.helper.AppKit
import app.log.Logger

class CoreReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Logger.AppLogger.log("CoreReceiver", "onReceive action:" + intent.action)
        // A null action becomes empty, so the when matches no branch and the broadcast is ignored.
        val action = intent.action ?: ""
        when (action) {
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                // A missing reason extra, or any reason other than homekey and recentapps, results
                // in no call.
                val reason = intent.getStringExtra("reason") ?: ""
                if (reason == "homekey") {
                    GlobalApp.instance.onWillEnterHome()
                } else if (reason == "recentapps") {
                    GlobalApp.instance.onWillEnterRecentApps()
                }
            }
            ConnectivityManager.CONNECTIVITY_ACTION -> if (Build.VERSION.SDK_INT < 21) {
                LocalBroadcaster.sendNetStateChanged()
            }
            Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON" -> {
                AppKit.checkAndShowLock(context)
            }
        }
    }
}

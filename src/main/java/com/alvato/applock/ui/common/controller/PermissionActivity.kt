/*
 * Sends the user to a system settings screen for one permission and closes once that permission is
 * reported granted. onCreate fires the request that matches the type and then polls every 500 ms
 * through handler message 16. For type 259 the activity waits for a local power-save broadcast
 * instead. Both paths end in finishSelf, which relaunches this activity with EXTRA_VALUE so that
 * onNewIntent can finish it, and onRestart also closes it.
 */
package com.alvato.applock.ui.common.controller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.service.LockService
import com.alvato.support.core.exts.replaceDelayedMessage
import com.alvato.support.core.exts.translucentStatusBar
import app.broadcast.LocalBroadcaster
import app.ui.base.BaseActivity
import app.ui.base.FadeThemed
import app.log.Logger
import app.util.PermissionChecker

class PermissionActivity: BaseActivity(), FadeThemed {
    companion object Launcher {
        /**
         * Any type other than 257, 258 or 259 still opens the activity but opens no settings
         * screen.
         */
        fun start(ctx: Context, type: Int) {
            GlobalApp.instance.enterOfflineMode()

            val intent = Intent(ctx, PermissionActivity::class.java).apply {
                putExtra("EXTRA_TYPE", type)
            }
            ctx.startActivity(intent)
        }
    }

    /**
     * Set from EXTRA_TYPE in onCreate, or 0 if the extra is missing; the poll and
     * registerPowerSaveReceiver both read it.
     */
    private var requestType = 0

    private val powerSaveReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onContextIntent(context, intent)
        }
    }

    private fun checkPermissionGranted() {
        // Only 257 and 258 can be checked here. Type 259 and any other type yield false, so the
        // poll keeps rescheduling itself until the broadcast or onRestart ends the activity.
        val granted = when(requestType) {
            // usage access
            257 -> { PermissionChecker.isUsageAccessGranted(this) }
            // overlay
            258 -> { PermissionChecker.isOverlayGranted(this) }
            else -> { false }
        }

        if (granted) {
            finishSelf()
        } else {
            // poll the permission state again
            uiHandler.replaceDelayedMessage(16, 500L)
        }
    }

    private fun finishSelf() {
        Logger.info("PermissionActivity", "finishSelf")
        // Instead of calling finish, delivers a new intent flagged with EXTRA_VALUE true, and
        // onNewIntent finishes on seeing that flag.
        val intent = Intent(this, PermissionActivity::class.java).apply {
            putExtra("EXTRA_VALUE", true)
        }
        startActivity(intent)
    }

    private fun handleRequestType() {
        requestType = intent.getIntExtra("EXTRA_TYPE", 0)

        // Nothing is scheduled when no LockService instance exists.
        LockService.instance?.scheduleTopCheck("com.android.settings")

        when(requestType) {
            257 -> {
                PermissionChecker.requestUsageAccess(this)
            }
            258 -> {
                PermissionChecker.requestOverlayPermission(this)
            }
            259 -> {
                PermissionChecker.requestPowerSaveAccess(this)
            }
            else -> {}
        }

        // Polling starts for every type, including ones that requested nothing.
        uiHandler.replaceDelayedMessage(16, 500L)
    }

    private fun registerPowerSaveReceiver() {
        // Only the power-save request registers, but onDestroy unregisters for every type.
        if (requestType != 259) {
            return
        }

        LocalBroadcaster.registerReceiver2(powerSaveReceiver, IntentFilter().apply {
            addAction("com.alvato.applock.ACTION_POWER_SAVE_CHANGED")
        })
    }

    override fun onHandleMessage(msg: Message) {
        super.onHandleMessage(msg)

        when(msg.what) {
            16 -> {
                checkPermissionGranted()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        translucentStatusBar()
        // Must run before registerPowerSaveReceiver, which reads the requestType set here.
        handleRequestType()
        registerPowerSaveReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcaster.unregisterReceiver2(powerSaveReceiver)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        Logger.info("PermissionActivity", "onNewIntent")

        if (intent.getBooleanExtra("EXTRA_VALUE", false)){
            finish()
        }
    }

    override fun onRestart() {
        super.onRestart()
        Logger.info("PermissionActivity", "onRestart")
        // Returning to this activity after it was stopped closes it, whether or not the permission
        // was granted.
        finish()
    }

    override fun onContextIntent(context: Context, intent: Intent) {
        super.onContextIntent(context, intent)

        when(intent.action) {
            "com.alvato.applock.ACTION_POWER_SAVE_CHANGED" -> {
                // A broadcast carrying false leaves the activity waiting.
                if (intent.getBooleanExtra("EXTRA_VALUE", false)) {
                    finishSelf()
                }
            }
        }
    }

}

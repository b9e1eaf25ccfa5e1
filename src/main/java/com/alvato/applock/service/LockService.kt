/*
 * Runs as a foreground service that tracks which app is in front and decides when to show the lock
 * screen over it. Foreground changes arrive through onAppChanged, which records the package and
 * then locks it through LockJob, goes to the home state, or unlocks. checkLock and showLockScreen
 * read the fields it sets (lastPackage, foregroundPackage and currentPkg) to launch the lock
 * screen for the right package. A repeating message 2, scheduled with the relock delay, drives
 * handleLockTick; screen-off cancels it and clears the tracked packages, and screen-on restarts
 * it.
 */
package com.alvato.applock.service

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Message
import androidx.core.content.ContextCompat
import com.alvato.applock.app.ActivityChecker
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.ui.common.controller.LockServActivity
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.helper.ForegroundAppHelper
import app.lock.applist.LockJob
import app.log.Logger
import app.util.PermissionChecker
import app.util.ServiceChecker

class LockService : BaseLockService() {
    /**
     * Starts at 0, so the first throttled call always passes the 1.5-second gate.
     */
    private var lastCheckTime = 0L
    /**
     * Set by onAppChanged; checkLock considers its package tests only once more than one second
     * has passed since this time.
     */
    private var lastAppChangeTime = 0L
    /**
     * Package from the latest onAppChanged call, recorded before any of that method's filtering.
     */
    private var currentPkg = ""

    companion object {
        /**
         * Live instance, set in onCreate and cleared in onServiceDestroyed only when app lock is
         * disabled.
         */
        private var service: LockService? = null

        fun getService(): LockService? {
            return service
        }

        val instance: LockService? get() = service

        /** True while the lock service runs, so nothing has to start it. */
        fun isLockActive(ctx: Context): Boolean = isRunning(ctx)

        /**
         * Tells the lock service and LockJob that the set of locked apps changed. Only the Apps screen
         * changes it and shows the change itself, so the broadcast carries that screen's tag 301.
         */
        fun notifyChanged(ctx: Context) {
            LocalBroadcaster.sendLockAppsChanged(301)
        }

        fun isRunning(ctx: Context): Boolean {
            // Looks the service up by its fully qualified class name through ServiceChecker, not
            // by the stored instance.
            return ServiceChecker.isServiceRunning(ctx, LockService::class.java.name)
        }

        fun start(ctx: Context) {
            try {
                if (isRunning(ctx)) {
                    Logger.AppLogger.log("LockService", "start running")
                    return
                }
                // ContextCompat calls startForegroundService on API 26 and above and startService
                // below.
                ContextCompat.startForegroundService(ctx, Intent(ctx, LockService::class.java))
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }

        fun stop(ctx: Context) {
            try {
                ctx.stopService(Intent(ctx, LockService::class.java))
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    // Runs the periodic work at most once every 1.5 seconds
    private fun throttleLockCheck() {
        val currentTime = System.currentTimeMillis()
        // Example: with the last run at 10000 ms, a call at 11400 returns early and one at 11600
        // runs; a gap of exactly 1500 is still skipped.
        if (currentTime - lastCheckTime <= 1500L) {
            return
        }
        // Recorded before the work runs, so the gate counts from the start of this run.
        lastCheckTime = currentTime
        onPeriodicCheck()
        verifyLockState()
    }

    private fun clearPendingWork() {}

    private fun verifyLockState() {
        if (!LockJob.instance.isWifiWhitelisted()) {
        }
    }

    /**
     * Runs the throttled periodic work on every call, then decides whether to show the lock
     * screen. A reset, or ActivityChecker reporting isLockEnabled false, shows it at once.
     * Otherwise it shows only when the last app change is over one second old and one of these
     * holds: LockJob reports currentPkg installed, the Play Store is involved, or the system UI is
     * in front below API 28.
     */
    override fun checkLock(reset: Boolean) {
        super.checkLock(reset)
        throttleLockCheck()
        if (reset) {
            showLockScreen(reset)
        } else if (!ActivityChecker.lazyInstance.isLockEnabled()) {
            showLockScreen(reset)
        } else {
            // Example: with an app change 800 ms ago nothing is shown on this call; at 1200 ms the
            // package tests below apply.
            if (System.currentTimeMillis() - lastAppChangeTime > 1000L) {
                if (LockJob.instance.isInstalledPackage(currentPkg)) {
                    showLockScreen(reset)
                } else if ("com.android.vending" == lastPackage || "com.android.vending" == foregroundPackage) {
                    showLockScreen(reset)
                } else {
                    if (Build.VERSION.SDK_INT < 28 && "com.android.systemui" == foregroundPackage) {
                        showLockScreen(reset)
                    }
                }
            }
        }
    }

    override fun unlock() {
        super.unlock()
        Logger.AppLogger.log("LockService", "******* Unlock *******")
        // LockJob is told to stop; reached from onAppChanged, onGotoHome and any other unlock
        // calls.
        LockJob.instance.onStop()
    }

    override fun lockNow(reset: Boolean) {
        super.lockNow(reset)
        // Checks immediately, then re-arms tick message 2 with the relock delay so the repeating
        // ticks continue.
        checkLock(reset)
        scheduleLock(ActivityChecker.lazyInstance.relockDelay)
    }

    override fun lockDelayed(delayMillis: Long, reset: Boolean) {
        super.lockDelayed(delayMillis, reset)
        // A zero delay runs lockNow synchronously; otherwise it is posted with id 3, the same id
        // onAppChanged passes to handler.removeMessages before acting on a new package.
        if (delayMillis == 0L) {
            lockNow(reset)
        } else {
            postDelayed(3, delayMillis) { lockNow(reset) }
        }
    }

    override fun showLockScreen(reset: Boolean) {
        super.showLockScreen(reset)
        // Starts from lastPackage and blanks it when LockJob reports it installed; a found live
        // foreground app then overrides it.
        var pkg = lastPackage
        if (LockJob.instance.isInstalledPackage(pkg)) {
            pkg = ""
        }
        var foreground = ForegroundAppHelper.getForegroundApp(this, PermissionChecker.hasUsagePermission(this))
        if (foreground.packageName.isNotEmpty()) {
            pkg = foreground.packageName
        }
        if (reset) {
            // Clearing lastPackage on reset means the equality check in onAppChanged no longer
            // skips the next package.
            lastPackage = ""
        }
        // The class name always comes from the live lookup, even when pkg is kept from
        // lastPackage.
        launchLockScreen(pkg, foreground.className)
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // Id 2 is the repeating lock tick, 4 cancels it, 5 and 6 are screen on and off; other ids,
        // such as 3, only reach the base class call above.
        when (msg.what) {
            2 -> handleLockTick()
            4 -> cancelLockMessage()
            5 -> onScreenOn()
            6 -> onScreenOff()
        }
    }

    override fun cancelLockMessage() {
        super.cancelLockMessage()
        // Removing id 2 stops the tick until startLockTimer or scheduleLock sends it again.
        handler.removeMessages(2)
    }

    override fun onAppChanged(pkg: String, clazz: String, overlay: Boolean) {
        super.onAppChanged(pkg, clazz, overlay)
        // Time and package are recorded for every call, even for packages that are filtered out
        // below.
        lastAppChangeTime = System.currentTimeMillis()
        currentPkg = pkg
        // com.huawei.hwid and android change only the two fields above.
        if (pkg != "com.huawei.hwid" && pkg != "android") {
            if (pkg == lastUnlockedPackage) {
                return
            }
            // packageName is this service's own package, so a switch to this app never triggers a
            // lock or unlock.
            if (pkg == packageName) {
                return
            }
            foregroundPackage = pkg
            // Device admin activation screen is handled as its own lock target
            if (Build.VERSION.SDK_INT <= 19 && ActivityChecker.lazyInstance.isSecurityEnabled() && "com.android.settings" == foregroundPackage && "com.android.settings.DeviceAdminAdd" == clazz) {
                // If the device-admin target is already tracked, this returns, so that screen is
                // locked once per visit.
                if ("com.alvato.applock.device_admin" == lastPackage) return
                lastPackage = "com.alvato.applock.device_admin"
                lockPackageNow("com.alvato.applock.device_admin")
                return
            }
            // A package equal to the last tracked one causes no repeated lock or unlock.
            if (foregroundPackage == lastPackage) {
                return
            }
            // Any pending id-3 message is dropped before the new package is classified.
            handler.removeMessages(3)
            clearPendingWork()
            var isOwnApp = LockJob.instance.isOwnPackage(this, foregroundPackage, clazz)
            var isRecentsApp = "com.android.systemui.recent.RecentsActivity".startsWith(clazz)
            // For own-app or recents screens, excluded activities are ignored entirely; otherwise
            // the package is tracked, and own-app screens that are not recents go home.
            if (isOwnApp || isRecentsApp) {
                if (isExcludedActivity(clazz)) {
                    return
                }
                lastPackage = foregroundPackage
                if (isOwnApp && !isRecentsApp) {
                    onGotoHome()
                    return
                }
            }
            // Packages LockJob reports as system packages are locked through lockApp, with the
            // overlay flag passed on.
            if (LockJob.instance.isSystemPackage(foregroundPackage)) {
                lastPackage = foregroundPackage
                lockApp(foregroundPackage, overlay)
                return
            }
            if (isExcludedActivity(clazz)) {
                return
            }
            // Every other non-excluded package is recorded and unlocked.
            lastPackage = foregroundPackage
            unlock()
        }
    }

    override fun onCreate() {
        // The instance is published before super.onCreate, so code run by the base class can
        // already reach it through the companion.
        service = this
        super.onCreate()
        lastUnlockedPackage = AppPreferences.getLastUnlockPkg()
        // The saved last-unlocked package seeds both tracking fields before the tick starts.
        lastPackage = lastUnlockedPackage
        startLockTimer()
    }

    override fun startLockTimer() {
        super.startLockTimer()
        scheduleLock(ActivityChecker.lazyInstance.relockDelay)
    }

    override fun scheduleLock(delayMs: Long) {
        super.scheduleLock(delayMs)
        // Scheduling means sending message 2 after delayMs; startLockTimer uses the relock delay
        // from ActivityChecker.
        sendDelayedMessage(2, delayMs)
    }

    override fun lockApp(pkg: String, overlay: Boolean) {
        super.lockApp(pkg, overlay)
        Logger.AppLogger.log("LockService", "******* Lock:" + pkg + " *******")
        // LockJob does the locking, with this service as context.
        LockJob.instance.onAppSwitched(this, pkg, overlay)
    }

    override fun onGotoHome() {
        super.onGotoHome()
        Logger.AppLogger.log("LockService", "onGotoHome")
        // Offline mode is left only when the short-exit preference is off; lock state is then
        // reset and unlocked.
        if (!AppPreferences.getShortExit()) {
            GlobalApp.instance.exitOfflineMode()
        }
        resetLockState()
        unlock()
    }

    override fun onScreenOff() {
        super.onScreenOff()
        Logger.AppLogger.log("LockService", "onScreenOff")
        // Cancelling the tick and blanking both packages means that after screen-on the first
        // foreground app is treated as new and the timer restarts from onScreenOn.
        cancelLockMessage()
        lastPackage = ""
        foregroundPackage = ""
        resetLockState()
    }

    override fun onScreenOn() {
        super.onScreenOn()
        Logger.AppLogger.log("LockService", "onScreenOn")
        startLockTimer()
    }

    override fun onServiceDestroyed() {
        super.onServiceDestroyed()
        // While app lock is enabled, the instance and state are kept and LockServActivity is
        // started; only when it is disabled are the saved package, the tick and the static
        // instance cleared.
        if (AppPreferences.getEnableApplock()) {
            LockServActivity.start(this)
        } else {
            AppPreferences.setLastUnlockPkg("")
            cancelLockMessage()
            service = null
        }
    }
}

/*
 * Runs an abstract foreground Android service that subclasses turn into the app-lock watcher.
 * onCreate first goes foreground, then registers two receivers: screen and configuration intents
 * through the system, and app-defined actions through LocalBroadcaster. Each receiver passes its
 * intents to handleScreenAction or handlePowerAction, which in turn call overridable hooks or post
 * handler messages. Most hooks here are empty, so the real lock behaviour lives in subclasses.
 * Package state (currentPkg, targetPkg, targetClass) is shared across these paths, and delayed
 * work is keyed by message codes: 1 for rotation, 5 and 6 for screen on and off, and 7 for the top
 * check.
 */
package com.alvato.applock.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import android.os.Message
import android.view.ViewGroup
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.broadcast.NotificationHelper
import app.helper.AppKit
import app.lock.applist.AccessibilityChecker
import app.lock.applist.LockJob
import app.service.handler.BaseService
import app.util.SystemInfoUtils
import com.alvato.applock.R
import com.alvato.applock.app.ActivityChecker
import com.alvato.applock.app.GlobalApp
import com.alvato.support.core.exts.unregisterReceiverSafe
import app.log.AppLogger

abstract class BaseLockService : BaseService() {

    companion object {
        private const val TAG = "BaseLockService"
    }

    /**
     * Package watched by the pending top check. The 30-second task in scheduleTopCheck clears
     * state only if this still equals its package, so any write here (verify succeed, reset,
     * cancelTopCheck) disarms that task.
     */
    private var currentPkg = ""
    protected var targetPkg = ""
    protected var targetClass = ""

    /**
     * 重置包名状态
     */
    open fun reset() {
        // Clears targetPkg but leaves targetClass as it is, and empties the stored last-unlocked
        // package.
        targetPkg = ""
        currentPkg = ""
        AppPreferences.setLastUnlockPkg("")
    }

    /**
     * 创建前台通知
     */
    protected open fun startForegroundNotify() {
        try {
            when {
                // From API 26 the service goes foreground with an ongoing notification. On API 22
                // to 25 it restarts FakeLockService instead, and the ACTION_FAKE_SERVICE_CREATE
                // case in handlePowerAction is where this service then goes foreground. Below API
                // 22 nothing is done, and any throwable is printed and swallowed.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    startForeground(R.id.notify_foreground_id, NotificationHelper.buildOngoingNotification(this))
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 -> {
                    // Stopping first makes the start create FakeLockService afresh even if it is
                    // already running.
                    stopService(Intent(this, FakeLockService::class.java))
                    startService(Intent(this, FakeLockService::class.java))
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * 注册所有的广播接收器
     */
    protected open fun registerReceivers() {
        // Both registrations share one try, so if the system registration throws, powerReceiver is
        // never registered.
        try {
            registerReceiver(screenReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            })
            LocalBroadcaster.registerReceiver2(powerReceiver, IntentFilter().apply {
                addAction("com.alvato.applock.ACTION_POWER_SAVE_CHANGED")
                addAction("com.alvato.applock.ACTION_DEVICE_ADMIN_CHANGED")
                addAction("com.alvato.applock.ACTION_VERIFY_SUCCEED")
                addAction("com.alvato.applock.ACTION_LOCK_APPS_CHANGED")
                addAction("com.alvato.applock.ACTION_FAKE_SERVICE_CREATE")
            })
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * 安排顶层包检查
     * @param pkg 包名
     */
    fun scheduleTopCheck(pkg: String) {
        // Only packages LockJob reports as blocked arm the check. For example,
        // scheduleTopCheck("A") sets currentPkg to "A". If currentPkg is still "A" 30 s later,
        // clearState runs; if a verify broadcast or cancelTopCheck changed it first, nothing
        // happens.
        if (!LockJob.lazyInstance.isBlocked(pkg)) {
            return
        }
        currentPkg = pkg
        // 30 秒后包名未变则清除状态
        postTask(7, 30 * 1000L) {
            if (currentPkg == pkg) {
                clearState()
            }
        }
    }

    protected open fun onDelay(delay: Long) {}

    /**
     * 屏幕旋转
     */
    protected open fun postScreenRotate(landscape: Boolean) {
        // Orientation is handed to ActivityChecker 50 ms later under message code 1, not at once.
        postTask(1, 50L) {
            ActivityChecker.lazyInstance.setLandscape(landscape)
        }
    }

    protected open fun onRotateChanged(portrait: Boolean) {}

    /**
     * 检查是否是 ViewGroup 类
     */
    protected fun isViewGroupClass(clzName: String): Boolean {
        // Any name that cannot be loaded makes Class.forName throw; this is caught and gives
        // false. For example, "android.widget.FrameLayout" gives true.
        try {
            if (ViewGroup::class.java.isAssignableFrom(Class.forName(clzName))) {
                return true
            }
        } catch (ignore: Throwable) {}

        return false
    }

    protected open fun clearState() {
        currentPkg = ""
        targetPkg = ""
        targetClass = ""
    }

    /**
     * Removing code 7 drops the pending top-check task. Unlike clearState, this keeps targetPkg
     * and targetClass.
     */
    protected open fun cancelTopCheck() {
        currentPkg = ""
        AppPreferences.setLastUnlockPkg("")
        handler.removeMessages(7)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLogger.info(TAG, "onConfigurationChanged")
        // Any orientation other than portrait, including undefined, is passed as landscape.
        postScreenRotate(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The service goes foreground before the receivers are registered.
     */
    override fun onCreate() {
        super.onCreate()
        AppLogger.info(TAG, "onCreate")
        startForegroundNotify()
        registerReceivers()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.info(TAG, "onDestroy")
        // Receivers are unregistered before releaseResources, and onServiceDestroyed runs last.
        unregisterReceiverSafe(screenReceiver)
        LocalBroadcaster.unregisterReceiver2(powerReceiver)
        releaseResources()
        onServiceDestroyed()
    }

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
        AppLogger.info(TAG, "onStart")
        // watch runs with now = false. A throw from a subclass is printed and does not end the
        // start.
        try {
            watch()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        AppLogger.info(TAG, "onStartCommand")
        // 1 is START_STICKY: the system recreates the service after killing it and may pass a null
        // intent.
        return 1
    }

    /**
     * 主动调用 GC
     */
    protected fun tryGc() {
        // GC is requested only on API 21+, when LockJob reports nothing locked, the app is not in
        // the foreground, and the screen is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !LockJob.lazyInstance.isLocked() && !GlobalApp.instance.isAppInForeground() && SystemInfoUtils.isScreenOn(this)) {
            Runtime.getRuntime().gc()
        }
    }

    /**
     * Each receiver wraps its handler so a throwing override is printed and does not escape
     * onReceive.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                handleScreenAction(context, intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                handlePowerAction(context, intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    protected open fun onWatchStart() {
    }
    protected open fun watch(now: Boolean = false) {
    }
    protected open fun onWatchStop(now: Boolean) {
    }
    open fun onTick(interval: Long, now: Boolean) {
    }
    protected open fun lock(pkg: String, isWhite: Boolean = false) {
    }
    protected open fun onUnlockHook() {
    }
    protected open fun onPreStart() {
    }
    protected open fun onPostStart() {
    }
    protected open fun releaseResources() {
    }
    protected open fun onPowerSaveChanged() {
    }
    protected open fun onScreenIdle() {
    }
    open fun checkTopPkg(pkg: String, clazz: String, white: Boolean = false) {
    }
    protected open fun handleScreenAction(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_USER_PRESENT -> {
                AppLogger.debug(TAG, "USER_PRESENT")
            }
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
            }
            Intent.ACTION_CONFIGURATION_CHANGED -> {
                // portrait is the negation of AppKit.isNotPortrait, so landscape is passed as true
                // whenever the screen is not portrait.
                val portrait = !AppKit.isNotPortrait(context)
                postScreenRotate(!portrait)
            }
            Intent.ACTION_SCREEN_ON -> {
                AppLogger.debug(TAG, "SCREEN_ON")
                // Each screen event cancels the opposite pending code before posting its own. For
                // example, screen off at 0 s and on at 0.5 s removes code 6 before its 1 s delay,
                // and only code 5 fires, at 0.8 s. Codes 5 and 6 are left to handleMessage
                // overrides.
                handler.removeMessages(6)
                postEmptyDelayed(5, 300L)
            }
            Intent.ACTION_SCREEN_OFF -> {
                AppLogger.debug(TAG, "SCREEN_OFF")
                handler.removeMessages(5)
                postEmptyDelayed(6, 1000L)
            }
        }
    }
    protected open fun handlePowerAction(context: Context, intent: Intent) {
        when (intent.action) {
            "com.alvato.applock.ACTION_POWER_SAVE_CHANGED" -> {
                onPowerSaveChanged()
            }
            "com.alvato.applock.ACTION_LOCK_APPS_CHANGED" -> {
            }
            "com.alvato.applock.ACTION_DEVICE_ADMIN_CHANGED" -> {
            }
            "com.alvato.applock.ACTION_VERIFY_SUCCEED" -> {
                // A missing extra stores an empty package. The package is recorded both as
                // currentPkg and as the persisted last unlock.
                val pkg = intent.getStringExtra("EXTRA_PKG_NAME") ?: ""
                currentPkg = pkg
                AppPreferences.setLastUnlockPkg(pkg)
            }
            "com.alvato.applock.ACTION_FAKE_SERVICE_CREATE" -> {
                try {
                    // Uses buildNotification here, whereas startForegroundNotify on API 26+ uses
                    // buildOngoingNotification. The helper service is stopped once this service is
                    // foreground, and failures are ignored silently.
                    startForeground(R.id.notify_foreground_id, NotificationHelper.buildNotification(this))
                    stopService(Intent(applicationContext, FakeLockService::class.java))
                } catch (e: Throwable){
                }
            }
        }
    }
    /** The package of the last app seen in front; an app is handled once per switch to it. */
    protected var lastPackage = ""

    /** The app now in front, as reported by the last onAppChanged. */
    protected var foregroundPackage = ""

    /** The package last unlocked; reopening it does not lock it again. */
    protected var lastUnlockedPackage = ""

    /**
     * Handler messages are forwarded to handleMessage, which is empty here, so every code is acted
     * on only by an override.
     */
    override fun onHandleMessage(msg: Message) {
        handleMessage(msg)
    }

    protected open fun handleMessage(msg: Message) {
    }

    /**
     * Thin aliases over postTask and postEmptyDelayed that keep the message codes in the caller's
     * hands.
     */
    protected fun postDelayed(what: Int, delayMillis: Long, block: () -> Unit) = postTask(what, delayMillis, block)

    protected fun sendDelayedMessage(what: Int, delayMillis: Long) = postEmptyDelayed(what, delayMillis)

    /** Called with each app that comes to the front: by the lock timer or the accessibility service. */
    open fun onAppChanged(pkg: String, clazz: String, overlay: Boolean) {
    }

    protected open fun checkLock(reset: Boolean) {
    }

    protected open fun unlock() {
    }

    protected open fun lockNow(reset: Boolean) {
    }

    protected open fun lockDelayed(delayMillis: Long, reset: Boolean) {
    }

    protected open fun showLockScreen(reset: Boolean) {
    }

    protected open fun cancelLockMessage() {
    }

    protected open fun startLockTimer() {
    }

    protected open fun scheduleLock(delayMs: Long) {
    }

    protected open fun lockApp(pkg: String, overlay: Boolean) {
    }

    protected open fun onGotoHome() {
    }

    protected open fun onScreenOff() {
    }

    protected open fun onScreenOn() {
    }

    protected open fun onServiceDestroyed() {
    }

    protected open fun onPeriodicCheck() {
    }

    /**
     * One tick of the lock timer (message 2): checks the app in front and schedules the next tick.
     */
    protected fun handleLockTick() {
        // Delegates entirely to lockNow with reset false, which is empty in this class.
        lockNow(false)
    }

    /** Hands the app in front, when one is known, to onAppChanged. */
    protected fun launchLockScreen(pkg: String, clazz: String) {
        // An empty package is skipped, and the overlay flag is always false.
        if (pkg.isEmpty()) return
        onAppChanged(pkg, clazz, false)
    }

    protected fun lockPackageNow(pkg: String) {
        lockApp(pkg, false)
    }

    /**
     * Window classes that are not activities (views, dialogs, the keyboard, system bars) do not
     * count as an app switch.
     */
    protected fun isExcludedActivity(clazz: String): Boolean {
        // An empty class name never counts as excluded. The dialog test uses foregroundPackage, so
        // it relies on that field being current.
        if (clazz.isEmpty()) return false
        return isViewGroupClass(clazz) || AccessibilityChecker.isDialogWindow(foregroundPackage, clazz)
    }

    /** Going home or the screen going off: the last unlock no longer counts. */
    protected fun resetLockState() {
        // Empties lastUnlockedPackage, then reset clears targetPkg, currentPkg and the stored last
        // unlock. lastPackage and foregroundPackage are left as they are.
        lastUnlockedPackage = ""
        reset()
    }
}

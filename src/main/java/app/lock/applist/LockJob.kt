/*
 * Single shared presenter that decides, on each foreground app switch, whether a package is
 * covered by an overlay lock view or by LockActivity, and runs fingerprint authentication beside
 * it. onAppSwitched picks the route. onAppLocked attaches the cached lock view to a
 * LockController. onContextReady then either starts fingerprint listening through onResume or
 * posts message 16, which onHandleMessage turns into FingerprintActivity. onStop tears everything
 * down in a fixed order and broadcasts that the lock disappeared.
 */
package app.lock.applist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Message
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.log.Logger
import app.prompt.LockControllerFactory
import app.util.PermissionChecker
import com.alvato.applock.app.AppConfig
import com.alvato.applock.modules.lock.core.BaseLockView
import com.alvato.applock.ui.lock.controller.FingerprintActivity
import com.alvato.applock.ui.lock.controller.LockActivity
import com.alvato.applock.ui.lock.controller.LockController
import com.alvato.support.core.exts.removeFromSuperview
import com.alvato.support.core.exts.sendREMD
import fingerprint.lock.FingerprintListener
import fingerprint.lock.FingerprintLocker

class LockJob private constructor()  : LockWindowPresenter(), FingerprintListener {
    companion object {
        val instance by lazy {
            LockJob()
        }

        val lazyInstance: LockJob get() = instance
    }

    /**
     * Theme and password changes drop the cached lock view through onReset, so the next
     * obtainLockView builds one with the new settings.
     */
    override fun onReceive2(context: Context, intent: Intent) {
        super.onReceive2(context, intent)
        when (intent.action) {
            "com.alvato.applock.ACTION_THEME_CHANGED",
            "com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED" -> {
                onReset()
            }
            "com.alvato.applock.ACTION_LOCK_APPS_CHANGED" -> {
                refreshSystemPackages()
            }
            "com.alvato.applock.ACTION_ORIENTATION_CHANGED" -> {
                val isLandscape = intent.getBooleanExtra("EXTRA_LANDSCAPE", false)
                controller?.onOrientationChanged(isLandscape)
            }
        }
    }

    private val localReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onReceive2(context, intent)
        }
    }

    fun registerReceivers() {
        val filter = IntentFilter().apply {
            addAction("com.alvato.applock.ACTION_THEME_CHANGED")
            addAction("com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED")
            addAction("com.alvato.applock.ACTION_LOCK_APPS_CHANGED")
            addAction("com.alvato.applock.ACTION_ORIENTATION_CHANGED")
        }

        // Unregistering before registering means repeated calls leave one registration of this
        // receiver rather than several.
        LocalBroadcaster.unregisterReceiver2(localReceiver)
        LocalBroadcaster.registerReceiver2(localReceiver, filter)
        refreshSystemPackages()
        refreshPackages()
    }

    /**
     * lockManager is one view cached across locks, and BaseLockView.empty marks that none exists
     * yet. With isNewer true, the view is removed from its current parent so a newly created
     * controller can attach it.
     */
    fun obtainLockView(context: Context, isNewer: Boolean): BaseLockView {
        if (lockManager == BaseLockView.empty) {
            lockManager = LockControllerFactory.createLockController(context)
            lockManager.listener = this
        }

        if (isNewer) {
            lockManager.removeFromSuperview()
        }

        return lockManager
    }

    override fun onReset() {
        super.onReset()
        lockManager = BaseLockView.empty
    }

    override fun onContextReady(context: Context) {
        super.onContextReady(context)

        if (!AppConfig.instance.isLockEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Below P with the lock disabled, message 16 is handed to sendREMD with 50 instead of
            // listening here; onAppSwitched removes it if another switch comes first.
            handler.sendREMD(16, 50)
        } else {
            onResume(context)
        }
    }

    override fun onAppSwitched(context: Context, pkg: String, isSettings: Boolean) {
        super.onAppSwitched(context, pkg, isSettings)
        // A pending message 16 is cancelled before the route is chosen, and the checks below run
        // in order with the first match winning. For example, on SDK 28 with permission granted,
        // fingerprint auth off and a settings package, the P branch opens LockActivity; the same
        // package below O falls through to onLockRequired.
        handler.removeMessages(16)
        if (!PermissionChecker.isGranted(context)) {
            onAppOpened(context, pkg)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (AppListManager.isMotorolaOrOnePlus() && AppPreferences.getFingerprintAuthEnabled())) {
            onAppOpened(context, pkg)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppPreferences.getFingerprintAuthEnabled()) {
            onAppOpened(context, pkg)
            return
        }

        // Settings and trusted packages take a route that depends on SDK level and the
        // AppListManager device check; the O branch locks with the trusted flag set.
        if (AppListManager.isSettingsPackage(pkg) || isTrustedPackage(pkg)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppListManager.isVivoDevice()) {
                onPause()
                onLockRequired(context, pkg)
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                onAppOpened(context, pkg)
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                onPause()
                onAppLocked(context, pkg, true)
                return
            }
        }
        onLockRequired(context, pkg)
    }

    override fun onAppLocked(ctx: Context, pkg: String, isTrustedApp: Boolean) {
        super.onAppLocked(ctx, pkg, isTrustedApp)
        // onStart finishes any open lock activity so it does not stay beside the overlay.
        onStart()
        // Without a controller, the view is detached, bound and handed to a new LockController;
        // with one, the already attached view is only rebound to the new package.
        if (controller == null) {
            val lockView = obtainLockView(ctx, true)
            lockView.bindPackage(pkg)
            lockView.setDrawOverlays(true)
            controller = LockController(ctx)
            controller?.attach(lockView, isTrustedApp)
            onContextReady(ctx)
        } else {
            val lockView = obtainLockView(ctx, false)
            lockView.bindPackage(pkg)
            onContextReady(ctx)
        }
    }

    override fun onAppOpened(context: Context, pkg: String) {
        super.onAppOpened(context, pkg)
        onPause()
        LockActivity.start(context, pkg)
    }

    override fun onResume(ctx: Context) {
        super.onResume(ctx)

        // A new FingerprintLocker is created on each resume with this as its listener; onDismiss
        // cancels and clears it.
        if (!AppPreferences.getFingerprintAuthEnabled()) return
        overlay = FingerprintLocker(ctx)
        overlay?.listener = this
        overlay?.authenticate()
    }

    override fun onDismiss() {
        super.onDismiss()

        if (!AppPreferences.getFingerprintAuthEnabled()) return
        overlay?.cancel()
        overlay = null
    }

    override fun onStart() {
        super.onStart()
        getActivity()?.finish()
    }

    override fun onDotSelected(lockView: BaseLockView) {
        super.onDotSelected(lockView)
        onStop()
    }

    override fun onStop() {
        // Teardown order: release the controller, finish the activity, cancel fingerprint
        // listening, then broadcast.
        super.onStop()
        onPause()
        onStart()
        onDismiss()
        LocalBroadcaster.sendLockDidDisappear()
    }

    override fun onPause() {
        super.onPause()
        controller?.release()
        controller = null
    }

    override fun refreshPackages() {
        super.refreshPackages()
    }

    override fun refreshSystemPackages() {
        super.refreshSystemPackages()
    }

    override fun onAuthenticationStarted() {
        super.onAuthenticationStarted()
    }

    override fun onAuthenticationSucceeded() {
        super.onAuthenticationSucceeded()
        // State 1 is set at once, and completeUnlock runs afterwards through postDelayed with 17
        // and 100.
        lockManager.setFingerprintState(1)
        postDelayed(17, 100) {
            lockManager.completeUnlock()
        }
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        lockManager.setFingerprintState(2)
    }

    override fun onCancelled() {
        super.onCancelled()
        Logger.log("LockJob", "onAuthenticationCanceled")
        // Below R, a cancelled authentication restarts through onContextReady with the application
        // context; on R and later it stays cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return
        onContextReady(globalApp)
    }

    override fun onError(msg: CharSequence?) {
        super.onError(msg)
        lockManager.setFingerprintState(2)
        lockManager.showMessage(msg)
    }

    override fun onHandleMessage(msg: Message) {
        super.onHandleMessage(msg)

        when (msg.what) {
            16 -> {
                // FingerprintActivity starts only if fingerprint auth is still enabled when the
                // message is handled.
                if (!AppPreferences.getFingerprintAuthEnabled()) return
                FingerprintActivity.start(globalApp)
            }
        }
    }
}

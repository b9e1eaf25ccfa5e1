/*
 * Hosts a lock screen for one package. bindPackage stores the package and shows its icon.
 * Subclasses judge the input and call onUnlockSuccess or onUnlockFailure, and this class then
 * tells its listener, broadcasts success and fades itself out. Attaching to a window adds the
 * lazily built overlay, clears the photo flag, registers for orientation broadcasts and applies
 * the current orientation, and detaching undoes these. Failure counts and the freeze period are
 * kept in LockColorCycle, not in the view.
 */
package com.alvato.applock.modules.lock.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.view.animation.DecelerateInterpolator
import androidx.core.view.ViewCompat
import app.breakin.BreakinLogDao
import app.breakin.BreakinRecord
import app.breakin.BreakinStorage
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.camera.capture.CameraImpl
import app.camera.capture.CameraImplFactory
import app.qualeza.ThemeResources
import app.log.Logger
import app.prompt.LockColorCycle
import app.util.SystemInfoUtils
import com.alvato.applock.R
import com.alvato.applock.app.ActivityChecker
import com.alvato.applock.app.GlobalApp
import com.alvato.support.core.exts.removeFromSuperview
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseLockView(context: Context) : ThemedView(context), PatternSubmitCallback {
    /**
     * Stops a second capture from starting while one is pending. It is set in takeBreakinPhoto and
     * cleared only on attach, detach and onAppBackground, so at most one photo is taken between
     * those resets.
     */
    private val takingPicFlagLazy = lazy { AtomicBoolean(false) }
    private val takingPicFlag: AtomicBoolean
        get() = takingPicFlagLazy.value

    /**
     * Empty until bindPackage runs; isSamePackage compares it with the app's own package.
     */
    protected var lockPkg = ""

    /**
     * Built by the subclass's createOverView on first use, which is the first attach, orientation
     * change or overlay setter, so subclass state it needs must be ready by then.
     */
    private val overViewLazy = lazy { createOverView() }
    protected val overView: LockOverView
        get() = overViewLazy.value

    private val boardColorLazy = lazy { LockColorCycle.getColor(context) }

    var listener: PatternBoardListener? = null

    private val orientationReceiver = InternalReceiver(this)

    init {
        applyInitialTheme(context)
    }

    private fun applyInitialTheme(context: Context) {
        setBackgroundColor(ThemeResources.getPrimaryColor(context))
    }

    protected abstract fun createOverView(): LockOverView

    protected open fun setAppIcon(icon: Drawable?) {
    }

    /**
     * Uses the same action string that onReceiveIntent matches; registered on every attach and
     * unregistered on detach.
     */
    protected open fun registerOrientationReceiver() {
        val intent = IntentFilter()
        intent.addAction("com.alvato.applock.ACTION_ORIENTATION_CHANGED")
        LocalBroadcaster.registerReceiver2(orientationReceiver, intent)
    }

    /**
     * The listener hears onPatternCompleted at once and onDotSelected only when the 250 ms fade to
     * alpha 0 ends. Cancelling first drops any fade still running; onAttachedToWindow restores
     * alpha to 1 so the view can be shown again.
     */
    protected open fun dismissWithAnimation() {
        listener?.onPatternCompleted(this)

        ViewCompat.animate(this).cancel()
        ViewCompat.animate(this)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                listener?.onDotSelected(this)
            }
            .setDuration(250)
            .alpha(0.0f)
            .start()

    }

    /**
     * Returns early when break-in capture is off or a capture is already flagged. The record, the
     * alert time and the update broadcast are all done inside the camera's pending action, so they
     * happen only when the camera runs it.
     */
    protected open fun takeBreakinPhoto() {
        val context: Context = getContext()
        if (!BreakinStorage.isEnabled(context)) {
            Logger.info("BaseLockView", "Breakin Alert Off")
            return
        }

        if (takingPicFlag.get()) return

        takingPicFlag.set(true)

        BreakinStorage.ensureDir(context)
        val log: BreakinRecord = BreakinRecord.newRecord(lockPkg)
        val impl: CameraImpl = CameraImplFactory.createCameraImpl(context)
        impl.setPendingAction {
            Logger.debug("BaseLockView", "Breakin Take Picture Succeed")
            BreakinLogDao.save(log)
            AppPreferences.setBreakinAlertTime()
            LocalBroadcaster.sendBreakinAlertUpdated()
        }
        impl.startRecording(log.getPhotoPath(context))
    }

    open fun onLockShown() {

    }

    open fun onLockHidden() {

    }

    /**
     * bumpCount returns the updated count, e.g. the third bump since the last reset returns 3,
     * which sends onPatternCleared instead of onPatternError; a photo is attempted either way.
     */
    protected open fun onUnlockFailure() {
        Logger.debug("BaseLockView", "unlockFailure")
        val count = LockColorCycle.bumpCount()
        if (count >= 3) {
            listener?.onPatternCleared(this)
            takeBreakinPhoto()
        } else {
            listener?.onPatternError(this)
            takeBreakinPhoto()
        }
    }

    protected open fun onUnlockSuccess() {
        Logger.debug("BaseLockView", "unlockSuccess")
        // While the freeze after repeated errors lasts, even the right input does not unlock.
        val waitSeconds = LockColorCycle.getFreezeSecondsLeft()
        if (waitSeconds > 0) {
            showMessage(context.getString(R.string.lock_frozen_wait, waitSeconds))
            onLockHidden()
            return
        }
        // Runs only after the freeze check, so a frozen attempt leaves the failure count as it
        // was.
        LockColorCycle.reset()
        listener?.onPatternStarted(this)
        // When locking this app itself, no verify broadcast is sent and the view does not fade.
        if (isSamePackage()) return
        LocalBroadcaster.sendVerifySucceed(lockPkg)
        dismissWithAnimation()
    }

    open fun completeUnlock() {
        onUnlockSuccess()
    }
    /**
     * Reached through the overlay, whose listener is set to this view in addOverView.
     */
    override fun onSubmit(view: LockOverView) {
        listener?.onDotRemoved(this)
    }

    /**
     * Acts only on the orientation action, and not when locking this app itself; a missing
     * EXTRA_LANDSCAPE counts as portrait.
     */
    override fun onReceiveIntent(context: Context, intent: Intent) {
        super.onReceiveIntent(context, intent)
        when (intent.action) {
            "com.alvato.applock.ACTION_ORIENTATION_CHANGED" -> {
                if (isSamePackage()) return
                val isLandscape: Boolean = intent.getBooleanExtra("EXTRA_LANDSCAPE", false)
                onOrientationChanged(isLandscape)
            }
            else -> Unit
        }
    }

    open fun onOrientationChanged(isLand: Boolean) {
        overView.animateOrientation(isLand)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Logger.info("BaseLockView", "onAttachedToWindow")
        alpha = 1f
        addOverView()
        takingPicFlag.set(false)
        registerOrientationReceiver()
        // The first orientation is read from ActivityChecker instead of waiting for a broadcast.
        onOrientationChanged(ActivityChecker.getLazyInstance().isLandscape)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Logger.info("BaseLockView", "onDetachedFromWindow")
        removeOverView()
        takingPicFlag.set(false)
        LocalBroadcaster.unregisterReceiver2(orientationReceiver)
    }

    open fun showMessage(message: CharSequence?) {
    }

    open fun bindPackage(pkg: String) {
        lockPkg = pkg
        setAppIcon(SystemInfoUtils.getAppIcon(context, lockPkg))
    }

    protected fun getBoardColor(): Int {
        return boardColorLazy.value
    }

    protected open fun isSamePackage(): Boolean {
        return context.packageName == lockPkg
    }

    open fun setDrawOverlays(isOverlays: Boolean) {
        overView.setOverlays(isOverlays)
    }

    open fun setFingerprintState(state: Int) {
        overView.setFingerprintState(state)
    }

    open fun onAppBackground() {
        Logger.info("BaseLockView", "onAppEnterBackground")
        takingPicFlag.set(false)
    }

    /**
     * The overlay is reused across attaches and a view can have only one parent, so it is detached
     * first; -1 is MATCH_PARENT for both width and height.
     */
    protected open fun addOverView() {
        overView.listener = this
        overView.removeFromSuperview()
        addView(overView, -1, -1)
    }

    protected open fun removeOverView() {
        runCatching {
            removeView(overView)
        }
    }

    protected fun getTakingPic(): AtomicBoolean {
        return takingPicFlag
    }

    /**
     * settings, empty and create all return this one instance, built from the application context
     * when the companion is first used.
     */
    companion object {
        private val sharedSettings = DefaultNumberLockView(GlobalApp.getContext())

        val settings: DefaultNumberLockView
            get() = sharedSettings

        /** The placeholder that stands for "no lock view made yet". */
        val empty: BaseLockView get() = settings

        fun create(): BaseLockView = settings
    }

    /** Hands the orientation broadcasts registered above to the view. */
    private class InternalReceiver(private val view: BaseLockView) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            view.onReceiveIntent(context, intent)
        }
    }
}

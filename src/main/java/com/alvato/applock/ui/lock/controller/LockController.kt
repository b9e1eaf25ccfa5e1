/*
 * Tracks one lock view in a window added through WindowManager. attach builds full-screen overlay
 * parameters, wires the back key, and keeps the view only when adding succeeds. release removes
 * and forgets the view, so onOrientationChanged reaches a view only between the two calls.
 */
package com.alvato.applock.ui.lock.controller

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import app.util.IntentUtils
import com.alvato.applock.modules.lock.core.BaseLockView
import com.alvato.support.core.exts.addViewSafe

/**
 * Puts a lock view over the locked app as a window of its own (drawing over other apps), and takes
 * it away again.
 */
class LockController(private val context: Context) {

    private val windowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    private var lockView: BaseLockView? = null

    /**
     * Shows lockView over the whole screen. isTrustedApp tells that the locked app is Settings or
     * a security manager; its lock is shown the same way. Back goes to the home screen, never to
     * the locked app.
     */
    fun attach(view: BaseLockView, isTrustedApp: Boolean) {
        // TYPE_APPLICATION_OVERLAY is required from API 26 for windows drawn over other apps;
        // older versions use the deprecated TYPE_PHONE.
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // No FLAG_NOT_FOCUSABLE is set, so the window takes key focus. Together with
        // focusable-in-touch-mode and requestFocus after adding, this lets the back key reach the
        // listener below.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT
        )
        view.isFocusableInTouchMode = true
        view.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Both the down and the up of back are consumed, but home opens only on up, so one
                // press goes home once.
                if (event.action == KeyEvent.ACTION_UP) IntentUtils.goHome(context)
                true
            } else {
                false
            }
        }
        // When adding fails the view is not kept, so a later release does nothing.
        if (windowManager.addViewSafe(view, params)) {
            lockView = view
            view.requestFocus()
        }
    }

    fun onOrientationChanged(isLandscape: Boolean) {
        lockView?.onOrientationChanged(isLandscape)
    }

    /** Removes the lock window; the view can be attached again later. */
    fun release() {
        val view = lockView ?: return
        // Cleared before removal so that a second release returns early, even if removal throws.
        lockView = null
        view.setOnKeyListener(null)
        try {
            windowManager.removeViewImmediate(view)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

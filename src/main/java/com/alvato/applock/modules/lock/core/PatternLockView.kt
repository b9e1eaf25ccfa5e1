/*
 * Provides a pattern-based lock screen. It inflates its own layout and makes itself the board's
 * listener. It sets tactile feedback from the vibration setting and stealth mode from the inverse
 * of the visible-pattern setting. Each finished pattern is checked with PatternHasher and sent to
 * BaseLockView's success or failure path. Orientation changes swap the cover image and run this
 * layout's own transition as well as the overlay's, and messages appear as a short Snackbar.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.google.android.material.snackbar.Snackbar
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import app.broadcast.AppPreferences
import app.qualeza.CoverManager

abstract class PatternLockView(context: Context) : BaseLockView(context), PatternView.PatternListener {

    /**
     * Holds each id's view after its first lookup, for every findViewCached call in this class.
     */
    private val viewCache: MutableMap<Int, View> = HashMap()

    init {
        applyInitialTheme(context)
    }

    /**
     * Runs from init, so the board already reports to this view before any touch can reach it.
     */
    private fun applyInitialTheme(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.view_pattern_lock, this, true)
        (findViewCached(R.id.patternBoardView) as PatternBoardView).listener = this
        (findViewCached(R.id.patternBoardView) as PatternBoardView).setTactileFeedback(AppPreferences.getVibratePatternLock())
        (findViewCached(R.id.patternBoardView) as PatternBoardView).setStealthMode(!AppPreferences.getEnableVisiblePattern())
    }

    override fun showMessage(message: CharSequence?) {
        super.showMessage(message)
        // A null message shows nothing, and Snackbar failures are printed instead of thrown.
        if (message == null) return
        runCatching {
            Snackbar.make(this, message, Snackbar.LENGTH_SHORT).apply {
                setBackgroundTint(this@PatternLockView.context.getColorCompat(R.color.bgSnackbar))
                // The Snackbar is placed above the anchor view instead of at the bottom edge.
                anchorView = findViewCached(R.id.anchorView)
                show()
            }
        }.onFailure {
            it.printStackTrace()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (findViewCached(R.id.patternBoardView) as PatternBoardView).setTintColor(getBoardColor())
        // The lock service keeps this view between locks, so the settings are read on each showing.
        (findViewCached(R.id.patternBoardView) as PatternBoardView).setTactileFeedback(AppPreferences.getVibratePatternLock())
        (findViewCached(R.id.patternBoardView) as PatternBoardView).setStealthMode(!AppPreferences.getEnableVisiblePattern())
    }

    override fun onOrientationChanged(isLand: Boolean) {
        super.onOrientationChanged(isLand)
        val pic = findViewCached(R.id.imvBackground) as ImageView
        CoverManager.showCover(pic, isLand)
        if (isLand) {
            (findViewCached(R.id.patternLockLayout) as MotionLayout).transitionToEnd()
        } else {
            (findViewCached(R.id.patternLockLayout) as MotionLayout).transitionToStart()
        }
    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)
        (findViewCached(R.id.imvAppIcon) as ImageView).setImageDrawable(icon)
    }

    override fun onPatternCancelled() {
    }

    override fun onPatternDetected() {
    }

    override fun onPatternChanged(pattern: List<PatternCell>) {
    }

    /**
     * A match posts a clear and unlocks. A miss sets displayMode 1 so the wrong pattern shows in
     * the error colour until the posted clear runs, then counts as a failure.
     */
    override fun onPatternUpdated(pattern: List<PatternCell>) {
        if (PatternHasher.matches(context, pattern)) {
            (findViewCached(R.id.patternBoardView) as PatternBoardView).postClearPattern()
            onUnlockSuccess()
        } else {
            (findViewCached(R.id.patternBoardView) as PatternBoardView).displayMode = 1
            (findViewCached(R.id.patternBoardView) as PatternBoardView).postClearPattern()
            onUnlockFailure()
        }
    }

    fun findViewCached(id: Int): View {
        return viewCache.getOrPut(id) {
            findViewById(id)
        }
    }
}

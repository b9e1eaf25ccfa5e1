/*
 * Number-code lock screen that inflates the number layout, listens to its NumberWidgetView and
 * checks input against the stored code once six characters are in. Board options for random layout
 * and vibration are read from AppPreferences both at setup and in onLockHidden, which also clears
 * the input. Attaching to a window runs onLockHidden and then applies the board tint. A wrong code
 * reports failure, queues the widget clear and shows a snackbar anchored above the board.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.motion.widget.MotionLayout
import app.broadcast.AppPreferences
import app.qualeza.CoverManager
import com.google.android.material.snackbar.Snackbar
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat

abstract class NumberLockView(context: Context)
    : BaseLockView(context), NumberWidgetView.NumberWidgetListener {

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        LayoutInflater.from(context)
            .inflate(R.layout.view_number_lock, this, true)

        val widgetView = findViewById<NumberWidgetView>(R.id.vgNumberWidget)
        widgetView.listener = this
        // The done button is hidden because the code is checked on input, and onDoneClick does
        // nothing.
        widgetView.setDoneButtonVisible(false)
        widgetView.setRandomBoard(AppPreferences.getNumberRandomBoard())
        widgetView.setTactileFeedback(AppPreferences.getVibratePatternLock())
    }

    override fun onDoneClick() {

    }

    /**
     * Nothing is checked until six characters are entered: "12345" returns early, while "123456"
     * is compared with the stored code.
     */
    override fun onInputChanged(text: String) {
        if (text.length < 6) {
            return
        }

        if (AppPreferences.getNumberLockPassword() == text) {
            onUnlockSuccess()
        }
        else {
            // A mismatch reports failure first, then queues the widget clear and shows the
            // wrong-password text.
            onUnlockFailure()
            val message = context.getString(R.string.dialog_lock_album_pass_prompt_wrong_password)
            findViewById<NumberWidgetView>(R.id.vgNumberWidget).scheduleClear()
            showMessage(message)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Resets the board on every attach, so preference changes made while detached take effect.
        onLockHidden()

        findViewById<NumberWidgetView>(R.id.vgNumberWidget).setTintColor(getBoardColor())
    }

    override fun onOrientationChanged(isLand: Boolean) {
        super.onOrientationChanged(isLand)

        CoverManager.showCover(findViewById<ImageView>(R.id.imvBackground), isLand)

        // Landscape moves the motion layout to its end state and portrait moves it to its start
        // state.
        if (isLand) {
            findViewById<MotionLayout>(R.id.vgMotionRoot).transitionToEnd()
        } else {
            findViewById<MotionLayout>(R.id.vgMotionRoot).transitionToStart()
        }
    }

    override fun showMessage(text: CharSequence?) {
        super.showMessage(text)

        // super still receives a null text; only the snackbar is skipped.
        text ?: return

        // Snackbar failures are printed and not rethrown, so a message error does not interrupt
        // the lock flow.
        try {
            val snackbar = Snackbar.make(this, text, Snackbar.LENGTH_SHORT)
            snackbar.setBackgroundTint(context.getColorCompat(R.color.bgSnackbar))
            snackbar.anchorView = findViewById(R.id.snackbarAnchor)
            snackbar.show()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    override fun setAppIcon(icon: Drawable?) {
        super.setAppIcon(icon)

        findViewById<ImageView>(R.id.ivAppIcon).setImageDrawable(icon)
    }

    override fun onLockHidden() {
        super.onLockHidden()

        // Re-reads the board preferences before clearing, so the next attempt uses current
        // settings.
        val width = findViewById<NumberWidgetView>(R.id.vgNumberWidget)
        width.setRandomBoard(AppPreferences.getNumberRandomBoard())
        width.setTactileFeedback(AppPreferences.getVibratePatternLock())
        width.clearInput()
    }


}

/*
 * Combines a NumberBoardView and a NumberPasswordView into a six-digit PIN entry and reports to a
 * NumberWidgetListener. It registers itself as the board's listener, so digit taps append to the
 * password view. A tap on the back button deletes one digit, and a long press clears them all.
 * After each change, updateButtons enables done only at six digits, disables back when empty, and
 * passes the current text to the listener. The remaining setters pass appearance and behavior
 * options on to the child views.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R
import com.alvato.applock.R.id as ViewIds

class NumberWidgetView : BaseFrameLayout, NumberBoardView.NumberBoardListener {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    var listener: NumberWidgetListener? = null
    private var viewCache: HashMap<Int, View?>? = null

    private fun initViews(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.view_number_widget, this, true)
        (findCachedView(ViewIds.numberBoard) as NumberBoardView).listener = this
        (findCachedView(ViewIds.numberBoard) as NumberBoardView).setDoneButtonEnable(false)

        (findCachedView(ViewIds.btnBack) as ImageButton).setOnClickListener {
            (findCachedView(ViewIds.passwordView) as NumberPasswordView).removeLastDigit()

            updateButtons()
        }
        (findCachedView(ViewIds.btnBack) as ImageButton).setOnLongClickListener {
            (findCachedView(ViewIds.passwordView) as NumberPasswordView).clearDigits()

            updateButtons()
            // Returning true consumes the long press, so the click handler does not also remove a
            // digit.
            true
        }
        // Sets the empty starting state with done and back disabled; listener is still null here,
        // so no one is notified.
        updateButtons()
    }

    private fun updateButtons() {
        val pwd = (findCachedView(ViewIds.passwordView) as NumberPasswordView).pwdText
        (findCachedView(ViewIds.numberBoard) as NumberBoardView).setDoneButtonEnable(pwd.length >= 6)
        val view = findCachedView(ViewIds.btnBack) as ImageButton
        if (pwd.isEmpty()) {
            view.isEnabled = false
            view.alpha = 0.5F
        } else {
            view.isEnabled = true
            view.alpha = 1.0F
        }

        // Runs after every change, so after two taps the listener has seen "1" and then "12".
        listener?.onInputChanged(pwd)
    }

    override fun onDoneClick() {
        // Forwards without checking the length; only the board's done button being disabled below
        // six digits stops an early call.
        listener?.onDoneClick()
    }

    override fun onNumberClick(number: Int) {
        (findCachedView(ViewIds.passwordView) as NumberPasswordView).addDigit(number)
        updateButtons()
    }

    val inputPwd: String
        get() {
            return (findCachedView(ViewIds.passwordView) as NumberPasswordView).pwdText
        }

    fun clearInput() {
        (findCachedView(ViewIds.passwordView) as NumberPasswordView).clearDigits()
        updateButtons()
    }

    fun scheduleClear() {
        // Clearing is deferred through postDelayedReplacing instead of running at once.
        postDelayedReplacing(16, 300) {
            clearInput()
        }
    }

    fun setDoneButtonVisible(isVisible: Boolean) {
        (findCachedView(ViewIds.numberBoard) as NumberBoardView)
            .setDoneButtonVisible(isVisible)
    }

    fun setRandomBoard(value: Boolean) {
        (findCachedView(ViewIds.numberBoard) as NumberBoardView)
            .randomBoard = value
    }

    fun setTactileFeedback(isFeedback: Boolean) {
        (findCachedView(ViewIds.numberBoard) as NumberBoardView)
            .tactileFeedback = isFeedback
    }

    fun setTintColor(color: Int) {

        (findCachedView(ViewIds.passwordView) as NumberPasswordView)
            .setTintColor(color)

        (findCachedView(ViewIds.numberBoard) as NumberBoardView)
            .setTintColor(color)

        (findCachedView(ViewIds.btnBack) as ImageButton)
            .run {
                if (color == Color.WHITE) {
                    this.clearColorFilter()
                } else {
                    this.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
            }
    }

    /** Looks up a child view by id and caches the result. */
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        if (view == null) {
            view = findViewById(id)
            cache[id] = view
        }
        return view
    }

    interface NumberWidgetListener {
        fun onInputChanged(pwd: String)
        fun onDoneClick()
    }
}

/*
 * Builds a ten-key digit pad with a done button and reports taps to a NumberBoardListener. The
 * constructor inflates the layout and collects the ten NumberButton children in slot order, then
 * calls assignNumbers. That call gives each button its digit, the shared bitmap and a click
 * handler that may vibrate and then forwards the digit. Setting randomBoard runs assignNumbers
 * again, so the digit order can change while the view is shown.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.os.Vibrator
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.annotation.IntRange
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R
import com.alvato.support.core.exts.vibrate
import com.alvato.applock.R.id as ViewIds

class NumberBoardView : BaseFrameLayout {
    interface NumberBoardListener {
        fun onNumberClick(@IntRange(from = 0, to = 9) number: Int)
        fun onDoneClick()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    /**
     * One bitmap instance is shared by all ten buttons; it is created on first read, which happens
     * in assignNumbers.
     */
    private val bitmap by lazy(BoardBitmapProvider(this))
    private val vibratePattern = longArrayOf(0, 1, 26, 30)
    var listener: NumberBoardListener? = null

    var tactileFeedback: Boolean = false
    /**
     * Resolved once; it stays null in the layout editor or when the service is not a Vibrator, and
     * vibrate then does nothing.
     */
    private val vibratorLazy by lazy {
        if (!isInEditMode) {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } else {
            null
        }
    }
    private val buttons by lazy { mutableListOf<NumberButton>() }
    private var viewCache: HashMap<Int, View?>? = null

    var randomBoard: Boolean = false
        set(value) {
            field = value
            assignNumbers()
        }

    private fun initViews(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.view_number_board, this, true)
        (findCachedView(ViewIds.btnDone) as ImageButton).setOnClickListener {
            listener?.onDoneClick()
        }
        // List position i is slot btnPos i, and assignNumbers indexes this list by slot, so the
        // order of these adds fixes where each digit lands.
        buttons.add(findCachedView(ViewIds.btnPos0) as NumberButton)
        buttons.add(findCachedView(ViewIds.btnPos1) as NumberButton)
        buttons.add(findCachedView(ViewIds.btnPos2) as NumberButton)
        buttons.add(findCachedView(ViewIds.btnPos3) as NumberButton)
        buttons.add(findCachedView(ViewIds.btnPos4) as NumberButton)
        buttons.add(findCachedView(ViewIds.btnPos5) as NumberButton)
        buttons.add(findCachedView(ViewIds.btnPos6) as NumberButton)
        buttons.add(findCachedView(ViewIds.btnPos7) as NumberButton)
        buttons.add(findCachedView(ViewIds.btnPos8) as NumberButton)
        buttons.add(findCachedView(ViewIds.btnPos9) as NumberButton)

        assignNumbers()
    }

    private fun assignNumbers() {
        val numbers = mutableListOf<Int>()
        for (i in 0..9) {
            numbers.add(i)
        }
        // Unshuffled, slot i shows digit i; shuffled to e.g. [3, 7, 0, ...], btnPos0 shows 3 and
        // btnPos1 shows 7.
        if (randomBoard) {
            numbers.shuffle()
        }
        for (i in 0..9) {
            buttons[i].apply {
                number = numbers[i]
                this.bitmap = this@NumberBoardView.bitmap
                // The handler reads the button's number at tap time, so it reports the digit the
                // button currently shows even after a reshuffle.
                setOnClickListener {
                    vibrate()
                    listener?.onNumberClick(number)
                }
            }
        }
    }

    private fun vibrate(isForce: Boolean = false) {
        if (isForce || tactileFeedback) {
            vibratorLazy?.vibrate(vibratePattern)
        }
    }

    fun setDoneButtonEnable(isEnable: Boolean) {
        val view = findCachedView(ViewIds.btnDone) as ImageButton

        if (isEnable) {
            view.isEnabled = true
            view.alpha = 1.0F
        } else {
            view.isEnabled = false
            view.alpha = 0.5F
        }
    }

    fun setDoneButtonVisible(isVisible: Boolean) {
        (findCachedView(ViewIds.btnDone) as ImageButton)
            .visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setTintColor(color: Int) {
        for (i in 0..9) {
            buttons[i].setTintColor(color)
        }
    }

    /** Looks up a child view by id and caches the result. */
    fun findCachedView(id: Int): View? {
        // A null lookup is stored, but the null check treats it as a miss, so a missing id is
        // searched again on every call.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        if (view == null) {
            view = findViewById(id)
            cache[id] = view
        }
        return view
    }
}

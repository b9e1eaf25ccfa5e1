/*
 * Turns a long press on this image into an action. A touch down inside the view dims it and sends
 * message 17 to usHandler; when that message arrives, handleMessage vibrates and runs the
 * completion block. Moving outside the bounds, lifting or cancelling restores full opacity and
 * removes the pending message, so the press must stay inside the view until then. The touch
 * coordinates and the bounds rectangle are kept from one event to the next.
 */
package com.alvato.applock.modules.secdoor.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Message
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import app.ui.deferredview.BaseImageView
import com.alvato.support.core.exts.sendREMD
import com.alvato.support.core.exts.vibrate

class SecdoorLogoView(context: Context, attrs: AttributeSet) : BaseImageView(context, attrs) {

    /**
     * Created on the first touch down and reset to the view's size at each down, so move events
     * are tested against the bounds taken at that down.
     */
    private val rectLazy = lazy {
        Rect()
    }
    private val rect: Rect
        get() = rectLazy.value

    private var downX: Int = 0
    private var downY: Int = 0

    private var completeAction: (() -> Unit)? = null

    fun setCompleteAction(block: (() -> Unit)?) {
        completeAction = block
    }


    init {
        init(context)
    }

    private fun init(context: Context) {

    }

    override fun drawAfterChildren(canvas: Canvas) {
        super.drawAfterChildren(canvas)

    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when(msg.what) {
            // 17: long press held long enough
            17 -> {
                // Skipped when the system service is missing or is not a Vibrator.
                vibrator?.let {
                    it.vibrate(vibratePattern)
                }
                completeAction?.invoke()
            }
        }
    }

    private val vibratorLazy = lazy {
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    private val vibrator: Vibrator?
        get() = vibratorLazy.value

    companion object {
        private val vibratePattern = longArrayOf(0, 1, 26, 30)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {

        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x.toInt()
                downY = event.y.toInt()

                rect.set(0, 0, width, height)
                if (rect.contains(downX, downY)) {
                    alpha = 0.6f
                    usHandler.sendREMD(17, 1088L)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val x = event.x.toInt()
                val y = event.y.toInt()

                if (!rect.contains(x, y)) {
                    alpha = 1f
                    usHandler.removeMessages(17)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                alpha = 1f
                usHandler.removeMessages(17)
            }
        }

        // Claims every gesture, so the view keeps receiving move and up events after a down.
        return true
    }
}

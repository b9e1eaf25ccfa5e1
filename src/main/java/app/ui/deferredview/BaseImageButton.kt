/*
 * Base image button with drawing hooks inside dispatchDraw and a lazily built Handler for delayed
 * work. Pending messages live only while attached: onDetachedFromWindow clears the attached flag
 * and removes them all.
 */
package app.ui.deferredview

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseImageButton : AppCompatImageButton {

    /**
     * This is the only constructor, so every instance needs an AttributeSet.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
    }

    private val usHandlerLazy: Lazy<Handler> =
        lazy {
            // Binds to the Looper of the thread that first reads usHandler; errors from
            // handleMessage are printed, not rethrown.
            Handler(Handler.Callback { msg ->
                try {
                    handleMessage(msg)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                true
            })
        }
    protected val usHandler: Handler by usHandlerLazy

    private val attachedLazy: Lazy<AtomicBoolean> = lazy { AtomicBoolean(false) }
    protected val attached by attachedLazy


    /**
     * Removing messages with the same what first keeps at most one pending per code; the action
     * runs as the message callback, not through handleMessage.
     */
    protected fun postDelayedReplacing(what: Int, delayMillis: Long, action: () -> Unit): Unit {
        usHandler.removeMessages(what)
        usHandler.sendMessageDelayed(
            Message.obtain(usHandler, action).apply { this.what = what },
            delayMillis
        )
    }

    /***
     *    ┏
     *    ┣ ▸ on dispatch draw.
     *    ┣━┳  drawBeforeChildren(canvas).
     *    ┣━┻  super.dispatchDraw(canvas).
     *    ┣━┳  drawAfterChildren(canvas).
     *    ┗
     *
     * @param canvas
     */
    override fun dispatchDraw(canvas: Canvas) {
        // View.draw calls onDraw before dispatchDraw, so both hooks paint over the image; any
        // throw ends the hooks for this frame.
        try {
            drawBeforeChildren(canvas)
            super.dispatchDraw(canvas)
            drawAfterChildren(canvas)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    protected open fun drawBeforeChildren(canvas: Canvas) {}

    protected open fun drawAfterChildren(canvas: Canvas) {}

    protected open fun cancelPending() {
        usHandler.removeCallbacksAndMessages(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached.set(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached.set(false)
        cancelPending()
    }

    protected open fun handleMessage(msg: Message) {}
}

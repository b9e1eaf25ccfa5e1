/*
 * Base frame layout that adds drawing hooks around its children and a lazily built Handler for
 * delayed work. Subclasses post through postDelayedReplacing or handle messages in handleMessage;
 * detaching clears the attached flag and drops all pending messages.
 */
package app.ui.deferredview

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseFrameLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) :
            super(context, attrs, defStyle)

    private val usHandlerLazy: Lazy<Handler> =
        lazy {
            // Built on first access without a Looper, so it binds to the Looper of the creating
            // thread; returning true stops Handler.handleMessage from running, and a throw from
            // handleMessage is only printed.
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
        // Any throw skips the remaining steps for this frame, e.g. a failing drawBeforeChildren
        // leaves the children undrawn.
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

    /**
     * The action becomes the message callback, so it runs directly and bypasses handleMessage;
     * posting what=1 twice leaves only the later one pending.
     */
    protected fun postDelayedReplacing(what: Int, delayMillis: Long, action: () -> Unit): Unit {
        usHandler.removeMessages(what)
        usHandler.sendMessageDelayed(Message.obtain(usHandler, action).apply { this.what = what }, delayMillis)
    }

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
        // Runs after the flag is cleared, and it creates the Handler if none was used yet.
        cancelPending()
    }

    protected open fun onReceiveIntent(context: Context, intent: Intent): Unit {}

    protected open fun handleMessage(msg: Message) {}
}

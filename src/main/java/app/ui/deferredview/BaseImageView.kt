/*
 * Base image view offering drawing hooks in dispatchDraw and a lazily built Handler whose pending
 * work is cancelled on detach. The attached flag mirrors window attachment for subclasses that
 * need to check it.
 */
package app.ui.deferredview

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseImageView : AppCompatImageView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
    }

    private val usHandlerLazy: Lazy<Handler> =
        lazy {
            // Returning true keeps Handler's own handleMessage from running; a throw inside the
            // override is printed and the message still counts as handled.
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
        // Runs after onDraw has drawn the image, so both hooks draw on top of it.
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
     * Passing null matches every token, so all queued messages and runnables are removed.
     */
    protected open fun cancelPending() {
        usHandler.removeCallbacksAndMessages(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached.set(true)
    }

    override fun onDetachedFromWindow() {
        // Super runs first, then the flag drops and cancelPending removes every callback and
        // message.
        super.onDetachedFromWindow()
        attached.set(false)
        cancelPending()
    }

    protected open fun handleMessage(msg: Message) {}
}

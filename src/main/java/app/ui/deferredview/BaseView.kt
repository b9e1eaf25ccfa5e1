/*
 * Base plain view that wraps its own onDraw with before and after hooks and offers a lazily built
 * Handler for messages. Detaching clears the attached flag and drops every pending message.
 */
package app.ui.deferredview

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseView : View {

    /**
     * This is the only constructor, so an AttributeSet is required.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private val usHandlerLazy: Lazy<Handler> =
        lazy {
            // Created on first use and tied to the Looper of that thread; errors from
            // handleMessage are printed and swallowed.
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
     *    ┣ ▸ on draw.
     *    ┣━┳  drawBeforeChildren(canvas).
     *    ┣━┻  super.onDraw(canvas).
     *    ┣━┳  drawAfterChildren(canvas).
     *    ┗
     *
     * @param canvas
     */
    override fun onDraw(canvas: Canvas) {
        // A throw from drawBeforeChildren skips super.onDraw and drawAfterChildren for this frame.
        try {
            drawBeforeChildren(canvas)
            super.onDraw(canvas)
            drawAfterChildren(canvas)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    protected open fun drawBeforeChildren(canvas: Canvas) {}

    protected open fun drawAfterChildren(canvas: Canvas) {}

    /**
     * Subclasses overriding this should keep the removal, since detach relies on it to stop queued
     * work.
     */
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

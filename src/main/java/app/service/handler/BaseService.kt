/*
 * Gives a service one lazily built Handler that runs delayed work in order. postTask queues a
 * lambda as the message callback, while postEmptyDelayed queues only a what code for
 * onHandleMessage.
 */
package app.service.handler

import android.app.Service
import android.os.Handler
import android.os.Message

abstract class BaseService : Service() {
    protected open fun onHandleMessage(msg: Message) {

    }

    // Messages without a callback are routed to onHandleMessage; errors are only logged.
    protected val handler: Handler by lazy {
        Handler(Handler.Callback {
            runCatching {
                onHandleMessage(it)
            }.onFailure {
                it.printStackTrace()
            }
            // Returning true keeps the Handler's own handleMessage from also running.
            true
        })
    }

    protected fun postTask(what: Int, delayMillis: Long, block: () -> Unit) {
        // Any pending message with this what is dropped first, so two postTask(1, ...) calls leave
        // only the second queued.
        handler.removeMessages(what)

        val msg = Message.obtain(handler, ServiceTask(block)).also {
            it.what = what
        }
        handler.sendMessageDelayed(msg, delayMillis)
    }

    protected fun postEmptyDelayed(what: Int, delayMillis: Long) {
        handler.removeMessages(what)
        handler.sendEmptyMessageDelayed(what, delayMillis)
    }
}

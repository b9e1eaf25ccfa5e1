/*
 * Main-thread message plumbing for classes that are not the Application, mirroring BaseApp: a
 * lazily created handler whose callback passes messages to onHandleMessage and prints its
 * exceptions. postDelayed replaces any pending block with the same what, and onReceive2 is an
 * empty hook for subclasses.
 */
package app.base

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message

abstract class BaseHandler {

    companion object {
        /** The owner's main-thread handler, for code that posts to it from a worker thread. */
        fun handlerOf(owner: BaseHandler): Handler = owner.handler
    }

    protected val handler: Handler by lazy {
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            kotlin.runCatching {
                onHandleMessage(msg)
            }.onFailure {
                it.printStackTrace()
            }
            true
        })
    }

    protected open fun onHandleMessage(msg: Message) {}

    protected open fun onReceive2(context: Context, intent: Intent) {}

    protected fun postDelayed(what: Int, delayMillis: Long, block: () -> Unit) {
        // Earlier pending messages with this what are discarded, so only the latest block runs.
        handler.removeMessages(what)
        Message.obtain(handler, HandlerBlockRunnable(block)).apply {
            this.what = what
            handler.sendMessageDelayed(this, delayMillis)
        }
    }
}

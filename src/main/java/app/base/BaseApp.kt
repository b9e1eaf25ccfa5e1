/*
 * Abstract Application base that publishes itself through a companion reference once onCreate
 * runs. It gives the rest of the app an in-memory key/value store, two lazily created executors, a
 * main-looper handler for delayed blocks and a single reusable toast. Subclasses supply a channel
 * string plus key and IV bytes, and may override onHandleMessage.
 */
package app.base

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.annotation.WorkerThread
import com.blankj.utilcode.util.Utils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class BaseApp : Application() {

    companion object {
        /**
         * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException, and
         * the getters then cast it to BaseApp.
         */
        lateinit var app: Application
            private set

        @JvmStatic
        fun getInstance(): BaseApp {
            return app as BaseApp
        }

        fun get(): BaseApp = getInstance()

        fun getApp(): BaseApp = getInstance()

        fun getAppContext(): Context = app
    }

    private var toast: Toast? = null
    private val extras: HashMap<String, Any> by lazy { HashMap() }
    /**
     * Up to two tasks run at once here, while serialPool runs tasks one at a time in submission
     * order.
     */
    private val threadPool: ExecutorService by lazy { Executors.newFixedThreadPool(2) }
    private val serialPool: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    protected val handler: Handler by lazy {
        // Only messages without a Runnable callback reach this callback; blocks from postDelayed
        // run directly, outside this runCatching.
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            kotlin.runCatching {
                onHandleMessage(msg)
            }.onFailure {
                it.printStackTrace()
            }
            true
        })
    }

    fun removeExtra(key: String) {
        extras.remove(key)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> takeExtra(key: String): T? {
        // Removes the entry, so a second take for the same key returns null; peekExtra reads
        // without removing.
        return extras.remove(key) as? T
    }

    fun peekExtra(key: String): Any? = extras[key]

    fun putExtra(key: String, value: Any) {
        extras[key] = value
    }

    /// 执行于线程池
    fun getExecutor(): ExecutorService {
        return threadPool
    }

    /// 执行于线程池
    fun getSerialExecutor(): ExecutorService {
        return serialPool
    }

    @WorkerThread
    abstract fun getChannel(): String

    abstract fun getKey(): ByteArray

    abstract fun getIv(): ByteArray

    override fun onCreate() {
        super.onCreate()
        app = this
        Utils.init(this)
    }

    protected open fun onHandleMessage(msg: Message) {}

    protected fun postDelayed(what: Int, delayMillis: Long, block: () -> Unit) {
        // Drops any pending message with the same what, so calling postDelayed(1, 500, ...) twice
        // runs only the second block.
        handler.removeMessages(what)
        Message.obtain(handler, AppBlockRunnable(block)).apply {
            this.what = what
            handler.sendMessageDelayed(this, delayMillis)
        }
    }

    fun showToastRes(@StringRes resId: Int, duration: Int) {
        // Cancelling first keeps at most one toast from these methods on screen.
        cancelToast()
        toast = Toast.makeText(this@BaseApp, resId, duration)
        toast?.run { show() }
    }

    fun showToastText(text: CharSequence, duration: Int) {
        cancelToast()
        toast = Toast.makeText(this@BaseApp, text, duration)
        toast?.run { show() }
    }

    fun cancelToast() {
        toast?.run {
            this.cancel()
            toast = null
        }
    }
}

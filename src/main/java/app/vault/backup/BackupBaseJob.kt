/*
 * Base for backup jobs: subclasses reset and advance the byte and item counters, poll the cancel
 * flag that cancel() sets, and own the running flag.
 */
package app.vault.backup

import app.base.BaseHandler
import com.alvato.applock.app.GlobalApp
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

abstract class BackupBaseJob : BaseHandler() {
    protected val app by lazy { GlobalApp.getInstance() }

    protected var totalBytes = 0L
    protected var processedBytes = 0L
    protected var totalCount = 0
    protected var processedCount = 0

    protected val cancelled = AtomicBoolean(false)
    protected val running = AtomicBoolean(false)

    open fun start() {}

    fun cancel() {
        cancelled.set(true)
    }

    fun isRunning(): Boolean = running.get()

    /**
     * An IOException on close is logged and swallowed, so closing in a finally block does not
     * replace the job's own outcome.
     */
    protected fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

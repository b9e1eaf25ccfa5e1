/*
 * Runs a data restore on an IO coroutine, using the shared running and cancelled flags to avoid
 * starting a second one, then clears those flags and sends the restore-finish broadcast on the
 * main dispatcher. Restore callbacks update the byte counters and post each event to the optional
 * listener through handler. onRestoreStart must precede onBytesRestored, because it sets the total
 * and zeroes the running byte count. A successful restore is also recorded in AppPreferences.
 */
package app.keep

import app.base.BaseHandler
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.log.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RestoreJob: AbsKeepJob() {
    // 总字节数
    private var total: Long = 0L
    // 已恢复
    private var processed: Long = 0L

    var listener: TransferListener? = null


    override fun startJob() {
        super.startJob()
        AppLogger.debug("RestoreJob", "startJob")

        // A call made while running is true returns here without starting another restore.
        if (running.get()) return

        running.set(true)
        cancelled.set(false)

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                startRestore()
            }
            // The flags are cleared before the finish broadcast, so receivers already see the job
            // as not running.
            running.set(false)
            cancelled.set(false)
            LocalBroadcaster.sendDataRestoreFinish()
        }
    }

    /**
     * A running restore takes the back press, so its screen stays open until the job ends.
     */
    fun handleBackPressed(): Boolean = running.get()

    override fun autoStart() {
        super.autoStart()
        AppLogger.debug("RestoreJob", "autoStart")
        startJob()
    }

    override fun onRestoreStart(current: Int, total: Long) {
        super.onRestoreStart(current, total)
        // Resets the counters for each new restore, so sizes from a previous run never carry over.
        this.total = total
        this.processed = 0L

        handler.post {
            listener?.onBytesUpdate(current, total)
        }
    }

    override fun onProgress(current: Int, total: Int) {
        super.onProgress(current, total)
        handler.post {
            listener?.onRangeChanged(current, total)
        }
    }

    override fun onBytesRestored(bytes: Long) {
        super.onBytesRestored(bytes)
        // Bytes accumulate across callbacks: 512 then 1024 reports 1536 of total.
        this.processed += bytes
        handler.post {
            listener?.onSizeUpdate(total, processed)
        }
    }

    override fun onRestoreSucceeded() {
        super.onRestoreSucceeded()

        // Completion is saved before the listener is told.
        AppPreferences.setRestoreComplete(true)
        handler.post {
            listener?.onFinished()
        }
    }

    override fun onRestoreFailed(count: Int) {
        super.onRestoreFailed(count)

        handler.post {
            listener?.onItemStart(count)
        }
    }
}

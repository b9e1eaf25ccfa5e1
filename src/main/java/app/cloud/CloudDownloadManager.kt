/*
 * Singleton that queues vault media for cloud download and mirrors the download state into
 * notifications and listeners. Media enter through enqueueMedia or enqueueMedias into the
 * inherited queue, and onStop then schedules a pass on the app's serial executor. The base class
 * reports progress through overridden callbacks such as prepareMedia, onTaskBegin,
 * onDownloadProgress, onAllDownloaded and onDownloadError. These callbacks update queueSize,
 * progressCount and currentMedia and post notification and listener work through handler.
 * Broadcasts, cancel and the terminal callbacks reset all three fields together, so the fields
 * always describe one pass.
 */
package app.cloud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.text.format.Formatter
import androidx.annotation.MainThread
import app.broadcast.LocalBroadcaster
import app.broadcast.NotificationHelper
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.CallbackAsyncTask
import com.alvato.support.core.exts.executeSafe as executeSafely
import app.log.AppLogger

class CloudDownloadManager private constructor(): AbsCloudDownloader() {
    companion object {
        /**
         * The default Kotlin lazy is synchronized, so every caller of instance gets the same
         * object even when first reached from several threads at once.
         */
        private val instanceLazy: Lazy<CloudDownloadManager> = lazy { CloudDownloadManager() }
        val instance: CloudDownloadManager by instanceLazy
    }

    /**
     * Total for the current pass: counted up on each successful enqueue, replaced by onQueueSize,
     * and zeroed on cancel, completion or error.
     */
    private var queueSize = 0
    /**
     * Counts tasks begun in this pass, incremented in onTaskBegin and restarted at zero by
     * onQueueSize.
     */
    private var progressCount = 0
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onReceive2(context, intent)
        }
    }
    /**
     * SMedia.empty() is the sentinel for "nothing in progress"; syncListener, isQueued,
     * enqueueMedia and hasLockedMedia all compare against it.
     */
    private var currentMedia = SMedia.empty()

    init {
        try {
            val filter = IntentFilter()
            filter.addAction("com.alvato.applock.ACTION_CLICK_DOWNLOAD_CANCEL")
            // The cancel action is registered with the application context, while the other three
            // go through LocalBroadcaster, and both routes end in onReceive2. Any failure here is
            // only printed, so construction of the singleton never throws.
            app.registerReceiver(actionReceiver, filter)

            LocalBroadcaster.registerReceiver2(actionReceiver, IntentFilter().apply {
                addAction("com.alvato.applock.ACTION_FILES_CHANGED")
                addAction("com.alvato.applock.ACTION_GOOGLE_AUTH_ERROR")
                addAction("com.alvato.applock.ACTION_CLOUD_SYNC_CLOSED")
            })
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onStop() {
        super.onStop()

        AppLogger.log("CloudDownloader", "startDownload")
        // If a pass is already scheduled or running, the call returns at once; items added
        // meanwhile stay in queue and are picked up by the canRetry call in the post-execute
        // block.
        if (pausedFlag.get()) {
            return
        }
        pausedFlag.set(true)
        cancelFlag.set(false)

        CallbackAsyncTask<Any, Any, Any>().apply {
            setPreExecuteBlock {
            }
            setBackgroundBlock {
                // The background block waits 300 ms before getRemainingBytes. The post-execute
                // block then clears pausedFlag and calls canRetry, which calls onStop again while
                // queue is not empty, so passes repeat until the queue drains.
                SystemClock.sleep(300)
                getRemainingBytes()
            }
            setPostExecuteBlock {
                pausedFlag.set(false)
                canRetry()
                AppLogger.log("CloudDownloader", "Download End")
            }
        }.executeSafely(GlobalApp.instance.serialExecutor)
    }

    fun enqueueMedia(media: SMedia) {
        // Media without a cloudId, or already queued or current, are ignored, so repeated taps
        // never duplicate work.
        if (media.cloudId.isEmpty() || isQueued(media)) {
            return
        }
        if (queue.offer(media)) queueSize++ else return
        onStop()
        // The notification follows the item already downloading; only when nothing is in progress
        // does it show the newly queued media.
        if (currentMedia == SMedia.empty()) {
            showProgress(media)
        } else {
            showProgress(currentMedia)
        }
    }

    fun enqueueMedias(medias: List<SMedia>) {
        medias.forEach {
            if (it.cloudId.isEmpty() || isQueued(it)) {
                return@forEach
            }
            // A rejected offer returns from the whole method, so onStop is not called for that
            // batch; skipped items only continue the loop.
            if (queue.offer(it)) queueSize++ else return
        }

        onStop()
    }

    /**
     * Replays the current counts and media to a listener, returning false when there is no active
     * download to report.
     */
    fun syncListener(listener: VaultMediaListener): Boolean {
        if (queueSize <= 0 || currentMedia == SMedia.empty()) {
            return false
        }
        listener.onItemsRangeChanged(queueSize, progressCount)
        listener.onMediaUpdated(currentMedia)
        return true
    }

    override fun getSourceType(): Int {
        // Reports queueSize as its result.
        return queueSize
    }

    fun hasLockedMedia(): Boolean {
        // True when the current item or any queued item has a uid that MediaDao.isUidUnused
        // accepts; a files-changed broadcast uses this to decide whether to cancel.
        return (currentMedia != SMedia.empty() && MediaDao.isUidUnused(currentMedia.uid))
                || queue.any { MediaDao.isUidUnused(it.uid) }
    }

    fun isQueued(media: SMedia): Boolean {
        return queue.contains(media) || media == currentMedia
    }

    @MainThread
    fun showError(errorCode: Int) {
        // The progress notification is removed first, so even when the error message is empty and
        // no reminder follows, nothing stale stays on screen.
        NotificationHelper.cancelDownloadNotification(app)

        val title = app.getString(R.string.exo_download_failed)
        val body = CloudUtils.errorMessage(app, errorCode)
        if (body.isEmpty()) {
            return
        }

        NotificationHelper.showDownloadReminder(app, title, body)
    }

    @MainThread
    fun showProgress(media: SMedia) {
        // Progress is per mille of the current file: 250 000 bytes of a 1 000 000-byte file gives
        // 0.25 × 1000 = 250.
        val downloadProgress = ((media.aptLength.toFloat() / currentMedia.fileSize.toFloat()) * 1000).toInt()
        val text1 = Formatter.formatFileSize(app, media.aptLength)
        val text2 = Formatter.formatFileSize(app, currentMedia.fileSize)
        val downloadText = "${text1}/${text2}"

        NotificationHelper.showDownloadProgress(app, this.queueSize, this.progressCount, downloadProgress, downloadText)
    }

    @MainThread
    fun showStartNotification() {
        // Replaces the progress notification with a completion reminder.
        NotificationHelper.cancelDownloadNotification(app)

        val title = app.getString(R.string.exo_download_description)
        val body = app.getString(R.string.exo_download_completed)

        NotificationHelper.showDownloadReminder(app, title, body)
    }

    override fun onReceive2(context: Context, intent: Intent) {
        super.onReceive2(context, intent)
        // Three actions always cancel; a files-changed broadcast cancels only when hasLockedMedia
        // is true.
        when (intent.action) {
            "com.alvato.applock.ACTION_GOOGLE_AUTH_ERROR" -> cancel()
            "com.alvato.applock.ACTION_CLICK_DOWNLOAD_CANCEL" -> cancel()
            "com.alvato.applock.ACTION_CLOUD_SYNC_CLOSED" -> cancel()
            "com.alvato.applock.ACTION_FILES_CHANGED" -> {
                if (hasLockedMedia()) {
                    cancel()
                }
            }
        }
    }

    override fun cancel() {
        super.cancel()

        // Resetting currentMedia and the counters makes syncListener return false until a new pass
        // begins.
        NotificationHelper.cancelDownloadNotification(app)
        queueSize = 0
        progressCount = 0
        currentMedia = SMedia.empty()
    }

    override fun onMediaDownloaded(media: SMedia) {
        super.onMediaDownloaded(media)

        handler.post {
            listeners.forEach {
                it.onMediaDeselected(media)
            }
        }
    }

    override fun onDownloadProgress(media: SMedia) {
        super.onDownloadProgress(media)

        // Once cancelFlag is set, progress is no longer drawn, so the notification cleared by
        // cancel is not shown again.
        if (cancelFlag.get()) {
            return
        }
        handler.post {
            showProgress(media)
            listeners.forEach {
                it.onMediaSelected(media)
            }
        }
    }

    override fun prepareMedia(media: SMedia) {
        super.prepareMedia(media)
        // currentMedia is set before the cancel check, so isQueued treats this media as taken even
        // when the pass is being cancelled.
        currentMedia = media
        if (cancelFlag.get()) {
            return
        }

        handler.post {
            showProgress(media)
            listeners.forEach {
                it.onMediaUpdated(media)
            }
        }
    }

    override fun onAllDownloaded() {
        super.onAllDownloaded()

        // State is cleared before the posted block runs, so a listener that calls syncListener
        // from onSelectionCleared gets false.
        this.queueSize = 0
        this.progressCount = 0
        this.currentMedia = SMedia.empty()
        handler.post {
            showStartNotification()
            listeners.forEach {
                it.onSelectionCleared()
            }
        }
    }

    override fun onDownloadError(errorCode: Int) {
        super.onDownloadError(errorCode)

        this.queueSize = 0
        this.progressCount = 0
        this.currentMedia = SMedia.empty()
        // Only for error code 101 are the auto-sync time set to 0 and the sync tag cleared, before
        // the error is shown.
        if (errorCode == 101) {
            CloudPrefs.setAutoSyncTime(app, 0L)
            CloudPrefs.clearSyncTag(app)
        }

        handler.post {
            showError(errorCode)
            listeners.forEach {
                it.onCountChanged(errorCode)
            }
        }
    }

    override fun onTaskBegin(taskIndex: Int) {
        super.onTaskBegin(taskIndex)
        // The incremented count goes to listeners together with taskIndex, so the first task
        // reports a progressCount of 1.
        progressCount++

        handler.post {
            listeners.forEach {
                it.onItemMoved(taskIndex, progressCount)
            }
        }
    }

    override fun onQueueSize(size: Int) {
        super.onQueueSize(size)
        // The size reported by the downloader replaces the count built up by enqueue calls.
        this.queueSize = size
        this.progressCount = 0
        handler.post {
            listeners.forEach {
                it.onItemsRangeChanged(size, progressCount)
            }
        }
    }

    override fun canRetry(): Boolean {
        super.canRetry()
        // An empty queue ends the pass loop; otherwise another pass is scheduled through onStop
        // and true is returned.
        if (queue.isEmpty()) {
            return false
        }
        AppLogger.log("CloudDownloader", "restartDownload")
        onStop()

        return true
    }
}

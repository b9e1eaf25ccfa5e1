/*
 * Base for workers that pull queued vault media from the cloud drive one item at a time and save
 * them locally. A subclass fills queue, then calls getRemainingBytes on a worker thread. That
 * method drains the queue through downloadFile and reports each stage through open hooks, which do
 * nothing here. downloadFile checks cancellation and auto-sync, fetches a token, checks free space
 * and the remote file, then resumes the transfer into a temp file that is moved into place only at
 * full size. cancel() stops the loop through the shared queue, cancel flag and live connection.
 */
package app.cloud

import androidx.annotation.WorkerThread
import app.base.BaseHandler
import app.broadcast.AppPreferences
import app.log.Logger
import app.util.FileUtils3
import app.util.StorageChecker
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.safeDisconnect
import drive.rest.DriveClient
import google.signin.GoogleAuthHelper
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

abstract class AbsCloudDownloader : BaseHandler() {
    protected val app: GlobalApp by lazy { GlobalApp.instance }
    protected val cancelFlag by lazy { AtomicBoolean(false) }
    protected val pausedFlag by lazy { AtomicBoolean(false) }
    /**
     * Bounded to 1000 entries: once full, offer returns false and put blocks.
     */
    protected val queue by lazy { LinkedBlockingQueue<SMedia>(1000) }
    protected val listeners by lazy { mutableListOf<VaultMediaListener>() }

    private var connection: HttpURLConnection? = null


    fun addListener(listener: VaultMediaListener) {
        // A listener equal to one already held is ignored, so each is held at most once.
        if (listeners.contains(listener)) return

        listeners.add(listener)
    }

    fun removeListener(listener: VaultMediaListener) {
        listeners.remove(listener)
    }


    open fun cancel() {
        // Clearing the queue first makes the loop's next poll return null, so no further item
        // starts.
        queue.clear()
        cancelFlag.set(true)
        // Disconnecting the connection handed over by resumeDownload interrupts a transfer already
        // in progress.
        connection?.safeDisconnect()
        connection = null
    }


    protected open fun canRetry() = false


    /**
     * Returns 0 on success, 1 when cancelled, 101 when the remote media is deleted,
     * 102 when permission is needed, 104 when there is not enough space, -1 without a token.
     */
    @WorkerThread
    protected fun downloadFile(media: SMedia): Int {
        Logger.debug(TAG, "doDownloadFile Start")
        // Progress restarts from zero on each attempt.
        media.aptLength = 0L
        prepareMedia(media)

        var result = checkPreconditions()
        // A cancel gives 1 and disabled auto-sync gives 3; both are returned unchanged.
        if (result != 0) return result

        val token = GoogleAuthHelper.fetchToken(app, AppPreferences.getUserEmail())
        if (token == null) {
            return -1
        } else if (token == "NeedPermission") {
            return 102
        }

        val savePath = media.getMediaPath(app)
        val destSize = media.fileSize
        if (!StorageChecker.hasEnoughSpace(app, destSize, savePath)) {
            return 104
        }

        val remoteFile = CloudUtils.fetchMediaById(token, media.cloudId) {
            result = it
        }
        // A null lookup returns whatever code the lookup passed to the callback.
        if (remoteFile == null) return result
        if (remoteFile.isDeleted) return 101

        // Bytes land in a side file, so a partial download never sits at the final path.
        val tempPath = savePath + "_temp"
        result = DriveClient.resumeDownload(token, media.cloudId, tempPath, destSize, { total, _ ->
            media.aptLength = total
            onDownloadProgress(media)
        }, {
            // Aborts the transfer once cancelled or once auto-sync is turned off.
            checkPreconditions() != 0
        }) {
            setConnection(it)
        }

        // A cancel overrides whatever code the transfer returned, so the caller sees 1.
        if (cancelFlag.get()) {
            result = 1
        }
        if (result != 0) return result

        val tempFile = File(tempPath)
        // If the album was removed in the meantime, the data is dropped; the size check below then
        // fails and 0 is still returned.
        if (!AlbumDao.existsByUid(media.albumId)) {
            tempFile.delete()
        }

        // Only a complete file is moved into place; for example, 4,999,999 of 5,000,000 bytes
        // leaves tempPath as it is.
        if (tempFile.exists() && tempFile.length() == destSize) {
            val dioBackup = File(savePath)
            if (tempFile.renameTo(dioBackup)) {
                Logger.debug(TAG, "renameTo Success")
            } else {
                Logger.debug(TAG, "renameTo Failed")
                // If the rename fails, the data is copied instead, and the temp file is removed
                // only when the copy succeeds.
                if (FileUtils3.copyFileCancelable(tempPath, savePath)) {
                    tempFile.delete()
                }
            }

            dioBackup.setLastModified(media.dateToken)
        }

        return result
    }
    @WorkerThread
    protected open fun prepareMedia(media: SMedia) {

    }
    @WorkerThread
    protected open fun onDownloadProgress(media: SMedia) {
    }


    @WorkerThread
    protected fun getRemainingBytes() {
        Logger.debug(TAG, "doStartDownload")
        if (this.queue.isEmpty()) {
            Logger.debug(TAG, "doStartDownload Empty")
            return
        }

        // Stays -1 if cancelled before the first item, so onDownloadError(-1) follows.
        var result = -1
        val totalSize = queue.size
        onQueueSize(totalSize)
        while (!cancelFlag.get()) {
            val item = queue.poll() ?: break
            this.onTaskBegin(getSourceType())
            result = this.downloadFile(item)
            // The first failure stops the loop and leaves later items queued; with three queued
            // and the second returning 104, onMediaDownloaded runs once and onDownloadError(104)
            // follows.
            if (result != 0) break

            onMediaDownloaded(item)
        }

        if (result != 0 || totalSize <= 0) {
            this.onDownloadError(result)
        } else {
            this.onAllDownloaded()
        }
    }

    @WorkerThread
    protected open fun onMediaDownloaded(media: SMedia) {
    }

    @WorkerThread
    protected open fun onAllDownloaded() {
    }

    @WorkerThread
    protected open fun onTaskBegin(sType: Int) {
    }

    @WorkerThread
    protected open fun onDownloadError(code: Int) {
    }

    @WorkerThread
    protected open fun onQueueSize(size: Int) {

    }

    /**
     * Open so subclasses can add checks; any non-zero code blocks the start of downloadFile and
     * also aborts a running transfer.
     */
    protected open fun checkPreconditions(): Int {
        if (cancelFlag.get()) return 1

        val isEnable = CloudUtils.isAutoSyncEnabled(app, false)
        if (isEnable.not()) {
            return 3
        }

        return 0
    }

    protected fun setConnection(conn: HttpURLConnection?) {
        connection = conn
    }

    protected open fun onStop() {

    }



    abstract fun getSourceType(): Int
    companion object {
        private const val TAG = "AbsCloudDownloader"
    }
}

/*
 * Moves selected vault media out by decrypting each encrypted file to its save path, then removing
 * its vault record. selectMedia or selectMedias loads the work list and album, and onRelease runs
 * the moves one at a time on an IO coroutine after a 500 ms delay. Progress and per-item state go
 * to registered callbacks through a handler. The run ends on the main thread with a files-changed
 * broadcast and a report of whether every item was moved. The work list, the position counter, the
 * album and the cancel flag are shared between the selection calls and the running loop.
 */
package com.alvato.applock.modules.vault

import android.os.Build
import androidx.annotation.WorkerThread
import app.broadcast.LocalBroadcaster
import app.base.BaseHandler
import app.log.AppLogger
import app.util.FileUtils3
import app.util.MediaScanner
import app.util.PermissionChecker
import app.util.StorageChecker
import app.crypto.file.FileCipher
import com.alvato.applock.app.GlobalApp
import com.alvato.support.core.exts.getFileMD5
import com.alvato.support.core.exts.nextSafe
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VaultMoveOutManager private constructor(): VaultTaskBase() {

    /**
     * Listeners are notified of progress and outcome, and registering the same callback twice adds
     * it only once.
     */
    private val callbacks: MutableList<Callback> by lazy { mutableListOf() }
    private val medias:  MutableList<SMedia> by lazy { mutableListOf() }

    interface Callback {
        fun onMediaUpdated(media: SMedia)
        fun onMoveFinished(isAllSuccess: Boolean)
        fun onMoveFailed(errorCode: Int)

        fun onCancelled()
    }

    fun registerCallback(callback: Callback) {
        if (callbacks.contains(callback)) return
        callbacks.add(callback)
    }

    fun unregisterCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    /**
     * Replaces the whole selection with one media and resets the counter. An unknown album uid
     * falls back to an empty album.
     */
    fun selectMedia(albumId: String, media: SMedia) {
        position = 0
        medias.clear()

        medias.add(media)

        album = AlbumDao.findByUid(albumId) ?: SAlbum.empty()
    }

    fun selectMedias(albumId: String, medias: List<SMedia>) {
        position = 0
        this.medias.clear()

        this.medias.addAll(medias)

        album = AlbumDao.findByUid(albumId) ?: SAlbum.empty()
    }

    /**
     * Returns a copy, so later clears or additions do not change what the caller holds.
     */
    fun getMediaSnapshot(): List<SMedia> {
        val list = mutableListOf<SMedia>()
        list.addAll(medias)

        return list
    }

    /**
     * position grows once per removed record. For example, with 3 medias where the second fails,
     * position is 1 and this returns false.
     */
    fun isAllMoved(): Boolean {
        return medias.size == position
    }

    override fun onPrepare() {
        super.onPrepare()

        position = 0
        album = SAlbum.empty()
        medias.clear()
    }

    override fun onRelease() {
        super.onRelease()

        // Clearing the flag first stops an earlier cancel from ending this new run at once.
        cancelFlag.set(false)

        callbacks.forEach {
            it.onCancelled()
        }

        GlobalScope.launch(Dispatchers.IO) {
            delay(500)

            val iterator = medias.iterator()
            // The loop ends on cancel, at the end of the list, or when nextSafe gives null.
            while (!cancelFlag.get() && iterator.hasNext()) {
                val media = iterator.nextSafe() ?: break

                val errCode = moveOut(media)
                // A cancel during a move ends the loop without a failure report, but
                // onMoveFinished still runs.
                if (cancelFlag.get()) break

                // The first nonzero code stops the remaining items: 1 means not enough space, 2 an
                // unavailable path, 3 no storage permission, 5 a decrypt error, and -1 that
                // neither decrypt callback set a code.
                if (errCode != 0) {
                    BaseHandler.handlerOf(this@VaultMoveOutManager).post {
                        for (callback in callbacks) {
                            callback.onMoveFailed(errCode)
                        }
                    }
                    break
                }

            }

            withContext(Dispatchers.Main) {
                LocalBroadcaster.sendFilesChanged()

                callbacks.forEach {
                    it.onMoveFinished(isAllMoved())
                }
            }
        }
    }

    @WorkerThread
    private fun moveOut(media: SMedia): Int {
        if (!PermissionChecker.hasStoragePermission(app)) {
            return 3
        }
        val srcMediaPath = media.getMediaPath(app)
        var tgtPath = media.outSavePath

        val tgtFile = File(tgtPath)
        // A non-empty existing target that matches the recorded source size and MD5 counts as
        // already moved. Any other existing target is renamed with the media uid so it is not
        // overwritten.
        if (tgtFile.exists() && tgtFile.length() > 0) {
            if (tgtFile.length() == media.srcSize && tgtPath.getFileMD5() == media.srcMd5) {
                AppLogger.log("SMoveOutJob", "Target File Exists")
                removeMediaRecord(media)
                media.targetPath = tgtPath
                media.aptState = -1
                notifyMediaChanged(media)
                return 0
            }

            tgtPath = FileUtils3.replaceFileName(tgtPath, media.uid)
        }
        val srcFile = File(srcMediaPath)
        // A missing or empty source still has its record removed and counts as moved.
        if (!srcFile.exists() || srcFile.length() <= 0) {
            removeMediaRecord(media)
            return 0
        }

        if (!StorageChecker.hasEnoughSpace(app, srcFile, tgtFile)) {
            return 1
        }

        if (StorageChecker.isPathUnavailable(tgtPath)) {
            return 2
        }

        if (media.aptState < 0) {
            media.aptState = 0
            notifyMediaChanged(media)
        }

        var errCode = -1

        FileCipher.decryptFile(GlobalApp.getInstance().iv, GlobalApp.getInstance().key, srcMediaPath, tgtPath, { cur, total ->
            media.aptProgress = cur.toFloat() / total * 100
            notifyMediaChanged(media)
        }, {
            errCode = 0
            media.aptState = -1
            notifyMediaChanged(media)
        }, {
            // Error reason 1 marks the state -3 and any other reason marks it -1. Both make the
            // move return 5.
            if (it == 1) {
                media.aptState = -3
            } else {
                media.aptState = -1
            }
            errCode = 5
            notifyMediaChanged(media)
        }) {
            cancelFlag.get()
        }

        if (errCode == 0) {
            // The restored file keeps the source's modification time.
            File(tgtPath).setLastModified(srcFile.lastModified())

            // Above Q only a scan is requested. On Q and below, a MediaStore entry is inserted
            // before the scan.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                MediaScanner.scanMediaFile(app, tgtPath, media.mimeType)
            } else {
                media.insertMediaStore(app, tgtPath)
                MediaScanner.scanMediaFile(app, tgtPath, media.mimeType)
            }
            removeMediaRecord(media)
            media.targetPath = tgtPath
        }

        return errCode
    }

    private fun removeMediaRecord(item: SMedia) {
        item.deleteAllFile(app)

        VaultMediaHelper.markMediaDeleted(item)
        // Removing the album's cover media clears its hotMediaId, updates lastTime and marks the
        // album synced.
        if (album.hotMediaId == item.uid) {
            album.hotMediaId = ""
            album.lastTime = System.currentTimeMillis()

            AlbumHelper.markSynced(album)
        }

        position ++
    }

    private fun notifyMediaChanged(media: SMedia) {
        // Callbacks are posted through this manager's handler instead of being called directly on
        // the worker thread.
        BaseHandler.handlerOf(this).post {
            for (callback in callbacks) {
                callback.onMediaUpdated(media)
            }
        }
    }

    companion object {
        /**
         * A lazily created single instance. The private constructor leaves this as the only way to
         * get a manager.
         */
        val instance: VaultMoveOutManager by lazy { VaultMoveOutManager() }

        @JvmName("obtainInstance") fun getInstance(): VaultMoveOutManager = instance
    }
}

/*
 * Imports a batch of media items into an encrypted vault album and reports progress to listeners.
 * Callers set the album and items, then onRelease starts a background coroutine that walks the
 * items in order. Each item is read from its content URI or its file path, encrypted to its vault
 * path with a JSON header and preview bytes, stored via MediaDao, and counted in position. The
 * loop ends on cancelFlag, the end of the list or the first nonzero result code. MoveCallback
 * listeners get per-item changes posted through BaseHandler and a final completion flag on the
 * main dispatcher.
 */
package com.alvato.applock.modules.vault

import androidx.annotation.WorkerThread
import app.base.BaseHandler
import app.broadcast.LocalBroadcaster
import app.crypto.file.FileCipher
import app.media.info.MediaFileHelper
import app.media.info.MediaInfo
import app.util.FileNameUtils
import app.util.MediaScanner
import app.util.StorageChecker
import app.util.SystemInfoUtils
import app.util.UriMd5Helper
import analytics.AnalyticsLogger
import com.alvato.applock.app.GlobalApp
import com.alvato.support.core.exts.closeSafely
import com.alvato.support.core.exts.deleteFile
import com.alvato.support.core.exts.getFileMD5
import com.alvato.support.core.exts.nextSafe
import com.alvato.support.core.exts.openCRInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VaultMoveManager private constructor(): VaultTaskBase() {

    /**
     * onMoveStarted runs on the thread that calls onRelease. onMediaMoved and onMoveError are
     * posted through BaseHandler. onAllMovedChanged runs on Dispatchers.Main once the loop ends.
     */
    interface MoveCallback {
        fun onMoveStarted()
        fun onMediaMoved(media: MediaInfo)
        fun onMoveError(code: Int)
        fun onAllMovedChanged(complete: Boolean)
    }

    /**
     * addCallback keeps this list free of duplicates; every notification walks all registered
     * listeners.
     */
    private val callbacks: MutableList<MoveCallback> by lazy { ArrayList<MoveCallback>() }
    private val medias: MutableList<MediaInfo> by lazy { ArrayList<MediaInfo>() }

    /**
     * Resets position to 0 so that isComplete measures only this batch; any previously set items
     * are replaced.
     */
    fun setAlbumWithMedia(album: SAlbum, media: MediaInfo) {
        position = 0
        this.album = album
        this.medias.clear()
        this.medias.add(media)
    }

    fun setAlbumWithMedias(album: SAlbum, medias: List<MediaInfo>) {
        this.position = 0
        this.album = album
        this.medias.clear()
        this.medias.addAll(medias)
    }

    /**
     * Clears position, album and items back to an empty state.
     */
    override fun onPrepare() {
        super.onPrepare()
        position = 0
        album = SAlbum.createEmpty()
        medias.clear()
    }

    override fun onRelease() {
        super.onRelease()
        val strongSelf = this
        // Clears the flag before launching, so a cancel from an earlier run does not stop this one
        // at once.
        cancelFlag.set(false)
        callbacks.forEach {
            it.onMoveStarted()
        }
        GlobalScope.launch(Dispatchers.IO) {
            delay(500L)
            val iterator = strongSelf.medias.iterator()
            while (strongSelf.cancelFlag.get().not() && iterator.hasNext()) {
                // A null from nextSafe is logged as an analytics event and ends the loop without
                // an error callback.
                val mi = iterator.nextSafe()
                if (mi == null) {
                    AnalyticsLogger.logStringEvent(strongSelf.app, "crash_movein_next")
                    break
                }

                val code = if (mi.isViaQuery()) {
                    strongSelf.importFromUri(mi)
                } else {
                    strongSelf.importFromFile(mi)
                }

                // Cancellation is checked before the code, so an item interrupted by cancel is not
                // reported through onMoveError.
                if (strongSelf.cancelFlag.get()) {
                    break
                }

                // The first failing item stops the batch; later items are not attempted.
                if (code != 0) {
                    BaseHandler.handlerOf(strongSelf).post {
                        strongSelf.callbacks.forEach {
                            it.onMoveError(code)
                        }
                    }
                    break
                }
            }

            // Runs however the loop ended: cancel, error, null item or end of list.
            withContext(Dispatchers.Main) {
                LocalBroadcaster.instance.sendCloudSyncFinish()
                strongSelf.callbacks.forEach {
                    it.onAllMovedChanged(strongSelf.isComplete())
                }
            }
        }
    }


    /**
     * position grows only on a successful import. With 3 items where the second fails, position is
     * 1, so this returns false. An empty list gives 0 == 0, which returns true.
     */
    fun isComplete(): Boolean {
        return medias.size == position
    }

    fun addCallback(callback: MoveCallback) {
        if (callbacks.contains(callback)) {
            return
        }
        callbacks.add(callback)
    }

    fun removeCallback(callback: MoveCallback) {
        callbacks.remove(callback)
    }


    /**
     * Returns a separate list, so callers can iterate it without touching the internal list.
     */
    fun copyMedias(): List<MediaInfo> {
        val result = ArrayList<MediaInfo>()
        result.addAll(medias)
        return result
    }

    @WorkerThread
    private fun importFromUri(info: MediaInfo): Int {
        // Returns -1 when the item has no URI.
        val uri = info.uri ?: return -1

        MediaFileHelper.fillMediaInfo(app, uri, info)
        val md5 = UriMd5Helper.instance.computeMd5(app, uri)
        val sourcePath = SystemInfoUtils.instance.toRelativePath(VaultMediaHelper.getDisplayName(info))

        val curTime = System.currentTimeMillis()

        val media = SMedia().apply {
            albumId = info.getBucketName(album.uid)
            uid = FileNameUtils.instance.buildUid(curTime)
            mimeType = info.mimeType
            name = info.name
            srcSize = info.fileSize
            orientation = info.orientation
            width = info.width
            height = info.height
            duration = info.duration
            attrArtist = info.artist
            attrAlbum = info.album
            srcPath = sourcePath
            srcMd5 = md5
            dateToken = info.dateModified
            lastTime = curTime
            sortId = curTime.toString()
        }

        val strDstPath = media.getMediaPath(app)
        val dstFile = File(strDstPath)

        var isOk = -1

        val inStream = app.openCRInputStream(uri) ?: return isOk

        // Replaces the size from fillMediaInfo with available() on the opened stream; the
        // free-space check uses this value.
        media.srcSize = inStream.available().toLong()

        // Result codes here: 1 for no free space, 3 when the destination exists, 4 when it is a
        // directory. The stream is closed before each early return.
        if (StorageChecker.instance.hasFreeSpace(app, media.srcSize, dstFile).not()) {
            inStream.closeSafely()
            return 1
        }

        if (dstFile.exists()) {
            inStream.closeSafely()
            return 3
        }

        if (dstFile.isDirectory) {
            inStream.closeSafely()
            return 4
        }


        val strJson = VaultMediaHelper.buildUploadJson(info, md5, media.uid)
        val thumbAry = info.getPreviewBytes(app)

        // A negative sortIndex is reset to 0 and listeners are told before encryption begins.
        if (info.sortIndex < 0) {
            info.sortIndex = 0
            notifyMediaChanged(info)
        }

        // The result comes from isOk, which these lambdas set: 0 on success, 5 on failure, and -1
        // if neither runs. Progress is current/total × 100, so 512 of 2048 gives 25.0.
        FileCipher.encryptStreamWithText(
            GlobalApp.instance.iv,
            GlobalApp.instance.key,
            inStream,
            dstFile.absolutePath,
            strJson,
            thumbAry,
            { current, total ->
                info.scale = current.toFloat() / total * 100
                notifyMediaChanged(info)
            },
            {
                isOk = 0
                info.albumId = strDstPath
                info.sortIndex = -1
                notifyMediaChanged(info)
            },
            {
                // A failure argument of 1 marks the item with sortIndex -3; any other value sets
                // -1.
                isOk = 5
                if (it == 1) {
                    info.sortIndex = -3
                } else {
                    info.sortIndex = -1
                }
                notifyMediaChanged(info)
            },
            {
                // Lets the cipher poll cancelFlag, so a cancel from another thread can stop a
                // single item partway.
                return@encryptStreamWithText cancelFlag.get()
            }
        )

        // The record is stored and position advanced only on success; isComplete depends on this.
        if (isOk == 0) {
            MediaDao.insertMedia(media)
            position += 1
        }

        return isOk
    }

    @WorkerThread
    private fun importFromFile(info: MediaInfo): Int {
        // Returns -1 for items that are not album media.
        if (info.isAlbumMedia().not()) {
            return -1
        }

        MediaFileHelper.fillMediaInfoFromPath(info)

        val srcMd5 = info.path.getFileMD5()
        val sourcePath = SystemInfoUtils.instance.toRelativePath(VaultMediaHelper.getDisplayName(info))


        val curTime = System.currentTimeMillis()
        val media = SMedia().apply {
            albumId = info.getBucketName(album.uid)
            uid = FileNameUtils.instance.buildUid(curTime)
            mimeType = info.mimeType
            name = info.name
            srcSize = info.fileSize
            orientation = info.orientation
            width = info.width
            height = info.height
            duration = info.duration
            attrArtist = info.artist
            attrAlbum = info.album
            srcPath = sourcePath
            this.srcMd5 = srcMd5
            dateToken = info.dateModified
            lastTime = curTime
            sortId = curTime.toString()
        }

        val strDstFile = media.getMediaPath(app)

        var isOk = -1

        val srcFile = File(info.path)
        val dstFile = File(strDstFile)

        // Returns 1 when the source is missing or empty. The later checks return 2 when
        // StorageChecker.moveFile returns false, 3 when the path is already imported, 4 when the
        // destination exists and 5 when it is a directory.
        if (srcFile.exists().not() || srcFile.length() <= 0) {
            return 1
        }

        if (StorageChecker.instance.moveFile(app, srcFile, dstFile).not()) {
            return 2
        }

        if (StorageChecker.instance.isAlreadyImported(info.path)) {
            return 3
        }

        if (dstFile.exists()) {
            return 4
        }

        if (dstFile.isDirectory) {
            return 5
        }

        // The stored size is read again from the source file, after the checks above.
        media.srcSize = srcFile.length()

        val strJson = VaultMediaHelper.buildUploadJson(info, srcMd5, media.uid)
        val thumbAry = info.getThumbnailBytes(app)

        if (info.sortIndex < 0) {
            info.sortIndex = 0
            notifyMediaChanged(info)
        }

        FileCipher.encryptFileWithText(
            GlobalApp.instance.iv,
            GlobalApp.instance.key,
            info.path,
            dstFile.absolutePath,
            strJson,
            thumbAry,
            { current, total ->
                info.scale = current.toFloat() / total * 100
                notifyMediaChanged(info)
            },
            {
                isOk = 0
                info.albumId = strDstFile
                info.sortIndex = -1
                notifyMediaChanged(info)
            },
            {
                isOk = 5
                if (it == 1) {
                    info.sortIndex = -3
                } else {
                    info.sortIndex = -1
                }
                notifyMediaChanged(info)
            },
            {
                return@encryptFileWithText cancelFlag.get()
            }
        )

        // On success the vault file takes the source's modification time. The source is then
        // deleted by path and through info.deleteFile. When that deletion reports no rows (count ≤
        // 0), the path is rescanned so the media index sees the change.
        if (isOk == 0) {
            dstFile.setLastModified(srcFile.lastModified())
            info.path.deleteFile()
            val intDelCount = info.deleteFile(app)
            if (intDelCount <= 0) {
                MediaScanner.scanMediaFile(app, info.path, info.mimeType)
            }

            MediaDao.insertMedia(media)
            position += 1
        }
        return isOk
    }

    /**
     * Each change is posted separately, so listeners run on the handler's thread and receive the
     * same MediaInfo object.
     */
    private fun notifyMediaChanged(media: MediaInfo) {
        BaseHandler.handlerOf(this).post {
            callbacks.forEach {
                it.onMediaMoved(media)
            }
        }
    }


    /**
     * All three accessors return one lazily created instance; the instance property's getter is
     * exposed to Java as obtainInstance.
     */
    companion object {
        private val sharedInstance by lazy {
            VaultMoveManager()
        }

        fun getInstance(): VaultMoveManager {
            return sharedInstance
        }

        @get:JvmName("obtainInstance") val instance: VaultMoveManager get() = sharedInstance

        fun get(): VaultMoveManager = sharedInstance
    }

}

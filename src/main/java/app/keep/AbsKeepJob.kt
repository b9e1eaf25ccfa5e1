/*
 * Backs up the vault's albums and media to external storage and restores them from it. startKeep
 * reads the undeleted albums and media, saves them through KeepUtils, asks KeepUtils to delete
 * cloud-existing files, then copies each media file out. startRestore loads the saved data,
 * inserts the albums, filters restorable media and copies each file back into the app. It reports
 * start, progress, bytes and outcome through empty hooks that subclasses override. The shared
 * cancelled flag stops both loops between files and is polled during copies, and subclasses set
 * running around a run.
 */
package app.keep

import android.os.SystemClock
import androidx.annotation.WorkerThread
import app.base.BaseHandler
import app.log.AppLogger
import app.util.FileUtils3
import app.util.StorageChecker
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 检测保险箱数据，并备份到外置存储中
 */
abstract class AbsKeepJob : BaseHandler() {
    protected val app: GlobalApp by lazy { GlobalApp.getInstance() }
    /**
     * Checked before each file in both loops and polled by the copy routines, so a copy can also
     * stop partway through.
     */
    protected val cancelled: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set and cleared by subclasses around a run, and exposed read-only through isRunning.
     */
    protected val running: AtomicBoolean = AtomicBoolean(false)

    val isRunning: Boolean
        get() = running.get()

    open fun startJob() {

    }

    open fun autoStart() {

    }

    @WorkerThread
    protected open fun startKeep() {
        AppLogger.i(TAG, "doStartKeep")
        val albums = AlbumDao.listUndeleted()
        val medias = MediaDao.getUndeletedMedia()

        // The album and media records are saved before any file is copied, so the saved list
        // covers every undeleted item even if the copy loop is cancelled.
        KeepUtils.saveKeepData(albums, medias)
        KeepUtils.deleteCloudExistFiles(KeepUtils.mapMediasByUid(medias))
        for (media in medias) {
            if (cancelled.get()) break
            keepMedia(media)
        }
    }

    @WorkerThread
    protected open fun startRestore() {
        AppLogger.i(TAG, "doStartRestore")
        val keepData = KeepUtils.loadKeepData()

        restoreAlbums(keepData.first)
        val medias = KeepUtils.filterRestorableMedias(app, keepData.second)
        restoreMedia(medias)
    }

    @WorkerThread
    protected open fun keepMedia(media: SMedia) {
        if (media.isCloudExist) return
        val srcPath = media.getMediaPath(app)
        val dstPath = media.getSDMediaPath()

        try {
            val srcFile = File(srcPath)
            val dstFile = File(dstPath)
            if (!srcFile.exists() || srcFile.length() <= 0) {
                AppLogger.d(TAG, "KeepMedia SrcFile Not Exists")
                return
            }
            // A destination of the same length counts as already backed up, so a 2048-byte source
            // with a 2048-byte copy is skipped, while a 1000-byte partial copy is copied again.
            if (dstFile.exists() && dstFile.length() == srcFile.length()) {
                AppLogger.d(TAG, "KeepMedia DstFile Yet Exists")
                return
            }
            if (!StorageChecker.hasEnoughSpace(app, srcFile, dstFile)) {
                AppLogger.d(TAG, "KeepMedia Not Enough Local")
                return
            }
            val ret = FileUtils3.copyFileCancelable(srcPath, dstPath) {
                cancelled.get()
            }
            if (ret) {
                AppLogger.d(TAG, "KeepMedia CopyFile Yet Succeed")
            }
        }catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @WorkerThread
    protected open fun onRestoreStart(total: Int, totalSize: Long) {

    }

    @WorkerThread
    protected open fun onProgress(total: Int, current: Int) {

    }

    @WorkerThread
    protected open fun onBytesRestored(bytes: Long) {

    }

    @WorkerThread
    protected open fun onRestoreSucceeded() {

    }

    @WorkerThread
    protected open fun onRestoreFailed(reason: Int) {

    }

    @WorkerThread
    protected open fun restoreMedia(medias: List<SMedia>) {
        AppLogger.i(TAG, "doRestoreMedia")
        val total: Int = medias.size
        var index: Int = 0
        var errCode: Int = -1

        onRestoreStart(medias.size, KeepUtils.calculateTotalSize(medias))

        SystemClock.sleep(500)
        for (media in medias) {
            if (cancelled.get()) {
                break
            }
            errCode = restoreFile(media)
            // Code 102 means the backup file is missing or empty, so the media is skipped without
            // inserting its record but still advances progress. Any other nonzero code ends the
            // loop, and the code of the last file tried decides between success and failure.
            if (errCode == 102) {
                onProgress(total, ++index)
                continue
            }
            if (errCode != 0) {
                break
            }
            // A database record is inserted only after its file is in place or the media is
            // cloud-held.
            MediaDao.insertIfAbsent(media)
            onProgress(total, ++index)
        }
        AppLogger.i(TAG, "doRestoreMedia RespCode:$errCode")
        if (errCode == 0) {
            onRestoreSucceeded()
        } else {
            onRestoreFailed(errCode)
        }
    }

    @WorkerThread
    protected open fun restoreFile(media: SMedia): Int {
        // Cloud-held media need no file copy and count as a success.
        if (media.isCloudExist) {
            AppLogger.d(TAG, "RestoreFile Cloud Exist")
            return 0
        }
        var errCode = -1
        val sdPath = media.getSDMediaPath()
        val appPath = media.getMediaPath(app)
        try {
            val srcFile = File(sdPath)
            val dstFile = File(appPath)
            if (!srcFile.exists() || srcFile.length() <= 0) {
                AppLogger.d(TAG, "RestoreFile SrcFile Not Exists")
                return 102
            }
            // A non-empty local file is kept as it is, and its length is still reported so the
            // byte progress counts it.
            if (dstFile.exists() && dstFile.length() > 0) {
                AppLogger.d(TAG, "RestoreFile DstFile Yet Exists")
                onBytesRestored(dstFile.length())
                return 0
            }
            if (!StorageChecker.hasEnoughSpace(app, srcFile, dstFile)) {
                AppLogger.d(TAG, "RestoreFile Not Enough Local")
                return 101
            }
            var lastCopied = 0L
            // Each callback reports bytesWritten minus the previous value, so values of 4096 and
            // then 10240 report 4096 and 6144.
            FileUtils3.copyFileWithProgress(sdPath, appPath, { bytesWritten, total ->
                val deltaBytes = bytesWritten - lastCopied
                lastCopied = bytesWritten
                onBytesRestored(deltaBytes)
            }, {
                errCode = 0
            },  { code ->
                errCode = if (code == 1) 1 else -1
            }, {
                cancelled.get()
            })
        }catch (e: Throwable) {
            e.printStackTrace()
        }
        return errCode
    }

    @WorkerThread
    protected open fun restoreAlbums(albums: List<SAlbum>) {
        AppLogger.i(TAG, "doRestoreAlbum")
        for (album in albums) {
            AlbumDao.insertIfAbsent(album)
        }
    }

    companion object {
        private const val TAG = "AbsKeepJob"
    }
}

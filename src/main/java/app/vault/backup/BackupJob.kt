/*
 * Runs one backup of the vault into a single zip file on a background executor and reports
 * progress to a listener through handler. start() uses the running flag to ignore calls that would
 * overlap a run. doBackup collects undeleted albums and the media whose files exist, checks free
 * space, then streams each media file into its own entry and appends the encrypted config entry
 * last. Cancellation, a write failure or an exception deletes the partial zip and reports a result
 * code. The single shared instance comes from the companion object.
 */
package app.vault.backup

import android.os.SystemClock
import androidx.annotation.WorkerThread
import app.log.Logger
import app.util.StorageChecker
import app.storage.PathHelper
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.support.core.exts.CallbackAsyncTask
import com.alvato.support.core.exts.executeSafe
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Result codes passed to [BackupProgressListener.onError]:
 * 1 = cancelled, 101 = not enough space, -1 = failure.
 */
class BackupJob private constructor() : BackupBaseJob() {
    /**
     * Callbacks are posted through handler rather than called directly on the worker thread.
     */
    var listener: BackupProgressListener? = null

    /**
     * Returns 0 when the config entry is written and -1 on any error; the stream is left open for
     * the caller to close.
     */
    private fun writeConfig(stream: ZipOutputStream, json: String): Int {
        return try {
            stream.putNextEntry(ZipEntry("config.json"))
            stream.write(json.toByteArray())
            stream.flush()
            stream.closeEntry()
            0
        } catch (e: Throwable) {
            e.printStackTrace()
            -1
        }
    }

    @WorkerThread
    private fun doBackup() {
        Logger.log("BackupJob", "**** Backup Begin ****")
        val albums = AlbumDao.listUndeleted()
        val allMedias = MediaDao.getUndeletedMedia()
        val medias = VaultMediaHelper.filterExistingMedias(app, allMedias)
        totalBytes = VaultMediaHelper.getTotalFileSize(app, medias)
        totalCount = medias.size
        // The counters are reset because the one shared instance is reused across runs.
        processedBytes = 0
        processedCount = 0
        handler.post { listener?.onPrepared(totalCount, totalBytes) }
        SystemClock.sleep(1_000)
        val backupFile = File(PathHelper.getBackupPath())
        // The earlier backup is removed before the space check, so a failed check leaves no backup
        // file behind.
        if (backupFile.exists()) backupFile.delete()
        // The srcSize sums and a fixed 50 MiB allowance for the config. For example, srcSize 20 MiB
        // requires 70 MiB free.
        val estimatedSize = BackupConfig.estimateSize(medias)
        if (!StorageChecker.hasEnoughSpace(app, estimatedSize, backupFile)) {
            handler.post { listener?.onError(101) }
            return
        }
        val configJson = BackupConfig.buildConfig(albums, medias, totalBytes)
        var zipOutputStream: ZipOutputStream? = null
        try {
            backupFile.parentFile?.mkdirs()
            zipOutputStream =
                ZipOutputStream(FileOutputStream(backupFile))
            for (media in medias) {
                if (cancelled.get()) {
                    backupFile.delete()
                    handler.post { listener?.onError(1) }
                    return
                }
                // A nonzero code, 1 for cancellation in the middle of a file or -1 for failure, is
                // passed to the listener unchanged.
                val code = writeMediaFile(zipOutputStream, media.getMediaPath(app))
                if (code != 0) {
                    backupFile.delete()
                    handler.post { listener?.onError(code) }
                    return
                }
                processedCount++
                handler.post { listener?.onProgressCount(totalCount, processedCount) }
            }
            // The config entry goes last, after all media files
            val configCode = writeConfig(zipOutputStream, configJson)
            if (configCode != 0) {
                backupFile.delete()
                handler.post { listener?.onError(configCode) }
                return
            }
            // Closing before onSuccess writes the end of the zip; the closeQuietly in finally then
            // closes a stream that is already closed.
            zipOutputStream.close()
            handler.post { listener?.onSuccess() }
            Logger.log("BackupJob", "**** Backup END ****")
        } catch (e: Throwable) {
            e.printStackTrace()
            backupFile.delete()
            handler.post { listener?.onError(-1) }
        } finally {
            closeQuietly(zipOutputStream)
        }
    }

    /** Returns 0 on success, 1 when cancelled, -1 on failure. */
    @WorkerThread
    private fun writeMediaFile(stream: ZipOutputStream, mediaPath: String): Int {
        val file = File(mediaPath)
        var inputStream: BufferedInputStream? = null
        var bytesRead: Int
        var result = 0
        try {
            stream.putNextEntry(ZipEntry(file.name))
            inputStream = BufferedInputStream(FileInputStream(file))
            // Copies in 1 MiB chunks and checks the cancel flag before each read, so a cancel
            // takes effect within one chunk.
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                if (cancelled.get()) {
                    result = 1
                    break
                }
                bytesRead = inputStream.read(buffer)
                if (bytesRead == -1) break
                stream.write(buffer, 0, bytesRead)
                processedBytes += bytesRead
                // processedBytes adds up across all files of the run, not per file.
                handler.post { listener?.onBytesProgress(totalBytes, processedBytes) }
            }
            stream.flush()
            stream.closeEntry()
            return result
        } catch (e: Throwable) {
            e.printStackTrace()
            return -1
        } finally {
            closeQuietly(inputStream)
        }
    }

    override fun start() {
        super.start()
        // A call during an active run is ignored, and cancelled is cleared so a cancel from an
        // earlier run does not stop this one.
        if (running.get()) return
        running.set(true)
        cancelled.set(false)
        val task = CallbackAsyncTask<Any, Any, Boolean>()

        task.setPreExecuteBlock { }

        task.setBackgroundBlock {
            doBackup()
            true
        }

        task.setPostExecuteBlock {
            // Cleared once the background block finishes, which lets a later start() run again.
            running.set(false)
        }

        task.executeSafe(GlobalApp.getInstance().getExecutor())
    }

    /**
     * Both accessors return the same lazily created instance; JvmName exposes getInstance to Java
     * callers as instanceOf().
     */
    companion object BackupJobHolder {
        private val instance by lazy { BackupJob() }

        fun get(): BackupJob = instance

        @JvmName("instanceOf")
        fun getInstance(): BackupJob = instance
    }
}

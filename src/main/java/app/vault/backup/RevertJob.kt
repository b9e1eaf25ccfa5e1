/*
 * Restores a vault backup archive into the album and media databases and the vault's file paths.
 * start() runs runRevert once on the app's serial executor. runRevert reads and decrypts
 * config.json, restores every album, then restores each media record by copying the zip entry
 * named by its uid. Byte and count totals and the running and cancelled flags come from
 * BackupBaseJob and are shared by the copy loop and the posted listener callbacks. Error codes
 * passed to the listener are 1 for cancelled, -1 for failure and 101 for too little storage.
 */
package app.vault.backup

import android.os.SystemClock
import androidx.annotation.WorkerThread
import app.base.BaseHandler
import app.broadcast.LocalBroadcaster
import app.cloud.CloudPrefs
import app.crypto.file.mkdirsParent as ensureParentExists
import app.helper.CloudFileFactory
import app.log.AppLogger
import app.storage.PathHelper
import app.util.StorageChecker
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.support.core.exts.CallbackAsyncTask
import com.alvato.support.core.exts.executeSafe
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * A single lazily created instance, so every caller shares one set of running and cancelled flags
 * and one listener.
 */
class RevertJob private constructor() : BackupBaseJob() {
    companion object {
        val instance by lazy { RevertJob() }

        fun get(): RevertJob = instance
    }

    /**
     * Callbacks are posted through handler and read this field when they run, so a listener set or
     * cleared mid-restore takes effect for later posts.
     */
    var listener: RestoreProgressListener? = null

    @WorkerThread
    private fun restoreAlbum(album: SAlbum) {
        // Albums are matched by uid. A missing album is inserted. An existing one with the same
        // lastTime only has cloud ids filled and nothing is saved. Otherwise the backup copy takes
        // the existing cloud ids, has delete and sync states reset and lastTime set to now, and
        // then overwrites the stored row.
        val ta = AlbumDao.findByUid(album.uid)
        if (ta == null) {
            AppLogger.log("RevertJob", "**** Album Not Exists ****")
            album.fitState = 1
            AlbumDao.insert(album)
        } else {
            if (ta.lastTime == album.lastTime) {
                AlbumHelper.fillCloudIdFrom(ta, album)
                AppLogger.log("RevertJob", "**** Album Same Perfect ****")
            } else {
                AppLogger.log("RevertJob", "**** Album Same Update ****")
                album.fillCloudId(ta)
                album.delState = 0
                album.synState = 0
                album.lastTime = System.currentTimeMillis()
                album.fitState = 1
                AlbumDao.update(album)
            }
        }
    }

    private fun restoreMedia(file: ZipFile, media: SMedia): Int {
        // A media with no entry in the archive is skipped and returns 0, so the caller still
        // counts it but its bytes never reach processedBytes.
        val zipEntry = file.getEntry(media.uid)
        if (zipEntry == null) {
            return 0
        }
        val path = media.getMediaPath(app)
        val tm = media.targetMedia
        // With no existing record, the file is copied to this media's own path and the row is
        // inserted only when the copy returned 0. A 1 or -1 is passed straight back to abort the
        // restore.
        if (tm == null) {
            AppLogger.log("RevertJob", "**** Media Not Exists ****")
            val r = copyEntry(file, zipEntry, path)
            if (r != 0) return r

            media.ackBackupState()
            media.fitState = 1
            MediaDao.insertMedia(media)
        } else {
            val tp = tm.getMediaPath(app)
            val tf = File(tp)
            var ret = 0
            // An existing file at least srcSize long is kept; for example, srcSize 500 and a
            // 500-byte file skip the copy. Its length is still added so the byte progress can
            // reach totalBytes.
            if (tf.exists() && tf.length() >= media.srcSize) {
                AppLogger.log("RevertJob", "**** Media File Exists ****")
                processedBytes += tf.length()
                handler.post {
                    listener?.onRestoreBytes(totalBytes, processedBytes)
                }
            } else {
                AppLogger.log("RevertJob", "**** Media File Copy ****")
                ret = copyEntry(file, zipEntry, tp)
                if (ret != 0) return ret
            }

            // Only a record with the same uid and lastTime keeps its stored row untouched. Any
            // difference rewrites the existing record with reset states and the current time.
            if (media.uid == tm.uid && media.lastTime == tm.lastTime) {
                VaultMediaHelper.fillCloudId(tm, media)
                AppLogger.log("RevertJob", "**** Media Same Perfect ****")
            } else {
                AppLogger.log("RevertJob", "**** Media Same Update ****")
                tm.fillCloudId(media)
                tm.ackBackupState()
                tm.delState = 0
                tm.synState = 0
                tm.lastTime = System.currentTimeMillis()
                tm.fitState = 1
                MediaDao.updateMedia(tm)
            }
            return ret
        }

        // Reached only by the insert path after a successful copy.
        return 0
    }

    // Returns 0 when copied, 1 when cancelled, -1 on failure
    @WorkerThread
    private fun copyEntry(file: ZipFile, zipEntry: ZipEntry, target: String): Int {
        val targetFile = File(target)
        targetFile.ensureParentExists()

        var bis: BufferedInputStream? = null
        var bos: BufferedOutputStream? = null

        return try {
            bis = BufferedInputStream(file.getInputStream(zipEntry))
            bos = BufferedOutputStream(FileOutputStream(targetFile))

            // Reads in 1 MiB chunks and posts progress once per chunk. The posted lambda reads
            // processedBytes when it runs, not when it is posted.
            val buffer = ByteArray(1024 * 1024)
            var len: Int
            var result = 0

            while (true) {
                len = bis.read(buffer)
                // Cancellation is checked after each read and before the write, so the chunk just
                // read is dropped. The target keeps only what was already written.
                if (cancelled.get()) {
                    result = 1
                    break
                }

                if (len == -1) {
                    break
                }

                bos.write(buffer, 0, len)

                processedBytes += len
                handler.post {
                    listener?.onRestoreBytes(totalBytes, processedBytes)
                }
            }

            bos.flush()
            result

        } catch (e: Throwable) {
            // Any failure, including opening either stream, yields -1. The finally block closes
            // both streams whichever path is taken.
            e.printStackTrace()

            -1
        } finally {
            closeQuietly(bis)
            closeQuietly(bos)
        }
    }

    @WorkerThread
    private fun readConfig(file: ZipFile): String {
        // If config.json is absent, getEntry returns null and getInputStream throws. That is
        // caught and yields an empty string, which runRevert reports as -1.
        val cfgEntry = file.getEntry("config.json")
        var br: BufferedReader? = null
        val cfgJson = try {
            br = BufferedReader(InputStreamReader(file.getInputStream(cfgEntry)))
            br.readText()
        } catch (e: Throwable) {
            e.printStackTrace()
            ""
        } finally {
            closeQuietly(br)
        }

        // Only non-empty text is decrypted. An empty result stays empty so the caller can detect
        // the failure.
        return if (cfgJson.isNotEmpty()) CloudFileFactory.decrypt(cfgJson) else cfgJson
    }

    @WorkerThread
    private fun runRevert() {
        AppLogger.log("RevertJob", "**** Revert Begin ****")
        val bkFile = File(PathHelper.getBackupPath())
        // The whole archive's size is used as the space that must be free before restoring.
        if (!StorageChecker.hasEnoughSpace(app, bkFile.length())) {
            // 101: storage check failed
            handler.post {
                listener?.onRestoreError(101)
            }
            return
        }

        var file: ZipFile? = null
        try {
            file = ZipFile(bkFile)
            val json = readConfig(file)
            if (json.isEmpty()) {
                handler.post { listener?.onRestoreError(-1) }
                return
            }

            val cfg = JSONObject(json)
            val albums = BackupConfig.parseAlbums(cfg)
            val medias = BackupConfig.parseMedias(cfg)

            // totalBytes is taken from the config's "bytes" value rather than summed from the
            // media. A missing key throws and ends in the -1 error below.
            totalBytes = cfg.getLong("bytes")
            totalCount = medias.size
            processedBytes = 0
            processedCount = 0

            handler.post {
                listener?.onRestorePrepared(totalCount, totalBytes)
            }

            SystemClock.sleep(1000)
            // All albums are restored before any media and without cancellation checks.
            for (album in albums) {
                restoreAlbum(album)
            }

            for (media in medias) {
                // Cancellation is checked before each media as well as inside copyEntry. Both
                // paths report 1 and return without deleting the archive.
                if (cancelled.get()) {
                    handler.post { listener?.onRestoreError(1) }
                    return
                }

                val ret = restoreMedia(file, media)
                if (ret != 0) {
                    handler.post { listener?.onRestoreError(ret) }
                    return
                }

                processedCount++

                handler.post {
                    listener?.onRestoreCount(totalCount, processedCount)
                }
            }

            // The archive is deleted only after every media item has been restored without error.
            bkFile.delete()

            handler.post {
                listener?.onRestoreSuccess()
            }
        } catch (e: Throwable) {
            e.printStackTrace()

            handler.post {
                listener?.onRestoreError(-1)
            }
        } finally {
            // Runs on the early returns too, so the ZipFile is closed on every path after it
            // opens.
            file?.close()
        }

        AppLogger.log("RevertJob", "**** Revert End ****")
    }

    override fun start() {
        super.start()
        // A call made while a restore is running returns here without queuing another task.
        if (running.get()) return

        running.set(true)
        cancelled.set(false)

        CallbackAsyncTask<Any, Any, Boolean>().apply {
            setPreExecuteBlock {

            }
            setBackgroundBlock {
                runRevert()

                true
            }
            // runRevert catches its own errors, so this block runs after success, error or cancel
            // alike. It clears the running flag, resets the cloud auto-sync time and sync tag, and
            // announces changed files.
            setPostExecuteBlock {
                running.set(false)

                CloudPrefs.setAutoSyncTime(app, 0)
                CloudPrefs.clearSyncTag(app)
                LocalBroadcaster.sendFilesChanged()
            }
        }.executeSafe(GlobalApp.instance.serialExecutor)
    }
}

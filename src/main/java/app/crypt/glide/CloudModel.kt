/*
 * Describes one encrypted cloud image by its cloudId, together with the key and iv used to decrypt
 * it, and manages a local thumbnail file for that image. getCachePath gives the file location, and
 * loadToCache, loadBitmap and CloudFetcher all read or write that same file.
 */
package app.crypt.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.WorkerThread
import app.crypto.file.FileCipher
import app.util.FileUtils3
import app.util.SystemInfoUtils
import com.alvato.support.core.exts.isFileAvailable
import com.alvato.support.core.exts.toTextMD5
import drive.rest.DriveClient

class CloudModel(private val cloudId: String, private val key: ByteArray, private val iv: ByteArray) {

    @WorkerThread
    fun loadToCache(ctx: Context, token: String): String? {
        val ctxFile = getCachePath(ctx)
        // An existing file is returned without any download; if the download fails, no file is
        // written and null is returned.
        return if (ctxFile.isFileAvailable()) {
            ctxFile
        } else {
            val bytes = downloadDecrypted(token)
            if (bytes != null) {
                FileUtils3.writeBytes(bytes, ctxFile)
                ctxFile
            } else {
                null
            }
        }
    }

    @WorkerThread
    fun downloadDecrypted(token: String): ByteArray? {
        return try {
            // A null stream from DriveClient means there is nothing to read. Any Throwable raised
            // while opening or decrypting is printed and turned into null, so callers see every
            // failure as a null result.
            val stream = DriveClient.openInputStream(token, cloudId) ?: return null
            FileCipher.decryptSmallStream(key, iv, stream)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    @WorkerThread
    fun loadBitmap(ctx: Context): Bitmap? {
        val ctxFile = getCachePath(ctx)
        return if (ctxFile.isFileAvailable()) {
            ctxFile.run { BitmapFactory.decodeFile(this) }
        } else {
            null
        }
    }

    fun getCachePath(ctx: Context): String {
        return SystemInfoUtils.getThumbPath(ctx, cloudId.toTextMD5())
    }

    /**
     * Only cloudId decides equality and the hash, while key and iv are ignored, so two models with
     * the same cloudId share one Glide cache key.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is CloudModel) {
            other.cloudId == this.cloudId
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return this.cloudId.hashCode()
    }
}

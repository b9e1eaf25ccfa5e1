/*
 * Builds and reads the backup manifest. buildConfig serializes albums, media and the byte total
 * into JSON and encrypts the result with CloudFileFactory. parseAlbums and parseMedias read the
 * two arrays back from a JSON object. estimateSize gives the free space a backup needs, and
 * getResultMessage maps job result codes to user text.
 */
package app.vault.backup

import android.content.Context
import app.helper.CloudFileFactory
import app.storage.PathHelper
import com.alvato.applock.R
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object BackupConfig {

    fun buildConfig(albums: List<SAlbum>, medias: List<SMedia>, totalBytes: Long): String {
        val result = JSONObject()
        // A serialization error is logged, and the partly filled object is still encrypted and
        // returned, so callers may get a config without some keys.
        try {
            val albumsJson = JSONArray().apply {
                albums.forEach { put(AlbumHelper.toJson(it)) }
            }
            result.put("albums", albumsJson)

            val mediasJson = JSONArray().apply {
                medias.forEach { put(VaultMediaHelper.toJson(it)) }
            }
            result.put("medias", mediasJson)

            result.put("bytes", totalBytes)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        val json = result.toString()
        return CloudFileFactory.encrypt(json)
    }

    fun hasBackupFile(): Boolean {
        val file = File(PathHelper.getBackupPath())
        return file.exists() && file.length() > 0
    }

    fun getResultMessage(context: Context, code: Int): String {
        return when (code) {
            // Cancellation (code 1) yields an empty message; -1 and any other unlisted code fall
            // to the generic failure text.
            1 -> ""
            101 -> context.getString(R.string.not_enough_space)
            else -> context.getString(R.string.operation_failed)
        }
    }

    fun estimateSize(medias: List<SMedia>): Long {
        val MAX_CONFIG_FILE_SIZE = 50L * 1024 * 1024
        var mediasSize = 0L
        // onEach is used only for its side effect of summing srcSize; its returned list is
        // ignored.
        medias.onEach { mediasSize += it.srcSize }
        return MAX_CONFIG_FILE_SIZE + mediasSize
    }

    fun parseAlbums(configJson: JSONObject): List<SAlbum> {
        val resultList = mutableListOf<SAlbum>()
        // A missing "albums" array or a malformed entry ends the loop, and albums parsed before
        // the error are still returned.
        try {
            val albumsJson = configJson.getJSONArray("albums")
            for (i in 0 until albumsJson.length()) {
                val albumJson = albumsJson.getJSONObject(i)
                resultList.add(AlbumHelper.fromJson(albumJson))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return resultList
    }

    fun parseMedias(configJson: JSONObject): List<SMedia> {
        val resultList = mutableListOf<SMedia>()
        try {
            val mediasJson = configJson.getJSONArray("medias")
            for (i in 0 until mediasJson.length()) {
                val mediaJson = mediasJson.getJSONObject(i)
                resultList.add(VaultMediaHelper.fromJson(mediaJson))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return resultList
    }
}

/*
 * Pairs the app-wide cipher parameters from GlobalApp with paths, text and player data sources.
 * The model factories give the Glide models what they need to decrypt, and copyFile decrypts one
 * file to a destination. The string helpers round-trip Base64 text. Backup text uses logBytes2 in
 * place of iv, so each encrypt call must be paired with the matching decrypt variant.
 */
package app.helper

import app.crypt.datasource.EncryptedDataSourceFactory
import app.crypt.glide.CloudModel
import app.crypt.glide.FileModel
import app.crypt.glide.GifModel
import app.crypt.glide.PathModel
import app.crypto.file.FileCipher
import com.google.android.exoplayer2.upstream.DataSource
import com.alvato.applock.app.GlobalApp

object CloudFileFactory {
    val instance: CloudFileFactory get() = this

    @JvmStatic
    fun createCloudModel(cloudId: String): CloudModel {
        return CloudModel(
            cloudId,
            GlobalApp.instance.iv,
            GlobalApp.instance.key
        )
    }

    @JvmStatic
    fun createEncryptedFileModel(path: String): FileModel {
        return FileModel(
            path,
            GlobalApp.instance.iv,
            GlobalApp.instance.key
        )
    }

    @JvmStatic
    fun createEncryptedGifModel(path: String): GifModel {
        return GifModel(
            path,
            GlobalApp.instance.iv,
            GlobalApp.instance.key
        )
    }

    @JvmStatic
    fun createEncryptedImageModel(path: String): PathModel {
        return PathModel(
            "file://$path",
            GlobalApp.instance.iv,
            GlobalApp.instance.key
        )
    }

    /**
     * isSuccess starts false and is read right after decryptFile returns, so only callbacks run
     * before then count, and no callback means failure. A null shouldCancel means the copy is
     * never cancelled.
     */
    fun copyFile(srcPath: String, dstPath: String, shouldCancel: (() -> Boolean)?): Boolean {
        var isSuccess = false
        FileCipher.decryptFile(
            GlobalApp.instance.iv,
            GlobalApp.instance.key,
            srcPath,
            dstPath,
            null,
            {
                isSuccess = true
            },
            {
                isSuccess = false
            },
            {
                return@decryptFile shouldCancel?.invoke() ?: false
            }
        )
        return isSuccess
    }

    fun decryptBackup(data: String): String {
        // A null result from the cipher becomes an empty string, so callers see the same value for
        // failed decryption and empty input.
        return FileCipher.decryptBase64ToString(GlobalApp.instance.logBytes2, GlobalApp.instance.key, data) ?: ""
    }

    fun decrypt(data: String): String {
        return FileCipher.decryptBase64ToString(GlobalApp.instance.iv, GlobalApp.instance.key, data) ?: ""
    }

    /**
     * Must be paired with decryptBackup, since both use logBytes2 rather than iv.
     */
    fun encryptBackup(data: String): String {
        return FileCipher.encryptToBase64String(GlobalApp.instance.logBytes2, GlobalApp.instance.key, data) ?: ""
    }

    fun encrypt(data: String): String {
        return FileCipher.encryptToBase64String(GlobalApp.instance.iv, GlobalApp.instance.key, data) ?: ""
    }

    fun createDataSourceFactory(): DataSource.Factory {

        return EncryptedDataSourceFactory(GlobalApp.instance.iv, GlobalApp.instance.key)
    }
}

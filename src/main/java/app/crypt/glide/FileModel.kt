/*
 * Holds the path of a local encrypted image with its key and iv, and turns that file into a Bitmap
 * by decrypting it whole into memory and then decoding the bytes.
 */
package app.crypt.glide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.crypto.file.FileCipher

/**
 * 加载AES图片
 */
class FileModel(private val path: String, private val key: ByteArray, private val iv: ByteArray) {

    fun decryptFile(filePath: String): ByteArray? {
        return FileCipher.decryptSmallFile(key, iv, filePath)
    }

    fun decodeBitmap(): Bitmap? {
        return decryptFile(path)?.run {
            BitmapFactory.decodeByteArray(this, 0, this.size)
        }
    }

    /**
     * Equality and hash use path only, so key and iv play no part in Glide's cache key.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is FileModel) {
            other.path == this.path
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return this.path.hashCode()
    }
}

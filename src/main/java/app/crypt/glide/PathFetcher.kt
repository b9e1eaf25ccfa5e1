/*
 * Decrypts an image named by the URI-like path of a PathModel into a ByteBuffer for Glide. It
 * reads either from the app's bundled assets or from a plain file path, chosen by the prefix of
 * that path string.
 */
package app.crypt.glide

import app.base.BaseApp
import app.crypto.file.FileCipher
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import java.nio.ByteBuffer

/**
 * Glide解密图片
 */
class PathFetcher(private val model: PathModel) : DataFetcher<ByteBuffer> {

    override fun cleanup() {}

    override fun cancel() {}

    override fun getDataClass(): Class<ByteBuffer> {
        return ByteBuffer::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in ByteBuffer>) {
        try {
            val bytes: ByteArray? = if (model.path.startsWith("file:///android_asset/")) {
                val path = model.path.substring(22)
                val inputStream = BaseApp.get().assets.open(path)
                FileCipher.decryptStream(model.key, model.iv, inputStream)
            } else if (model.path.startsWith("file://")) {
                val path = model.path.substring(7)
                FileCipher.decryptFileToBytes(model.key, model.iv, path)
            } else {
                null
            }
            if (bytes == null) {
                callback.onLoadFailed(Exception("Image load failed"))
            } else {
                callback.onDataReady(ByteBuffer.wrap(bytes))
            }
        } catch (e: Exception) {
            callback.onLoadFailed(e)
        }
    }
}

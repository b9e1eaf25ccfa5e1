/*
 * Reads an encrypted animated image from the path in a GifModel, decrypts it whole into memory and
 * hands the bytes to Glide as a ByteBuffer for Glide's own decoding.
 */
package app.crypt.glide

import app.crypto.file.FileCipher
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import java.nio.ByteBuffer

/**
 * 加载AES动图
 */
class GifFetcher(private val model: GifModel) : DataFetcher<ByteBuffer> {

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
            val bytes = FileCipher.decryptFileToBytes(model.key, model.iv, model.path)
            if (bytes == null) {
                callback.onLoadFailed(Exception("Gif load failed"))
            } else {
                // ByteBuffer.wrap shares the decrypted array instead of copying it, while a null
                // from decryption becomes a load failure.
                callback.onDataReady(ByteBuffer.wrap(bytes))
            }
        } catch (e: Exception) {
            callback.onLoadFailed(e)
        }

    }
}

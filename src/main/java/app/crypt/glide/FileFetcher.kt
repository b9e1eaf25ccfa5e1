/*
 * Feeds Glide a Bitmap decrypted from a local file described by a FileModel, with the decrypting
 * and decoding done in the model.
 */
package app.crypt.glide

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher

/**
 * Glide解密图片
 */
class FileFetcher(private val model: FileModel) : DataFetcher<Bitmap> {

    override fun cleanup() {}

    override fun cancel() {}

    override fun getDataClass(): Class<Bitmap> {
        return Bitmap::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        try {
            // decodeBitmap decrypts and decodes on the calling thread. A null result covers both a
            // failed decryption and bytes BitmapFactory cannot decode, and both end as the same
            // load failure.
            val bitmap = model.decodeBitmap()
            if (bitmap != null) {
                callback.onDataReady(bitmap)
            } else {
                callback.onLoadFailed(Exception("AESFile image load failed"))
            }
        } catch (e: Exception) {
            callback.onLoadFailed(e)
        }

    }
}

/*
 * Supplies the album art embedded in an audio file to Glide as a Bitmap. It reads the art through
 * AudioStore using the model's path and reports the outcome through the fetcher callback.
 */
package app.glide.image.loader

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import app.media.info.AudioStore

class AudioCoverFetcher(private val model: AudioCoverModel): DataFetcher<Bitmap> {

    override fun getDataClass(): Class<Bitmap> {
        return Bitmap::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        try {
            // The work runs synchronously on the thread that calls loadData. A file without art,
            // giving a null result, fails the same way as a thrown exception.
            val bitmap = AudioStore.extractAlbumArtFromPath(model.path)
            if (bitmap == null) {
                callback.onLoadFailed(Exception("Audio cover load failed!"))
            } else {
                callback.onDataReady(bitmap)
            }
        } catch (error: Exception) {
            callback.onLoadFailed(error)
        }
    }

    /**
     * The fetcher holds no open resources, so cleanup has nothing to release.
     */
    override fun cleanup() {

    }

    override fun cancel() {

    }

}

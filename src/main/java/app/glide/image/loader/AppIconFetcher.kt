/*
 * Supplies an installed app's icon to Glide as a Bitmap. It looks the icon up through
 * SystemInfoUtils by the model's package name and reports the outcome through the fetcher
 * callback.
 */
package app.glide.image.loader

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import app.base.BaseApp
import app.util.SystemInfoUtils

class AppIconFetcher(private val model: AppItem): DataFetcher<Bitmap> {

    override fun getDataClass(): Class<Bitmap> {
        return Bitmap::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        try {
            // The work runs synchronously on the thread that calls loadData. A null bitmap and a
            // thrown exception both end in onLoadFailed.
            val bitmap = SystemInfoUtils.instance.getAppIconBitmap(BaseApp.app, model.pkg)
            if (bitmap == null) {
                callback.onLoadFailed(Exception("App icon load failed!"))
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

/*
 * Supplies Glide with a thumbnail Bitmap for a CloudModel, trying the thumbnail file on the device
 * first and downloading only when that fails. On a miss it needs a usable token from
 * BaseApp.getChannel and a network connection. It then asks the model for decrypted bytes, writes
 * them to the model's cache path and decodes them. Failures, including thrown exceptions, go to
 * onLoadFailed.
 */
package app.crypt.glide

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.base.BaseApp
import app.log.Logger
import app.util.FileUtils3
import com.blankj.utilcode.util.NetworkUtils
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher

class CloudFetcher(private val model: CloudModel) : DataFetcher<Bitmap> {

    override fun cleanup() {}

    override fun cancel() {}

    override fun getDataClass(): Class<Bitmap> {
        return Bitmap::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    @SuppressLint("MissingPermission")
    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        try {
            val app = BaseApp.get()
            // loadBitmap also returns null when the file exists but BitmapFactory cannot decode
            // it, so such a file leads to a new download that overwrites it.
            val cached = model.loadBitmap(app)
            if (cached != null) {
                Logger.AppLogger.log("AESCloudFetcher", "**** Thumb Cache Exist ****")
                callback.onDataReady(cached)
                return
            }

            val accessToken = app.getChannel()
            // An empty value and the "NeedPermission" marker both stop the load before any network
            // call is made.
            if (accessToken.isEmpty() || accessToken == "NeedPermission") {
                callback.onLoadFailed(Exception("AESCloud token invalid"))
                return
            }

            if (!NetworkUtils.isConnected()) {
                callback.onLoadFailed(Exception("AESCloud no network"))
                return
            }
            val bytes = model.downloadDecrypted(accessToken)
            if (bytes != null) {
                FileUtils3.writeBytes(bytes, model.getCachePath(app))
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                    callback.onDataReady(it)
                } ?: callback.onLoadFailed(Exception("AESCloud decode failed"))
            } else {
                callback.onLoadFailed(Exception("AESCloud download failed"))
            }
        } catch (e: Exception) {
            callback.onLoadFailed(e)
        }
    }
}

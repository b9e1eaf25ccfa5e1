/*
 * Connects CloudModel to CloudFetcher for Glide and accepts every CloudModel. The load is keyed by
 * the model itself, so caching follows CloudModel's cloudId-based equality, and the requested
 * width and height go unused.
 */
package app.crypt.glide

import android.graphics.Bitmap
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

class CloudModelLoader : ModelLoader<CloudModel, Bitmap> {

    override fun handles(model: CloudModel): Boolean {
        return true
    }

    override fun buildLoadData(model: CloudModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<Bitmap>? {
        return ModelLoader.LoadData(ObjectKey(model), CloudFetcher(model))
    }
}

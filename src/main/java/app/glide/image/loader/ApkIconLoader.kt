/*
 * Turns an ApkIconModel into a Glide load. The model itself is the cache key, so the key follows
 * the model's path through its equals and hashCode.
 */
package app.glide.image.loader

import android.graphics.Bitmap
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

class ApkIconLoader: ModelLoader<ApkIconModel, Bitmap> {
    override fun buildLoadData(
        model: ApkIconModel,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<Bitmap>? {
        return ModelLoader.LoadData(ObjectKey(model), ApkIconFetcher(model))
    }

    /**
     * Accepts every model, and the requested width and height play no part.
     */
    override fun handles(model: ApkIconModel): Boolean {
        return true
    }

}

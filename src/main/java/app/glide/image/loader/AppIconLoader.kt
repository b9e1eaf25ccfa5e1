/*
 * Turns an AppItem into a Glide load. The item itself is the cache key, so the key follows the
 * package name through its equals and hashCode.
 */
package app.glide.image.loader

import android.graphics.Bitmap
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

class AppIconLoader: ModelLoader<AppItem, Bitmap> {
    override fun buildLoadData(
        model: AppItem,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<Bitmap>? {
        return ModelLoader.LoadData(ObjectKey(model), AppIconFetcher(model))
    }

    /**
     * Accepts every item, and the requested width and height play no part.
     */
    override fun handles(model: AppItem): Boolean {
        return true
    }

}

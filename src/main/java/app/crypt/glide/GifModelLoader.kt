/*
 * Connects GifModel to GifFetcher for Glide and accepts every GifModel. The model itself is the
 * cache key, so caching follows its path-based equality, and the requested width and height go
 * unused.
 */
package app.crypt.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import java.nio.ByteBuffer

class GifModelLoader : ModelLoader<GifModel, ByteBuffer> {

    override fun handles(model: GifModel): Boolean {
        return true
    }

    override fun buildLoadData(model: GifModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<ByteBuffer>? {
        return ModelLoader.LoadData(ObjectKey(model), GifFetcher(model))
    }
}

/*
 * Connects PathModel to PathFetcher for Glide and accepts every PathModel. The model itself is the
 * cache key, so caching follows its path-based equality, and the requested width and height go
 * unused.
 */
package app.crypt.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import java.nio.ByteBuffer

class PathModelLoader : ModelLoader<PathModel, ByteBuffer> {

    override fun handles(model: PathModel): Boolean {
        return true
    }

    override fun buildLoadData(model: PathModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<ByteBuffer>? {
        return ModelLoader.LoadData(ObjectKey(model), PathFetcher(model))
    }
}

/*
 * Connects FileModel to FileFetcher for Glide and accepts every FileModel. The model itself is the
 * cache key, so caching follows its path-based equality, and the requested width and height go
 * unused.
 */
package app.crypt.glide

import android.graphics.Bitmap
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

class FileModelLoader : ModelLoader<FileModel, Bitmap> {

    override fun handles(model: FileModel): Boolean {
        return true
    }

    override fun buildLoadData(model: FileModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<Bitmap>? {
        return ModelLoader.LoadData(ObjectKey(model), FileFetcher(model))
    }
}

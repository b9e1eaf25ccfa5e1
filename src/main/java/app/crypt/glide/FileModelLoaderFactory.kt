/*
 * Gives Glide a new FileModelLoader on each build call; the loader keeps no state, so teardown has
 * nothing to release.
 */
package app.crypt.glide

import android.graphics.Bitmap
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

class FileModelLoaderFactory : ModelLoaderFactory<FileModel, Bitmap> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<FileModel, Bitmap> {
        return FileModelLoader()
    }

    override fun teardown() {}
}

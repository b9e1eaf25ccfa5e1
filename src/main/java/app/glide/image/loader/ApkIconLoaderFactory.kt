/*
 * Creates a new ApkIconLoader for Glide whenever it builds loaders for ApkIconModel. The loader
 * keeps no shared state, so teardown has nothing to release.
 */
package app.glide.image.loader

import android.graphics.Bitmap
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

class ApkIconLoaderFactory: ModelLoaderFactory<ApkIconModel, Bitmap> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ApkIconModel, Bitmap> {
        return ApkIconLoader()
    }

    override fun teardown() {
    }
}

/*
 * Creates a new AppIconLoader for Glide whenever it builds loaders for AppItem. The loader keeps
 * no state, so teardown has nothing to release.
 */
package app.glide.image.loader

import android.graphics.Bitmap
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

class AppIconLoaderFactory: ModelLoaderFactory<AppItem, Bitmap> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<AppItem, Bitmap> {
        return AppIconLoader()
    }

    override fun teardown() {
    }
}

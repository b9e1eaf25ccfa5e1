/*
 * Gives Glide a new CloudModelLoader on each build call; the loader keeps no state, so teardown
 * has nothing to release.
 */
package app.crypt.glide

import android.graphics.Bitmap
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

class CloudModelLoaderFactory : ModelLoaderFactory<CloudModel, Bitmap> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<CloudModel, Bitmap> {
        return CloudModelLoader()
    }

    override fun teardown() {}
}

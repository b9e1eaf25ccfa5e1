/*
 * Gives Glide a new PathModelLoader on each build call; the loader keeps no state, so teardown has
 * nothing to release.
 */
package app.crypt.glide

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.nio.ByteBuffer

class PathModelLoaderFactory : ModelLoaderFactory<PathModel, ByteBuffer> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PathModel, ByteBuffer> {
        return PathModelLoader()
    }

    override fun teardown() {}
}

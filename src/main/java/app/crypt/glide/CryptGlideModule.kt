/*
 * Registers the four encrypted-image model types with Glide when Glide discovers this annotated
 * library module. PathModel and GifModel yield raw ByteBuffers, which Glide's own decoders then
 * turn into images, while FileModel and CloudModel yield finished Bitmaps. append puts each loader
 * after any already registered for the same types.
 */
package app.crypt.glide

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.LibraryGlideModule
import java.nio.ByteBuffer

@GlideModule
class CryptGlideModule : LibraryGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)
        registry.append(
            PathModel::class.java,
            ByteBuffer::class.java,
            PathModelLoaderFactory()
        )
        registry.append(
            GifModel::class.java,
            ByteBuffer::class.java,
            GifModelLoaderFactory()
        )
        registry.append(
            FileModel::class.java,
            Bitmap::class.java,
            FileModelLoaderFactory()
        )
        registry.append(
            CloudModel::class.java,
            Bitmap::class.java,
            CloudModelLoaderFactory()
        )
    }
}

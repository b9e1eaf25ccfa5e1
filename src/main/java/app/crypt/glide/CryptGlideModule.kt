package app.crypt.glide

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.annotation.GlideModule
import java.nio.ByteBuffer

@GlideModule
class CryptGlideModule : com.bumptech.glide.o.c() {

    override fun a(context: Context, glide: com.bumptech.glide.c, registry: com.bumptech.glide.i) {
        super.a(context, glide, registry)
        // Each model class is paired with the output type of its factory: PathModel and GifModel
        // give ByteBuffer, FileModel and CloudModel give Bitmap.
        registry.d(
            PathModel::class.java,
            ByteBuffer::class.java,
            PathModelLoaderFactory()
        )
        registry.d(
            GifModel::class.java,
            ByteBuffer::class.java,
            GifModelLoaderFactory()
        )
        registry.d(
            FileModel::class.java,
            Bitmap::class.java,
            FileModelLoaderFactory()
        )
        registry.d(
            CloudModel::class.java,
            Bitmap::class.java,
            CloudModelLoaderFactory()
        )
    }
}

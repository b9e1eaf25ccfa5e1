package app.glide.image.loader

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.o.c

@GlideModule
class AppGlideModule: c() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)

        // Each call pairs a model class with Bitmap output and its factory. The fetchers are
        // reached only through these factories.
        registry.d(AppItem::class.java, Bitmap::class.java, AppIconLoaderFactory())
        registry.d(ApkIconModel::class.java, Bitmap::class.java, ApkIconLoaderFactory())
        registry.d(AudioCoverModel::class.java, Bitmap::class.java, AudioCoverLoaderFactory())
    }

}

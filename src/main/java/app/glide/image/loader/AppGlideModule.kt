/*
 * Registers the three app model types with Glide, so each one is decoded into a Bitmap by its own
 * loader factory.
 */
package app.glide.image.loader

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.LibraryGlideModule

@GlideModule
class AppGlideModule: LibraryGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)

        // append places each factory after any loaders already registered for the same model
        // class. Its model class and Bitmap output are what let a request for that model reach the
        // matching fetcher.
        registry.append(AppItem::class.java, Bitmap::class.java, AppIconLoaderFactory())
        registry.append(ApkIconModel::class.java, Bitmap::class.java, ApkIconLoaderFactory())
        registry.append(AudioCoverModel::class.java, Bitmap::class.java, AudioCoverLoaderFactory())
    }

}

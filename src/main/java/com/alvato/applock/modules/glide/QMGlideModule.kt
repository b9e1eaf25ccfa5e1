package com.alvato.applock.modules.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class QMGlideModule : AppGlideModule() {

    /**
     * Glide does not scan the manifest for modules, so this annotated module is the only app-level
     * configuration.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

    /**
     * The app's own loaders (app and APK icons, audio covers, encrypted vault files), declared in
     * library modules that the annotation processor does not see.
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        app.glide.image.loader.AppGlideModule().registerComponents(context, glide, registry)
        app.crypt.glide.CryptGlideModule().registerComponents(context, glide, registry)
    }
}

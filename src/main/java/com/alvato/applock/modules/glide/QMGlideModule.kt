package com.alvato.applock.modules.glide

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
}

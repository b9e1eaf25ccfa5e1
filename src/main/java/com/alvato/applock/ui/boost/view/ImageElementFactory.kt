/*
 * Builds an ImageElement around the img_boost_rocket1 drawable, using the anime view's resources.
 * The resource is decoded again on every call, so no bitmap is shared between elements.
 */
package com.alvato.applock.ui.boost.view

import android.graphics.BitmapFactory
import com.alvato.applock.R

internal class ImageElementFactory(private val view: BoostAnimeView) : () -> BaseAnimeView.ImageElement {
    override fun invoke(): BaseAnimeView.ImageElement {
        val resId = R.drawable.img_boost_rocket1
        val bitmap = BitmapFactory.decodeResource(view.context.resources, resId)
        return BaseAnimeView.ImageElement(bitmap)
    }
}

/*
 * Tints the image with SRC_ATOP, which draws the color only over the image's existing pixels.
 */
package com.alvato.support.core.exts

import android.graphics.PorterDuff
import android.widget.ImageView
import androidx.annotation.ColorInt

fun ImageView.setTintColor(@ColorInt colorInt: Int) {
    setColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP)
}

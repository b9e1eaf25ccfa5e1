package app.util

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

object ColorHelper {

    /** The colour [fraction] (0..1) of the way from [startColor] to [endColor]. */
    @ColorInt
    fun interpolate(@ColorInt startColor: Int, @ColorInt endColor: Int, fraction: Float): Int {
        return ColorUtils.blendARGB(startColor, endColor, fraction)
    }
}

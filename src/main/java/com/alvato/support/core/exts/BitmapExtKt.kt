/*
 * Returns the given format when one is passed, else PNG for bitmaps with alpha, since JPEG keeps
 * no transparency, else JPEG.
 */
package com.alvato.support.core.exts

import android.graphics.Bitmap

fun Bitmap.getFormat(format: Bitmap.CompressFormat?): Bitmap.CompressFormat {
    if (format != null) return format
    if (hasAlpha()) return Bitmap.CompressFormat.PNG
    return Bitmap.CompressFormat.JPEG
}

/*
 * Reads the EXIF date and sub-second tags and returns their parsed value, or default when the
 * parse result is zero or negative.
 */
package com.alvato.support.core.exts

import androidx.exifinterface.media.ExifInterface
import app.media.info.MediaFileHelper

fun ExifInterface.getDateToken(default: Long): Long{
    val createdDate = this.getAttribute(ExifInterface.TAG_DATETIME)
    val subSeconds = this.getAttribute(ExifInterface.TAG_SUBSEC_TIME)

    return MediaFileHelper.parseExifDateTime(createdDate, subSeconds).takeIf { it > 0 } ?: default
}

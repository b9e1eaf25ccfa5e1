/*
 * Holds the media that share one key, plus a date in milliseconds. Equality and hashing use only
 * key, so groups with the same key count as one whatever their media.
 */
package com.alvato.applock.modules.vault

import com.blankj.utilcode.util.TimeUtils
import java.text.DateFormat
import java.util.TimeZone

class MediaDateGroup {

    val medias = mutableListOf<SMedia>()
    var dateToken = 0L
    var key = ""

    /**
     * The UTC zone keeps the full-style date from being shifted by the device's time zone.
     */
    fun formatDate(): String {
        val format = DateFormat.getDateInstance(DateFormat.FULL)

        format.timeZone = TimeZone.getTimeZone("UTC")

        return TimeUtils.millis2String(dateToken, format)
    }

    override fun equals(other: Any?): Boolean {
        if (other != null && other is MediaDateGroup) {
            return other.key == key
        }
        return false
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }
}

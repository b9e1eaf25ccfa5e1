/*
 * Connection helpers for reading the content length and for a disconnect that swallows errors.
 */
package com.alvato.support.core.exts

import android.os.Build
import java.net.HttpURLConnection
import java.net.URLConnection

fun URLConnection.getContentLen(): Long {
    // contentLengthLong exists from API 24; older devices use the Int value, which is -1 when the
    // length is unknown.
    return if (Build.VERSION.SDK_INT >= 24) contentLengthLong else contentLength.toLong()
}

fun HttpURLConnection.safeDisconnect() {
    try {
        this.disconnect()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

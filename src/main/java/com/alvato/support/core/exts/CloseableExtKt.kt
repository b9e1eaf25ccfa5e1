/*
 * Closes a resource and prints, rather than throws, an IOException; closeSafely also accepts null
 * and then does nothing.
 */
package com.alvato.support.core.exts

import java.io.Closeable
import java.io.IOException

fun Closeable.safeClose() {
    try {
        close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

fun Closeable?.closeSafely() {
    this?.safeClose()
}

/*
 * Wraps any model Glide can load; the factories here and in BigImageSource choose what it holds.
 */
package com.alvato.support.media.image

import android.net.Uri
import java.io.File

/** What a BigImageView shows: a model Glide can load (a file, a uri, or a vault model). */
class ImageSource internal constructor(internal val model: Any) {
    companion object {
        fun fromPath(path: String): ImageSource = ImageSource(File(path))

        fun fromUri(uri: Uri): ImageSource = ImageSource(uri)
    }
}

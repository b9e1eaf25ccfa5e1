/*
 * Builds ImageSource values for vault images, wrapping models from CloudFileFactory for Glide to
 * load.
 */
package com.alvato.support.media.image

import app.helper.CloudFileFactory

/** Images kept in the vault: encrypted in the app's files, or only in the cloud copy. */
object BigImageSource {
    fun fromPath(path: String): ImageSource = ImageSource(CloudFileFactory.createEncryptedImageModel(path))

    fun fromCloudId(cloudId: String): ImageSource = ImageSource(CloudFileFactory.createCloudModel(cloudId))
}

/*
 * Wraps an APK file path; equality and hash use only the path, giving Glide stable keys.
 */
package app.glide.image.loader

class ApkIconModel(
    val path: String
) {

    override fun equals(other: Any?): Boolean {
        return other is ApkIconModel && other.path == path
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

}

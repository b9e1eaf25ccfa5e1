/*
 * Wraps an audio file path; equality and hash use only the path, giving Glide stable keys.
 */
package app.glide.image.loader

class AudioCoverModel(
    val path: String
) {

    override fun equals(other: Any?): Boolean {
        return other is AudioCoverModel && other.path == path
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

}

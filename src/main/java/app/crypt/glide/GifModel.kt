/*
 * Carries a GIF file path with its key and iv; equality and hash use path only, so the path alone
 * forms the cache key.
 */
package app.crypt.glide

class GifModel(val path: String, val key: ByteArray, val iv: ByteArray) {

    override fun equals(other: Any?): Boolean {
        return if (other != null && other is GifModel) {
            other.path == this.path
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return this.path.hashCode()
    }
}

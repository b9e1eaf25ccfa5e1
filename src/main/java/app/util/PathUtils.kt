package app.util

object PathUtils {

    /** The absolute path of a path stored relative to the external storage root. */
    fun toPath(relativePath: String): String = SystemInfoUtils.toAbsolutePath(relativePath)
}

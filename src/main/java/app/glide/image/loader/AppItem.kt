/*
 * Wraps a package name; equality and hash use only pkg, giving Glide stable keys.
 */
package app.glide.image.loader

class AppItem(
    val pkg: String
) {

    override fun equals(other: Any?): Boolean {
        return other is AppItem && other.pkg == pkg
    }

    override fun hashCode(): Int {
        return pkg.hashCode()
    }

}

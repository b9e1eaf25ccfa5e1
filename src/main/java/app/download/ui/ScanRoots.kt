/*
 * Pairs a root path with lazily created file and folder path lists.
 */
package app.download.ui

class ScanRoots {
    var path: String = ""

    val files: MutableList<String> by lazy {
        ArrayList()
    }

    val folders: MutableList<String> by lazy {
        ArrayList()
    }

}

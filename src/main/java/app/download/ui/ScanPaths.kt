/*
 * Groups a root path with lazily created lists of image, video and document paths.
 */
package app.download.ui

class ScanPaths {
    var path:String = ""
    val images: MutableList<String> by lazy {
        arrayListOf<String>()
    }
    val videos: MutableList<String> by lazy {
        arrayListOf<String>()
    }
    val documents: MutableList<String> by lazy {
        arrayListOf<String>()
    }
}

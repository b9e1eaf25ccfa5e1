/*
 * Holds the values a metadata read returns (size, duration, rotation, modified time, tags), with
 * zero and empty defaults.
 */
package app.media.info

class MediaMetadata {
    var duration: Long = 0
    var width: Int = 0
    var height: Int = 0
    var modifiedTime: Long = 0
    var rotation: Int = 0
    var name: String = ""
    var artist: String = ""
    var album: String = ""
    var mimeType: String = ""
}

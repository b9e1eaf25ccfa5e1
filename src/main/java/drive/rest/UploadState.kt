/*
 * Mutable holder for an integer code, -1 until set, and a range string, both shown by toString.
 */
package drive.rest

class UploadState {
    var code: Int = -1
    var range: String = ""
    override fun toString(): String {
        return "UploadState(code=$code, range='$range')"
    }
}

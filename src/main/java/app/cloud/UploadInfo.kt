/*
 * Records a resumable upload, which expires without an upload id or after seven days.
 */
package app.cloud

import kotlin.math.abs

class UploadInfo {
    var cloudId = ""
    var uploadId = ""
    var lastTime = 0L

    fun isExpired(): Boolean {
        return uploadId.isEmpty() || abs(System.currentTimeMillis() - lastTime) >= 7 * 24 * 3600 * 1000L
    }
}

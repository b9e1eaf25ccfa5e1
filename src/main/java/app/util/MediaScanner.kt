/*
 * Asks the system media scanner to index one file, then runs onCompleted, if one is given, through
 * ScanCompletedListener when the scan ends.
 */
package app.util

import android.content.Context
import android.media.MediaScannerConnection

object MediaScanner {
    fun scanMediaFile(ctx: Context, filepath: String, mimeType: String? = null, onCompleted: (() -> Unit)? = null) {
        val type = arrayOf(mimeType)

        MediaScannerConnection.scanFile(ctx, arrayOf(filepath), type, ScanCompletedListener(onCompleted))
    }

}

/*
 * Bridges MediaScannerConnection's completion callback to an optional lambda and ignores the
 * scanned path and URI.
 */
package app.util

import android.media.MediaScannerConnection
import android.net.Uri

internal class ScanCompletedListener(val onCompleted: (() -> Unit)?) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String, uri: Uri?) {
        onCompleted?.invoke()
    }
}

/*
 * Tracks total and transferred byte counts of one transfer, shown as formatted sizes or as a
 * fraction.
 */
package drive.rest

import android.content.Context
import android.text.format.Formatter

class TransferProgress {
    var total: Long = 0L
    var transferred: Long = 0L

    fun getRemaining() = total - transferred

    fun formatProgress(ctx: Context): String {
        return "${Formatter.formatFileSize(ctx, transferred)}/${Formatter.formatFileSize(ctx, total)}"
    }

    fun getProgress(): Float {
        // 512 of 2048 gives 0.25; with total 0 the float division yields NaN or Infinity instead
        // of throwing.
        return transferred.toFloat() / total
    }
}

/*
 * Restore counterpart of the backup callbacks, with empty defaults so implementers override only
 * the events they need.
 */
package app.vault.backup

interface RestoreProgressListener {
    fun onRestorePrepared(totalCount: Int, totalBytes: Long) {}
    fun onRestoreCount(totalCount: Int, restoredCount: Int) {}
    fun onRestoreBytes(totalBytes: Long, restoredBytes: Long) {}
    fun onRestoreSuccess() {}
    fun onRestoreError(code: Int) {}
}

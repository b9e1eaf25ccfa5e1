/*
 * Callbacks for backup progress; each method has an empty default, so implementers override only
 * the events they need.
 */
package app.vault.backup

interface BackupProgressListener {
    fun onPrepared(totalCount: Int, totalBytes: Long) {}
    fun onProgressCount(totalCount: Int, processedCount: Int) {}
    fun onBytesProgress(totalBytes: Long, processedBytes: Long) {}
    fun onSuccess() {}
    fun onError(code: Int) {}
}

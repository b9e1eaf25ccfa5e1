/*
 * Download events for item batches and progress; every method defaults to empty, so implementers
 * override only what they need.
 */
package app.download.ui

interface DownloadCallback {
    fun onItemsAdded(items: List<FileItem>) {}
    fun onItemsRemoved(items: List<FileItem>) {}
    fun onItemsDone(items: List<FileItem>) {}

    fun onItemsFailed(items: List<FileItem>) {}

    fun onAllFinished() {}

    fun onProgressChanged(progress: Long) {}
}

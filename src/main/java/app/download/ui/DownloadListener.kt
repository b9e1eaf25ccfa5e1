/*
 * Speed, byte-count and completion callbacks, all empty by default.
 */
package app.download.ui

interface DownloadListener {

    fun onSpeedChanged(bytes: Long) {}

    fun onBytesUpdated(bytes: Long) {

    }

    fun onTaskDone() {

    }
}

/*
 * Defines the callback contract that CloudSyncJob notifies. Every method has an empty default, so
 * implementers override only the events they need.
 */
package app.cloud

import com.alvato.applock.modules.vault.SMedia

interface CloudSyncListener {

    fun onMediaAdded(media: SMedia) {
    }

    fun onProgress(status: Int) {
    }

    fun onUploadFinished() {

    }

    fun onMediaUploadStarted(media: SMedia) {
    }

    fun onUploadError(code: Int) {

    }

    fun onMediaUploaded(media: SMedia) {
    }

    fun onSyncEnabled() {
    }

    fun onSyncDisabled() {
    }
}

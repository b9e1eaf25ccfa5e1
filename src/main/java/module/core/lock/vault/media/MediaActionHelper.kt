/*
 * Shows a toast about the cloud backup state of one media item.
 */
package module.core.lock.vault.media

import android.app.Activity
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.showToast

/**
 * Actions on one media of a gallery list, started from its cloud badge.
 */
object MediaActionHelper {

    /**
     * Tells the user whether the tapped media is already backed up to the cloud.
     */
    fun showActions(activity: Activity, media: SMedia, position: Int) {
        // isBackup chooses the message, and either message puts displayName into the text.
        val text = if (media.isBackup) {
            activity.getString(R.string.media_cloud_backed_up, media.displayName)
        } else {
            activity.getString(R.string.media_cloud_not_backed_up, media.displayName)
        }
        activity.showToast(text)
    }
}

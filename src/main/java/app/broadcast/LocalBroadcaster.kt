/*
 * Sends app-wide notifications as in-process broadcasts through LocalBroadcastManager, so only
 * receivers in this app process ever see them. Each helper builds an Intent with a fixed action
 * string and sometimes one extra, then hands it to the manager obtained from GlobalApp.app.
 * Receivers register and unregister through the same object and filter on those action strings.
 * Several actions reuse the same extra keys, so a receiver must check the action before reading an
 * extra.
 */
package app.broadcast

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvato.applock.app.GlobalApp

object LocalBroadcaster {
    /**
     * Returns the object itself, so reading instance and naming LocalBroadcaster directly give the
     * same receiver.
     */
    val instance: LocalBroadcaster get() = this

    @JvmStatic
    fun sendIntent(intent: Intent) {
        LocalBroadcastManager.getInstance(GlobalApp.app).sendBroadcast(intent)
    }

    @JvmStatic
    fun sendAction(action: String) {
        LocalBroadcastManager.getInstance(GlobalApp.app).sendBroadcast(Intent(action))
    }

    /**
     * Any exception from unregistering is caught by runCatching and dropped, so the caller gets no
     * signal of failure.
     */
    fun unregisterReceiver2(receiver: BroadcastReceiver) {
        kotlin.runCatching {
            LocalBroadcastManager.getInstance(GlobalApp.app).unregisterReceiver(receiver)
        }
    }

    /**
     * Registration failures are also swallowed, so a receiver may silently never get broadcasts;
     * pair each call with unregisterReceiver2 on the same receiver object.
     */
    fun registerReceiver2(receiver: BroadcastReceiver, filter: IntentFilter) {
        kotlin.runCatching {
            LocalBroadcastManager.getInstance(GlobalApp.app).registerReceiver(receiver, filter)
        }
    }

    //Album

    fun sendAlbumChanged(albumId: String, type: Int, tag: Int = 0) {
        // EXTRA_TAG defaults to 0 here, so receivers read 0 when the caller passes no tag.
        val intent = Intent("com.alvato.applock.ACTION_ALBUM_CHANGED").apply {
            putExtra("EXTRA_ALBUM_ID", albumId)
            putExtra("EXTRA_TYPE", type)
            putExtra("EXTRA_TAG", tag)
        }
        sendIntent(intent)
    }

    //File

    fun sendFilesChanged(tag: Int = 0) {
        // sendDeleteFinish and notifyVaultChanged both send this action with tag 0, so receivers
        // cannot tell those two cases apart.
        val intent = Intent("com.alvato.applock.ACTION_FILES_CHANGED").apply {
            putExtra("EXTRA_TAG", tag)
        }
        sendIntent(intent)
    }

    /** Vault items were deleted; screens listing them reload. */
    fun sendDeleteFinish() = sendFilesChanged()

    /** Vault items moved between albums; screens listing them reload. */
    fun notifyVaultChanged() = sendFilesChanged()

    //Cloud

    fun sendCloudTaskFinish(state: Int = 0) {
        // EXTRA_STATE is also used by the sync-finish action, so the action decides what the state
        // value means.
        val intent = Intent()
        intent.action = "com.alvato.applock.ACTION_CLOUD_TASK_FINISH"
        intent.putExtra("EXTRA_STATE", state)
        sendIntent(intent)
    }

    fun sendCloudSyncFinish(state: Int = 0) {
        val intent = Intent()
        intent.action = "com.alvato.applock.ACTION_CLOUD_SYNC_FINISH"
        intent.putExtra("EXTRA_STATE", state)
        sendIntent(intent)
    }

    fun sendGoogleAuthError() {
        sendAction("com.alvato.applock.ACTION_GOOGLE_AUTH_ERROR")
    }

    fun sendCloudSyncClosed() {
        sendAction("com.alvato.applock.ACTION_CLOUD_SYNC_CLOSED")
    }

    //Lock

    fun sendLockDidDisappear() {
        sendAction("com.alvato.applock.ACTION_LOCK_DID_DISAPPEAR")
    }

    fun sendUserInfoChanged() {
        sendAction("com.alvato.applock.ACTION_USER_INFO_CHANGED")
    }

    fun sendVerifySucceed(pkg: String) {
        val intent = Intent("com.alvato.applock.ACTION_VERIFY_SUCCEED").apply {
            putExtra("EXTRA_PKG_NAME", pkg)
        }
        // Calls the manager directly, which has the same effect as going through sendIntent.
        LocalBroadcastManager.getInstance(GlobalApp.app).sendBroadcast(intent)
    }

    fun sendBreakinAlertUpdated() {
        sendAction("com.alvato.applock.ACTION_BREAKIN_ALERT_UPDATED")
    }

    fun sendDataRestoreFinish() {
        sendAction("com.alvato.applock.ACTION_DATA_RESTORE_FINISH")
    }

    fun sendNetStateChanged() {
        sendAction("com.alvato.applock.ACTION_NET_STATE_CHANGED")
    }

    /**
     * Unlike the album and files senders, tag has no default and must always be passed.
     */
    fun sendLockAppsChanged(tag:Int) {
        val intent = Intent("com.alvato.applock.ACTION_LOCK_APPS_CHANGED").apply {
            putExtra("EXTRA_TAG", tag)
        }
        LocalBroadcastManager.getInstance(GlobalApp.app).sendBroadcast(intent)
    }

    fun sendOrientationChanged(value:Boolean) {
        val intent = Intent("com.alvato.applock.ACTION_ORIENTATION_CHANGED").apply {
            // Receivers read true under EXTRA_LANDSCAPE when the caller passes true.
            putExtra("EXTRA_LANDSCAPE", value)
        }
        LocalBroadcastManager.getInstance(GlobalApp.app).sendBroadcast(intent)
    }

    fun sendAppEnterBackground() {
        sendAction("com.alvato.applock.ACTION_APP_ENTER_BACKGROUND")
    }

    fun sendPowerSaveChanged(value:Boolean) {
        val intent = Intent()
        intent.action = "com.alvato.applock.ACTION_POWER_SAVE_CHANGED"
        // EXTRA_VALUE is shared with the device-admin action, so receivers must match on the
        // action first.
        intent.putExtra("EXTRA_VALUE", value)
        LocalBroadcastManager.getInstance(GlobalApp.app).sendBroadcast(intent)
    }

    fun sendDeviceAdminChanged(value:Boolean) {
        val intent = Intent()
        intent.action = "com.alvato.applock.ACTION_DEVICE_ADMIN_CHANGED"
        intent.putExtra("EXTRA_VALUE", value)
        LocalBroadcastManager.getInstance(GlobalApp.app).sendBroadcast(intent)
    }

    //move in

    fun sendMoveInFinish() {
        sendAction("com.alvato.applock.ACTION_MOVE_IN_FINISH")
    }

    //boost

    fun sendBoostFinish() {
        // Like the other sendAction helpers, this carries no extras; the action string alone is
        // the message.
        sendAction("com.alvato.applock.ACTION_BOOST_FINISH")
    }

}

/*
 * Puts the global app instance into offline mode first, then opens the device admin settings from
 * the held activity.
 */
package app.broadcast

import app.ui.base.BaseActivity
import app.helper.AppKit
import com.alvato.applock.app.GlobalApp

class ResetAndApplyLock(private val activity: BaseActivity) : Function0<Unit> {
    override fun invoke() {
        GlobalApp.Companion.getInstance().enterOfflineMode()
        AppKit.launchDeviceAdminSettings(activity)
    }
}

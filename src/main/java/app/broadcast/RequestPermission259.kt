/*
 * Starts PermissionActivity from the held activity with the fixed value 259 each time it runs.
 */
package app.broadcast

import app.ui.base.BaseActivity
import com.alvato.applock.ui.common.controller.PermissionActivity

class RequestPermission259(private val activity: BaseActivity) : Function0<Unit> {
    override fun invoke() {
        PermissionActivity.start(activity, 259)
    }
}

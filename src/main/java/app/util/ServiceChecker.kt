/*
 * Asks the activity manager for every running service it will report and looks for one whose class
 * name matches. A missing manager or a failing query gives false instead of an exception.
 */
package app.util

import android.app.ActivityManager
import android.content.Context

object ServiceChecker {

    /** Whether a service of this app with the class name [className] is running. */
    @Suppress("DEPRECATION")
    fun isServiceRunning(ctx: Context, className: String): Boolean {
        val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return try {
            manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == className }
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }
}

/*
 * Reads the secure setting that lists the enabled accessibility services and tells whether one of
 * this app's services is among them. An unset setting gives false.
 */
package app.util

import android.content.Context
import android.provider.Settings

/** Reads the system's secure settings. */
object SettingsChecker {

    /**
     * Whether the accessibility service [serviceName] (a class name of this app) is listed as
     * switched on in the secure settings, whose entries read "package/class" split by ':'.
     */
    fun isServiceEnabled(ctx: Context, serviceName: String): Boolean {
        val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        val fullName = "${ctx.packageName}/$serviceName"
        // Matching ignores case but must cover a whole entry, so a class name that is only the
        // start of a listed one does not count.
        return enabled.split(':').any { it.equals(fullName, true) }
    }
}

package app.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** Turns app components (activities and their launcher aliases) on and off. */
object ComponentStateHelper {

    fun setEnabled(ctx: Context, enabled: Boolean, componentName: ComponentName) {
        val state = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        ctx.packageManager.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP)
    }

    /**
     * 0 as in the manifest (default), 1 enabled, 2 disabled (PackageManager's
     * COMPONENT_ENABLED_STATE_* values).
     */
    fun getEnabledState(ctx: Context, componentName: ComponentName): Int {
        return ctx.packageManager.getComponentEnabledSetting(componentName)
    }
}

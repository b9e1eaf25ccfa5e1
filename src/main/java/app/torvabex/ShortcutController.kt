/*
 * Switches which of the app's entry points is enabled in the package manager: the main
 * LauncherActivity component, or one of three alternative components listed by getManagedApps. The
 * chosen alternative is recorded in AppPreferences as the secdoor app, and restoreStates can
 * rebuild that preference from the actual component states. enableOnly and disableAll each write
 * the preference and set all three alternatives and the launcher. Both then run restoreStates on
 * an IO coroutine, followed by AppKit.removeLauncherShortcut on the main thread.
 */
package app.torvabex

import android.content.ComponentName
import android.content.Context
import app.broadcast.AppPreferences
import app.helper.AppKit
import app.ui.base.BaseActivity
import app.util.ComponentStateHelper
import com.alvato.applock.ui.boost.controller.BoostActivity
import com.alvato.applock.ui.calculator.controller.CalculatorActivity
import com.alvato.applock.ui.common.controller.LauncherActivity
import com.alvato.applock.ui.flashlight.controller.FlashlightActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ShortcutController {
    /**
     * Any failure while changing the component is printed and otherwise ignored.
     */
    fun setLauncherEnabled(ctx: Context, enabled: Boolean) {
        try {
            val componentName = ComponentName(ctx.packageName, LauncherActivity::class.java.name)
            ComponentStateHelper.setEnabled(ctx, enabled, componentName)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * className is resolved inside ctx's own package, e.g. ComponentName(ctx,
     * "com.alvato.applock.calculator").
     */
    fun setComponentEnabled(ctx: Context, enabled: Boolean, className: String) {
        try {
            val componentName = ComponentName(ctx, className)
            ComponentStateHelper.setEnabled(ctx, enabled, componentName)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Exits early when an app is already stored, or when the launcher state is 0 or 1. Otherwise
     * every managed component in state 1 is stored, so if several match, the last in list order
     * wins. For example, launcher state 2 with calculator at 1 stores
     * com.alvato.applock.calculator.
     */
    fun restoreStates(ctx: Context) {
        try {
            if (AppPreferences.hasSecdoorApp()) return

            val states = getLauncherState(ctx)
            if (states == 0 || states == 1) return

            getManagedApps().forEach {
                if (getComponentState(ctx, it) == 1) {
                    AppPreferences.setSecdoorApp(it)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the stored app, disables all three alternatives, then re-enables the launcher.
     */
    fun disableAll(ctx: Context) {
        AppPreferences.setSecdoorApp("")
        getManagedApps().forEach { setComponentEnabled(ctx, false, it) }
        setLauncherEnabled(ctx, true)
        launchInBackground(ctx) { AppKit.removeLauncherShortcut(ctx) }
    }

    /**
     * Stores className, enables only the matching alternative and disables the launcher. A name
     * outside getManagedApps disables all three alternatives as well as the launcher, while still
     * storing that name.
     */
    fun enableOnly(ctx: Context, className: String) {
        AppPreferences.setSecdoorApp(className)

        getManagedApps().forEach {
            if (it == className) {
                setComponentEnabled(ctx, true, it)
            } else {
                setComponentEnabled(ctx, false, it)
            }
        }
        setLauncherEnabled(ctx, false)
        launchInBackground(ctx) { AppKit.removeLauncherShortcut(ctx) }
    }

    /**
     * Returns the raw state number reported by ComponentStateHelper for LauncherActivity.
     */
    fun getLauncherState(ctx: Context): Int {
        val componentName = ComponentName(ctx.packageName, LauncherActivity::class.java.name)
        return ComponentStateHelper.getEnabledState(ctx, componentName)
    }

    /**
     * These are component class names resolved within this package. openFeature maps the same
     * three strings to activities.
     */
    fun getManagedApps(): List<String> {
        return listOf(
            "com.alvato.applock.calculator",
            "com.alvato.applock.flashlight",
            "com.alvato.applock.boost",
        )
    }

    fun getComponentState(ctx: Context, name: String): Int {
        val componentName = ComponentName(ctx, name)
        return ComponentStateHelper.getEnabledState(ctx, componentName)
    }

    /**
     * An empty stored value means no alternative entry point is recorded.
     */
    fun hasStoredApp(): Boolean {
        return AppPreferences.getSecdoorApp().isNotEmpty()
    }

    /**
     * The job runs in GlobalScope, outside any lifecycle. restoreStates runs on IO, then block
     * runs on Main; a null block only runs restoreStates.
     */
    fun launchInBackground(context: Context, block: (() -> Unit)?) {
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                restoreStates(context)
            }
            block?.invoke()
        }
    }

    /**
     * An unknown name starts nothing, but the activity is still finished.
     */
    fun openFeature(activity: BaseActivity, className: String) {
        when (className) {
            "com.alvato.applock.calculator" -> CalculatorActivity.start(activity)
            "com.alvato.applock.flashlight" -> FlashlightActivity.start(activity)
            "com.alvato.applock.boost" -> BoostActivity.start(activity)
        }

        activity.finish()
    }
}

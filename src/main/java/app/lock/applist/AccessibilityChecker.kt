/*
 * Checks the state of the QMAccessibilityService and classifies foreground windows as dialogs or
 * system overlays by substring matches on package and class names.
 */
package app.lock.applist

import aaa.iqmor.service.QMAccessibilityService
import android.content.Context
import android.text.TextUtils
import app.util.PermissionChecker
import app.util.SettingsChecker

object AccessibilityChecker {

    /**
     * Reports enabled only when the service is running and is also listed as enabled in settings;
     * a running but unlisted service gives false.
     */
    fun isAccessibilityServiceEnabled(ctx: Context): Boolean {
        if (isServiceRunning(ctx)) {
            val serviceName = QMAccessibilityService::class.java.name

            val isEnabled = SettingsChecker.isServiceEnabled(ctx, serviceName)

            return isEnabled
        }
        return false
    }

    fun isServiceRunning(ctx: Context): Boolean {
        val serviceName = QMAccessibilityService::class.java.name
        return PermissionChecker.isServiceActive(ctx, serviceName)
    }

    /**
     * Substring tests are case-sensitive. For example, systemui with a class containing
     * FrameLayout, or any package with a class containing VolumeDialog, counts as a dialog, and an
     * empty class name never does.
     */
    fun isDialogWindow(pkgName: String, clzName: String): Boolean {
        if (clzName.isEmpty()) {
            return false
        }
        if ("com.android.systemui" == pkgName) {
            val index = TextUtils.indexOf(clzName, "statusbar")
            if (index >= 0) {
                return true
            }
            val index2 = TextUtils.indexOf(clzName, "FrameLayout")
            if (index2 >= 0) {
                return true
            }
        }

        val index3 = TextUtils.indexOf(clzName, "VolumeDialog")
        if (index3 >= 0) {
            return true
        }

        if ("com.google.android.packageinstaller" == pkgName) {
            val index4 = TextUtils.indexOf(clzName, "permission.ui")
            if (index4 >= 0) {
                return true
            }
        }

        val index5 = TextUtils.indexOf(clzName, "android.inputmethodservice")
        if (index5 >= 0) {
            return true
        }

        val index6 = TextUtils.indexOf(clzName, "android.app.Dialog")
        return index6 >= 0
    }

}

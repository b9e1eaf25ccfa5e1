/*
 * Routes storage and camera permission requests from activities and fragments through one
 * decision. If the permission is already held, the caller's callback runs. If a stored flag is set
 * and the platform reports that no rationale is needed, a dialog is shown whose block leads to the
 * app's system settings page. Otherwise the app enters offline mode and hands the request to the
 * host BaseActivity. The flags live in a private SharedPreferences file, read by
 * isPermissionGranted and written by setPermissionGranted, so whoever calls setPermissionGranted
 * decides when the settings-dialog path can open.
 */
package app.broadcast

import android.content.Context
import androidx.core.content.edit
import app.ui.base.BaseActivity
import app.ui.base.BaseFragment
import app.util.IntentUtils
import app.util.PermissionChecker
import com.alvato.applock.app.GlobalApp
import com.alvato.support.core.exts.attachContext2

/**
 * 权限请求助手类
 * 统一处理权限请求逻辑
 */
object PermissionHelper {

    /**
     * 请求存储权限（适用于 BaseActivity）
     * @param activity Activity 实例
     * @param doHasPms 权限已获取时的回调
     */
    fun requestStoragePermission(activity: BaseActivity, doHasPms: () -> Unit) {
        // 检查权限
        if (PermissionChecker.hasStoragePermission(activity)) {
            // The caller's callback runs before the activity is told through onPermissionGranted,
            // so work done in doHasPms happens first.
            doHasPms.invoke()
            activity.onPermissionGranted()
            return
        }

        // 检查是否需要引导用户授权
        if (isPermissionGranted(activity, 101) &&
            PermissionChecker.shouldShowStorageRationale(activity).not()) {

            // Reached only when the flag under key permission_101 is true and
            // shouldShowStorageRationale returns false. The block given to the dialog enters
            // offline mode before opening the app details screen with 2001 and the package name.
            DialogHelper.showStorageAuthDialog(activity, activity.supportFragmentManager) {
                // 进入离线模式
                GlobalApp.instance.enterOfflineMode()
                // 跳转到系统设置
                IntentUtils.openAppDetailsForActivity(activity, 2001, activity.packageName)
            }
            // Returning here keeps checkStoragePermission from running while the dialog path is
            // taken; doHasPms is not called on this path.
            return
        }

        // 请求权限
        GlobalApp.instance.enterOfflineMode()
        // Fallback when the flag is false (as it is when never written) or when a rationale should
        // be shown: offline mode is entered first, then the activity runs its own storage request.
        activity.checkStoragePermission()
    }

    /**
     * 请求存储权限（适用于 BaseFragment）
     * @param fragment Fragment 实例
     * @param doHasPms 权限已获取时的回调
     */
    fun requestStoragePermissionFromFragment(fragment: BaseFragment, doHasPms: () -> Unit) {
        // The attached context is used for the permission check, the stored flag and the dialog,
        // while the host activity is used for the rationale check and the request.
        val context = fragment.attachContext2()
        // If the host is not a BaseActivity the method returns at once, so doHasPms never runs,
        // even when the permission is already held.
        val activity = fragment.getHostActivity() as? BaseActivity ?: return

        // 检查权限
        if (PermissionChecker.hasStoragePermission(context)) {
            doHasPms.invoke()
            activity.onPermissionGranted()
            return
        }

        // 检查是否需要引导用户授权
        if (isPermissionGranted(context, 101) &&
            PermissionChecker.shouldShowStorageRationale(activity).not()) {

            // The dialog is placed with the fragment's childFragmentManager, and the settings
            // screen is opened through openAppDetailsForFragment with the fragment.
            DialogHelper.showStorageAuthDialog(context, fragment.childFragmentManager) {
                // 进入离线模式
                GlobalApp.instance.enterOfflineMode()
                // 跳转到系统设置
                IntentUtils.openAppDetailsForFragment(fragment, 2001, activity.packageName)
            }
            return
        }

        // 请求权限
        GlobalApp.instance.enterOfflineMode()
        activity.checkStoragePermission()
    }

    /**
     * 请求相机权限（适用于 BaseActivity）
     * @param activity Activity 实例
     * @param doHasPms 权限已获取时的回调
     */
    fun requestCameraAccess(activity: BaseActivity, doHasPms: () -> Unit) {
        // 检查权限
        if (PermissionChecker.hasCameraPermission(activity)) {
            // On the camera path only doHasPms is invoked here; onPermissionGranted is not called.
            doHasPms.invoke()
            return
        }

        // 检查是否需要引导用户授权
        if (isPermissionGranted(activity, 103) &&
            !PermissionChecker.shouldShowCameraRationale(activity)) {

            // Gated by the flag under key permission_103 and the camera rationale check; the
            // settings screen is opened with 2002 and no package name.
            DialogHelper.showCameraPermissionDialog(activity, activity.supportFragmentManager) {
                // 进入离线模式
                GlobalApp.instance.enterOfflineMode()
                // 跳转到系统设置
                IntentUtils.openAppDetailsForActivity(activity, 2002)
            }
            return
        }

        // 请求权限
        GlobalApp.instance.enterOfflineMode()
        activity.checkCameraPermission()
    }

    /**
     * 检查权限是否有效
     */
    fun isPermissionGranted(context: Context, permission: Int): Boolean {
        // The key is permission_ plus the number, so 101 reads permission_101; a key that was
        // never written yields false.
        return context.getSharedPreferences("pref_permission_config", Context.MODE_PRIVATE)
            .getBoolean("permission_$permission", false)
    }

    /**
     * 设置权限标记
     */
    fun setPermissionGranted(context: Context, permission: Int, granted: Boolean = true) {
        context.getSharedPreferences("pref_permission_config", Context.MODE_PRIVATE)
            .edit {
                // The androidx.core edit helper applies with apply() by default, so the in-memory
                // value changes at once and the disk write finishes in the background. Passing
                // granted = false stores false rather than removing the key; both read back as
                // false.
                putBoolean("permission_$permission", granted)
            }
    }

    /**
     * 请求存储权限并带有结果回调（适用于 BaseActivity）
     * @param activity Activity 实例
     * @param doHasPms 权限已获取时的回调
     */
    fun requestStoragePermissionWithResult(activity: BaseActivity, doHasPms: () -> Unit) {
        // 检查权限是否有效
        if (PermissionChecker.hasStoragePermission(activity)) {
            doHasPms.invoke()
            activity.onPermissionGranted()
            return
        }

        // 检查是否需要引导用户授权
        val isAuthPermission = isPermissionGranted(activity, 101)
        // Same gate as requestStoragePermission, with the flag read into isAuthPermission first.
        if (isAuthPermission && PermissionChecker.shouldShowStorageRationale(activity).not()) {
            // Unlike requestStoragePermission, this shows showStoragePermissionDialog, and the
            // block given to setCancelCallback finishes the activity, closing the current screen.
            DialogHelper.showStoragePermissionDialog(activity, activity.supportFragmentManager) {
                // 进入离线模式
                GlobalApp.instance.enterOfflineMode()
                // 跳转到系统设置
                IntentUtils.openAppDetailsForActivity(activity, 2001)
            }.setCancelCallback {
                // 用户取消，关闭当前页面
                activity.finish()
            }
            return
        }

        // 请求权限
        GlobalApp.instance.enterOfflineMode()
        activity.checkStoragePermission()
    }

    /**
     * 请求存储权限并带有结果回调（适用于 BaseFragment）
     * @param fragment Fragment 实例
     * @param doHasPms 权限已获取时的回调
     */
    fun requestStoragePermissionFromFragmentWithResult(fragment: BaseFragment, doHasPms: () -> Unit) {
        val context = fragment.attachContext2()
        val activity = fragment.getHostActivity() as? BaseActivity ?: return

        // 检查权限
        if (PermissionChecker.hasStoragePermission(context)) {
            doHasPms.invoke()
            activity.onPermissionGranted()
            return
        }

        // 检查是否需要引导用户授权
        val isAuthPermission = isPermissionGranted(context, 101)
        if (isAuthPermission && PermissionChecker.shouldShowStorageRationale(activity).not()) {
            // Same dialog as requestStoragePermissionWithResult, but no cancel callback is
            // attached here.
            DialogHelper.showStoragePermissionDialog(context, fragment.childFragmentManager) {
                // 进入离线模式
                GlobalApp.instance.enterOfflineMode()
                // 跳转到系统设置
                IntentUtils.openAppDetailsForFragment(fragment, 2001, activity.packageName)
            }
            return
        }

        // 请求权限
        GlobalApp.instance.enterOfflineMode()
        activity.checkStoragePermission()
    }
}

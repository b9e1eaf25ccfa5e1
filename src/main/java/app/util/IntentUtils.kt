/*
 * Builds and launches Android intents for home-screen and launcher queries, sending the app to the
 * background, installing an APK, opening an app's details screen, and viewing or sharing a file.
 * Each method is independent and holds no state. The query methods ask PackageManager to resolve
 * MAIN intents, while the launch methods build an intent and start it from the given Context,
 * Activity or Fragment. Most launch methods catch any error and only print its stack trace, so a
 * failed launch is invisible to the caller, except goHome, which returns false.
 */
package app.util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

object IntentUtils {
    /**
     * 获取当前默认桌面的组件
     */
    fun getHomeComponent(ctx: Context): ComponentName {
        // An empty component is returned when no home activity resolves or the lookup throws, so
        // callers must check the package name rather than test for null.
        var componentName = ComponentName("", "")

        try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. When several
            // homes exist and none is set as default, the resolved activity may be the system
            // chooser rather than a launcher.
            val result = ctx.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (result != null) {
                val activityInfo = result.activityInfo
                componentName = ComponentName(activityInfo.packageName, activityInfo.name)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return componentName
    }

    /**
     * 所有桌面应用的包名集合，过滤掉设置应用
     */
    fun getHomePackages(ctx: Context): ArrayList<String> {
        val names = arrayListOf<String>()

        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // Unlike in getHomeComponent, an exception from PackageManager is not caught here and
        // reaches the caller.
        val activities = ctx.packageManager.queryIntentActivities(intent, 0)
        for (activity in activities) {
            names.add(activity.activityInfo.packageName)
        }

        // Each matching activity adds its package, so a package can appear more than once, and
        // remove drops only the first copy of the settings package.
        names.remove("com.android.settings")

        return names
    }

    /**
     * 非系统应用的启动入口包名集合
     */
    fun getLauncherPackages(ctx: Context): List<String> {
        val names = mutableListOf<String>()

        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        ctx.packageManager.queryIntentActivities(launcherIntent, 0)?.forEach {
            // A zero result means the FLAG_SYSTEM bit is clear, so system apps, including updated
            // ones, are left out of the list.
            if ((it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                val pkg = it.activityInfo.packageName
                names.add(pkg)
            }
        }

        return names
    }

    /**
     * 将App置换至后台
     */
    fun goHome(ctx: Context): Boolean {
        try {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                // NEW_TASK is required because ctx may be a non-Activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                addCategory(Intent.CATEGORY_HOME)
            }
            ctx.startActivity(intent)
            return true
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
    }


    @Suppress("DEPRECATION")
    fun installApk(ctx: Context, authority: String, path: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                val uri = FileProvider.getUriForFile(ctx, authority, File(path))
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setDataAndType(Uri.fromFile(File(path)), "application/vnd.android.package-archive")
            }
            ctx.startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * pkg defaults to this app's own package. The result returns to act's onActivityResult under
     * requestCode.
     */
    fun openAppDetailsForActivity(act: Activity, requestCode: Int, pkg: String = act.packageName) {
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", pkg, null)
            }
            act.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openAppDetailsForFragment(fragment: Fragment, requestCode: Int, pkg: String) {
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", pkg, null)
            }
            // The intent is the same as in openAppDetailsForActivity, but the result is delivered
            // to the fragment's onActivityResult.
            fragment.startActivityForResult(intent ,requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openFile(ctx: Context,  authority: String, path: String, mimeType: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // Unlike installApk, this method always uses a FileProvider URI and has no branch for
            // versions before N.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            val uri = FileProvider.getUriForFile(ctx, authority, File(path))
            intent.setDataAndType(uri, mimeType)
            ctx.startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun shareFile(ctx: Context, title: String, authority: String, path: String, mimeType: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = mimeType
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            val uri = FileProvider.getUriForFile(ctx, authority, File(path))
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            val chooser = Intent.createChooser(intent, title)
            // The chooser is a separate intent, so it needs NEW_TASK itself when started from a
            // non-Activity context; the flags on the inner intent do not carry over to it.
            if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(chooser)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

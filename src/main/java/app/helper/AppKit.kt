/*
 * Collects app-wide helpers in one stateless object. They register receivers for theme,
 * system-dialog and package events, remove device admin and launcher shortcuts, clear data and
 * cache, and build feedback and device-admin intents. Most methods catch every Throwable and only
 * print it, so callers learn of failure only through a false or empty return where one exists.
 * Background work runs in GlobalScope and returns results through callbacks on the main
 * dispatcher. refreshCacheIfStale stores a timestamp in AppPreferences before it starts the two
 * deletion passes, so the passes it starts run at most about once per day.
 */
package app.helper

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import app.broadcast.AppPreferences
import app.broadcast.LocaleConfig
import app.broadcast.LocalBroadcaster
import app.log.Logger
import app.storage.PathHelper
import app.util.FileNameUtils
import app.util.NetworkChecker
import app.util.PermissionChecker
import app.util.StorageChecker
import app.util.SystemInfoUtils
import com.blankj.utilcode.util.FileUtils
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.receiver.AppDeviceAdminReceiver
import com.alvato.applock.service.LockService
import com.alvato.applock.ui.common.controller.LauncherActivity
import com.alvato.applock.ui.common.controller.LockServActivity
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppKit {
    /**
     * Listens for the one theme-changed action through LocalBroadcaster.registerReceiver2. Any
     * failure while building the filter or registering is printed and swallowed.
     */
    fun registerThemeReceiver(receiver: BroadcastReceiver) {
        try {
            val filter = IntentFilter()
            filter.addAction("com.alvato.applock.ACTION_THEME_CHANGED")
            LocalBroadcaster.registerReceiver2(receiver, filter)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Below Lollipop nothing is registered. Both callbacks given to
     * NetworkChecker.registerNetworkCallback send the same net-state-changed broadcast, so
     * listeners react the same way to either event and cannot tell which one fired.
     */
    fun requestUsageAccess(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkChecker.registerNetworkCallback(ctx, { LocalBroadcaster.sendNetStateChanged() }) {
                LocalBroadcaster.sendNetStateChanged()
            }
        }
    }

    /**
     * Registers the same receiver up to twice: first for close-system-dialogs, then on N and later
     * for package add, restart, replace and remove. The package filter needs the "package" data
     * scheme because those intents carry a package: URI, and without it they would not match. If
     * the first registration throws, the second is skipped.
     */
    fun registerSystemReceivers(ctx: Context, receiver: BroadcastReceiver) {
        try {
            var filter = IntentFilter()
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            ctx.registerReceiver(receiver, filter)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                filter = IntentFilter()
                filter.addDataScheme("package")
                filter.addAction(Intent.ACTION_PACKAGE_ADDED)
                filter.addAction(Intent.ACTION_PACKAGE_RESTARTED)
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
                ctx.registerReceiver(receiver, filter)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun removeDeviceAdmin(ctx: Context) {
        val compName = ComponentName(ctx, AppDeviceAdminReceiver::class.java)
        deactivateDeviceAdmin(ctx, compName)
    }

    /**
     * Gets DevicePolicyManager with a safe cast, so a missing service makes this a no-op. Unlike
     * isAdminActive, nothing here catches exceptions, so anything removeActiveAdmin throws reaches
     * the caller.
     */
    fun deactivateDeviceAdmin(ctx: Context, cn: ComponentName) {
        val dm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        dm?.removeActiveAdmin(cn)
    }

    /**
     * Chooses the path by API level: O and later use ShortcutManager, and earlier versions send
     * the legacy uninstall-shortcut broadcast.
     */
    fun removeLauncherShortcut(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppKit.removePinnedShortcuts(ctx)
        } else {
            AppKit.removeLegacyShortcut(ctx)
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun removePinnedShortcuts(ctx: Context) {
        try {
            val shortcutManager = ctx.getSystemService(Context.SHORTCUT_SERVICE) as? ShortcutManager
                    ?: return
            // Dynamic shortcuts are cleared only when the launcher reports pin support. Otherwise
            // the method returns with nothing changed.
            if (shortcutManager.isRequestPinShortcutSupported) {
                shortcutManager.removeAllDynamicShortcuts()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the launcher intent for LauncherActivity and labels it with the app label. The name
     * and target intent in the extras of the uninstall broadcast describe which shortcut to
     * remove.
     */
    fun removeLegacyShortcut(ctx: Context) {
        try {
            val shortcutName = ctx.packageManager.getApplicationLabel(ctx.applicationInfo).toString()
            val shortcutIntent = Intent(Intent.ACTION_MAIN)
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            shortcutIntent.setClassName(ctx.packageName, LauncherActivity::class.java.name)
            shortcutIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            shortcutIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

            val removeIntent = Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName)
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            removeIntent.putExtra("duplicate", false)
            ctx.sendBroadcast(removeIntent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI offers only email handlers. The subject is label-vVersion,
     * so label Lock and version 2.1 give Lock-v2.1. The body opens with blank lines for the user's
     * text, then a separator and the model, OS release, version, locale and package. Only
     * Exception is caught, so when no mail handler exists the ActivityNotFoundException is printed
     * and nothing opens.
     */
    fun sendFeedbackEmail(ctx: Context, address: String = "support@mail.example") {
        try {
            var locale = Locale.getDefault()
            val appLabel = ctx.applicationInfo.loadLabel(ctx.packageManager)
            val subject = "$appLabel-v${SystemInfoUtils.getVersionName(ctx)}"
            val content = "\n\n\n" +
                    "\n" +
                    "---------------------------\n" +
                    "Model:${Build.MODEL}\n" +
                    "SDK:${Build.VERSION.RELEASE}\n" +
                    "Version:${SystemInfoUtils.getVersionName(ctx)}\n" +
                    "Country:${locale.country}\n" +
                    "Language:${locale.language}\n" +
                    "pkg:${ctx.packageName}"
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, content)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showLockActivity(ctx: Context) {
        try {
            LockServActivity.start(ctx)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the lock screen only when all three checks pass: no lock is already active, the app
     * counts no running activities, and app lock is enabled in preferences. It returns at the
     * first check that fails.
     */
    fun checkAndShowLock(ctx: Context) {
        try {
            if (LockService.isLockActive(ctx)) return
            if (GlobalApp.instance.activityCount > 0) return
            if (!AppPreferences.getEnableApplock()) return

            AppKit.showLockActivity(ctx)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes plain files directly in the cache dir that were last modified at least 86,400,000 ms
     * (24 hours) ago. Subdirectories are left alone, and a null listing skips the loop.
     */
    fun deleteOldCacheFiles(ctx: Context) {
        try {
            val now = System.currentTimeMillis()
            File(getCacheDirPath(ctx)).listFiles()?.forEach {
                if (!it.isDirectory) {
                    if (now - it.lastModified() >= 24 * 60 * 60 * 1000) {
                        it.delete()
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Because of abs, a stored time in the future, such as after a clock change, also counts as
     * recent. Pruning runs only when the gap in either direction is more than 86,400,000 ms.
     */
    fun refreshCacheIfStale(ctx: Context) {
        val now = System.currentTimeMillis()
        if (abs(now - AppPreferences.getClearCacheTime()) <= 24 * 60 * 60 * 1000L) {
            Logger.debug("AppKit", "Not need cache data")
            return
        }
        // Saving the new time before launching makes a second call during the run return early
        // instead of starting another pass.
        AppPreferences.setClearCacheTime(now)
        // Runs on GlobalScope's default dispatcher, so file deletion stays off the caller's thread
        // and is not tied to any screen's lifetime.
        GlobalScope.launch {
            deleteOldCacheFiles(ctx)
            deleteOldTempFiles()
        }
    }

    /**
     * Follows the same rule as deleteOldCacheFiles, but for PathHelper.getCachePath() and a
     * seven-day cutoff. 7*24*60*60*1000 is 604,800,000 ms, which still fits in an Int.
     */
    fun deleteOldTempFiles() {
        try {
            val now = System.currentTimeMillis()
            File(PathHelper.getCachePath()).listFiles()?.forEach {
                if (!it.isDirectory) {
                    if (now - it.lastModified() >= 7 * 24 * 60 * 60 * 1000) {
                        it.delete()
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * On KitKat and later the system clears all of the app's user data, which also stops its
     * process. Before KitKat, everything in the parent of filesDir (the app's data directory) is
     * deleted, and a null parent makes the method return.
     */
    fun clearAppData(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.clearApplicationUserData()
            } else {
                ctx.filesDir.parentFile?.let { FileUtils.deleteAllInDir(it) } ?: return
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runs clearAppData off the main thread, then calls callback on Dispatchers.Main so the
     * callback can touch views.
     */
    fun clearDataAsync(ctx: Context, callback: () -> Unit) {
        GlobalScope.launch {
            clearAppData(ctx)
            withContext(Dispatchers.Main) {
                callback()
            }
        }
    }

    /**
     * Empties the cache dir but keeps the directory itself.
     */
    fun clearCacheDir(ctx: Context) {
        try {
            FileUtils.deleteAllInDir(ctx.cacheDir)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun clearCacheAsync(ctx: Context, callback: () -> Unit) {
        GlobalScope.launch {
            clearCacheDir(ctx)
            withContext(Dispatchers.Main) {
                callback()
            }
        }
    }

    /**
     * Reads the label from the target package's own resources after LocaleConfig.applyResources
     * adjusts them. When labelRes is 0 there is no label resource, so it falls back to
     * PackageManager's label. Any failure, such as an uninstalled package, returns an empty
     * string.
     */
    fun getAppLabel(ctx: Context, pkg: String): String {
        return try {
            val appInfo = ctx.packageManager.getApplicationInfo(pkg, 0)
            val res = ctx.packageManager.getResourcesForApplication(pkg)
            LocaleConfig.applyResources(res)
            if (appInfo.labelRes == 0) {
                ctx.packageManager.getApplicationLabel(appInfo).toString()
            } else {
                res.getString(appInfo.labelRes)
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Builds packageName plus ".fileprovider", e.g. com.example.app.fileprovider, for use with a
     * FileProvider declared with this authority.
     */
    fun getFileProviderAuthority(ctx: Context): String {
        return "${ctx.packageName}.fileprovider"
    }

    fun getCacheDirPath(ctx: Context): String {
        return ctx.cacheDir.absolutePath
    }

    fun generateImageFileName(): String {
        return FileNameUtils.timeBasedName() + ".jpg"
    }

    /**
     * Chooses the bundled asset page through isChineseLocale, which checks a resource string
     * rather than Locale.
     */
    fun getUserAgreementUrl(ctx: Context): String {
        return if (isChineseLocale(ctx))
            "file:///android_asset/html/UserAgreement_CN.html"
        else
            "file:///android_asset/html/UserAgreement.html"
    }

    /**
     * Below Lollipop no check is made and the method returns true. Otherwise usage access and
     * overlay permission must both be granted.
     */
    fun checkRequiredPermissions(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true
        }
        val checker = PermissionChecker
        return checker.hasUsagePermission(ctx) && checker.hasOverlayPermission(ctx)
    }

    /**
     * The intent is built outside the try, so a failure while loading its strings reaches the
     * caller. Only starting the activity is guarded.
     */
    fun launchDeviceAdminSettings(ctx: Context) {
        val cn = ComponentName(ctx, AppDeviceAdminReceiver::class.java)
        val intent = buildDeviceAdminIntent(ctx, cn)
        try {
            ctx.startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun isDeviceAdminActive(ctx: Context): Boolean {
        val compName = ComponentName(ctx, AppDeviceAdminReceiver::class.java)
        return isAdminActive(ctx, compName)
    }

    fun isGoogleBuild(): Boolean = isGoogleFlavor()
    fun isNotGoogleBuild(): Boolean = !isGoogleBuild()

    /**
     * A missing service or any thrown error returns false.
     */
    fun isAdminActive(ctx: Context, cn: ComponentName): Boolean {
        try {
            val dm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            return dm?.isAdminActive(cn) ?: false
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
    }

    // The distribution channel is fixed at build time; these compare it against known channels.
    fun isGoogleFlavor(): Boolean = "google" == "google"

    fun isHuaweiFlavor(): Boolean = "google" == "huawei"

    /**
     * Uses the application's resources if the context returns none. Any orientation other than
     * portrait, including undefined, counts as not portrait.
     */
    fun isNotPortrait(ctx: Context): Boolean {
        val res: Resources = ctx.resources ?: ctx.applicationContext.resources
        return res.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Resource selection decides the result: it is true only when the resolved language_values
     * string reads values-zh-rCN.
     */
    fun isChineseLocale(ctx: Context): Boolean {
        return ctx.getString(R.string.language_values) == "values-zh-rCN"
    }

    /**
     * Calls StorageChecker.getStorageInfo twice in the background, once for each value, then
     * passes total and free bytes to callback on the main thread. ctx is not used.
     */
    fun loadSizeInfo(ctx: Context, callback: (Long, Long) -> Unit) {
        GlobalScope.launch {
            val totalSize = StorageChecker.getStorageInfo().totalBytes
            val availableSize = StorageChecker.getStorageInfo().freeBytes
            withContext(Dispatchers.Main) {
                callback(totalSize, availableSize)
            }
        }
    }

    /**
     * The explanation shown on the system activation screen joins the device-admin summary and the
     * secure-level message with a blank line between them.
     */
    fun buildDeviceAdminIntent(ctx: Context, cn: ComponentName): Intent {
        val explanation = ctx.getString(R.string.device_admin_summary) + "\n\n" +
                ctx.getString(R.string.secure_level_active_message)
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn)
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation)
        return intent
    }
}

/*
 * Gathers device and app facts for callers: storage paths, status and navigation bar heights,
 * folder sizes, screen state, and package details such as version, name and icon, either for
 * installed apps or for an APK file on disk. The path helpers all build on storagePath, which is
 * read fresh from Environment on every access. Most package lookups catch their own exceptions and
 * fall back to a fixed value, null or an empty result, so callers get no exceptions. Folder sizes
 * use FileUtils3.getSize, and icons are turned into bitmaps with DrawableUtils.toBitmap.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import com.alvato.applock.R
import com.blankj.utilcode.util.ConvertUtils
import com.alvato.support.core.exts.getDrawableSafe
import java.io.File
import kotlin.jvm.JvmStatic

object SystemInfoUtils {
    /**
     * Returns the object itself, so Java callers can go through an instance getter.
     */
    val instance: SystemInfoUtils get() = this

    /**
     * 获取外部存储的根目录，获取失败时返回空字符串
     */
    val storagePath: String
        get() {
            val path = try {
                Environment.getExternalStorageDirectory().absolutePath
            } catch (ignore: Exception) {
                ""
            }
            return path
        }

    /**
     * 将绝对路径的地址截取出相对位置
     */
    fun toRelativePath(filePath: String): String {
        // String.replaceFirst with a String argument is literal and removes the first match
        // anywhere, not only at the start; with storagePath "/storage/emulated/0",
        // "/storage/emulated/0/DCIM/a.jpg" becomes "DCIM/a.jpg".
        val absPath = "$storagePath/"
        return filePath.replaceFirst(absPath, "")
    }

    fun toRelativeDirPath(file: File): String {
        val absPath = "$storagePath/"
        // A file with no parent gives "", so the result is just "/";
        // "/storage/emulated/0/DCIM/a.jpg" gives "DCIM/".
        val parent = file.parent ?: ""
        return "${parent.replaceFirst(absPath, "")}/"
    }

    /**
     * 将相对路径转换成当前app的绝对路径
     */
    fun toAbsolutePath(relativePath: String): String {
        // No check is made for a leading slash, so "/x" yields a double separator.
        return "$storagePath/${relativePath}"
    }

    /**
     * 获取 Android 主目录。
     *
     * @return Android 主目录。
     */
    val androidDir: String get() = storagePath + File.separator + "Android"

    /**
     * 获取状态栏高度。
     *
     * @param ctx 上下文对象。
     * @param defaultOnError 系统版本低于 Android 4.4 时，是否仍然查询状态栏高度。
     * @param defaultValue 默认值。
     * @return 状态栏高度。
     */
    fun getStatusBarHeight(
        ctx: Context,
        defaultOnError: Boolean = false,
        defaultValue: Int = 0
    ): Int {
        // defaultValue is returned only below API 19 when defaultOnError is false; otherwise the
        // system dimension is queried.
        var statusBarHeight = defaultValue

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarHeight = queryStatusBarHeight(ctx)
        } else {
            if (defaultOnError) {
                statusBarHeight = queryStatusBarHeight(ctx)
            }
        }

        return statusBarHeight
    }

    /**
     * 查询系统的状态栏高度，查询失败时返回 24dp
     */
    fun queryStatusBarHeight(ctx: Context): Int {
        return try {
            val resources = ctx.resources
            // getIdentifier returns 0 when the name is unknown, and getDimensionPixelSize(0) then
            // throws NotFoundException, which selects the 24dp fallback in pixels.
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            resources.getDimensionPixelSize(id)
        } catch (e: Resources.NotFoundException) {
            ConvertUtils.dp2px(24f)
        }
    }

    /**
     * 获取导航栏高度。
     *
     * @param ctx 上下文对象。
     * @param defaultValue 默认值。
     * @return 导航栏高度。
     */
    fun getNavBarHeight(ctx: Context, defaultValue: Int = 1): Int {
        // Below API 21 the default is returned without a query; note the default is 1, not 0.
        var navBarHeight = defaultValue

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navBarHeight = queryNavBarHeight(ctx, defaultValue)
        }

        return navBarHeight
    }

    fun queryNavBarHeight(ctx: Context, defaultValue: Int): Int {
        return try {
            val resources = ctx.resources
            val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            resources.getDimensionPixelSize(id)
        } catch (e: Resources.NotFoundException) {
            // Unlike the status bar query, a missing dimension falls back to the caller's default
            // rather than a fixed dp value.
            defaultValue
        }
    }


    /**
     * 获取缓存文件夹的大小
     *
     * @param ctx Content 对象
     * @return 缓存文件夹的大小
     */
    fun getCacheSize(ctx: Context): Long {
        return FileUtils3.getSize(ctx.cacheDir)
    }

    /**
     * 获取数据文件夹的大小
     *
     * @param ctx Content 对象
     * @return 数据文件夹的大小
     */
    fun getDataSize(ctx: Context): Long {
        // Measures the parent of filesDir, which is the app's private data folder, so the total
        // also includes the cache folder; a null parent gives 0.
        return ctx.filesDir.parentFile?.let {
            FileUtils3.getSize(it)
        } ?: 0L
    }

    @JvmStatic
    fun isScreenOn(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE)
        return if (pm is PowerManager) {
            // isInteractive is used from API 20 on; older releases use isScreenOn. A service that
            // is not a PowerManager reports false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                pm.isInteractive
            } else {
                pm.isScreenOn
            }
        } else {
            false
        }
    }

    /**
     * 获取应用的版本名
     *
     * @param ctx Content 对象
     * @param pkg 包名，默认为当前应用包名
     * @return VersionName，默认为“1.0”
     */
    fun getVersionName(ctx: Context, pkg: String = ctx.packageName): String {
        var versionName: String

        // Any Throwable, such as an unknown package, is logged and yields "1.0".
        try {
            val pre = ctx.packageManager.getPackageInfo(pkg, 0)
            versionName = pre.versionName
        } catch (e: Throwable) {
            e.printStackTrace()
            versionName = "1.0"
        }

        return versionName
    }

    /**
     * 获取应用的版本号
     *
     * @param ctx Content 对象
     * @param pkg 包名，默认为当前应用包名
     * @return VersionCode，默认为“0”
     */
    fun getVersionCode(ctx: Context, pkg: String = ctx.packageName): Long {
        var versionCode: Long

        try {
            val pre = ctx.packageManager.getPackageInfo(pkg, 0)
            // From API 28 the long code is used, which also carries the major version in its high
            // bits; earlier releases widen the int code.
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pre.longVersionCode
            } else {
                pre.versionCode.toLong()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            versionCode = 0
        }

        return versionCode
    }

    /**
     * 获取所有已经安装的应用包名
     *
     * @param ctx Context 对象
     * @return 返回所有已经安装的应用包名列表
     */
    fun getInstalledPackageNames(ctx: Context): MutableList<String> {
        val results = mutableListOf<String>()

        try {
            // A null manager or any failure returns the names collected so far, which may be an
            // empty list.
            val packageManager = ctx.packageManager ?: return results
            packageManager.getInstalledPackages(0).forEach {
                results.add(it.packageName)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return results
    }

    /**
     * 判断包名指定的应用是否已经安装
     *
     * @param ctx ：Context 对象
     * @param pkg ：要检测的应用的包名
     * @return ：是否已经安装
     */
    fun isPackageInstalled(ctx: Context, pkg: String): Boolean {
        return try {
            // The lookup is used only for its exception: any Throwable, not only
            // NameNotFoundException, counts as not installed.
            ctx.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 获取 thumbs 缓存目录下指定名称的文件路径
     * 注：此方法生成的路径，其缓存文件可能并不存在
     *
     * @param ctx  Context 对象
     * @param name 文件名
     * @return 缓存文件路径
     */
    fun getThumbPath(ctx: Context, name: String): String {
        // Only builds the path under filesDir/thumbs; nothing is created or checked.
        var savePath = ctx.filesDir.absolutePath
        savePath += "${File.separator}thumbs${File.separator}${name}"

        return savePath
    }

    /**
     * 根据包名获取应用的icon
     *
     * @param ctx ：Context 对象
     * @param pkg ：应用包名
     * @param useDefaultOnError ：获取失败时是否返回默认图标
     * @return ：应用的 Drawable
     */
    fun getAppIcon(
        ctx: Context,
        pkg: String = ctx.packageName,
        useDefaultOnError: Boolean = true,
    ): Drawable? {
        val icon: Drawable? = try {
            ctx.packageManager.getApplicationIcon(pkg)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // The bundled ic_app_thumb replaces a failed lookup only when useDefaultOnError is true.
        return if (useDefaultOnError && icon == null) {
            ctx.getDrawableSafe(R.drawable.ic_app_thumb)
        } else {
            icon
        }
    }

    /**
     * 根据包名获取应用的icon
     *
     * @param ctx ：Context 对象
     * @param pkg ：应用包名
     * @return ：应用的 Bitmap
     */
    fun getAppIconBitmap(ctx: Context, pkg: String): Bitmap? {
        // Passes false so that a missing app gives null instead of a bitmap of the default icon.
        return getAppIcon(ctx, pkg, false)?.let { DrawableUtils.toBitmap(it) }
    }

    /**
     * 根据包名获取应用的名称
     *
     * @param ctx ：Context 对象
     * @param pkg ：应用包名
     * @return ：应用的名称
     */
    fun getAppName(ctx: Context, pkg: String): String {
        var appName: String
        try {
            val info = ctx.packageManager.getApplicationInfo(pkg, 0)
            val resources = ctx.packageManager.getResourcesForApplication(pkg)

            // An app with no label resource falls back to the label from the manager; otherwise
            // the string is read from that app's own resources, which must be loaded first above.
            // Any exception gives "".
            appName = if (info.labelRes == 0) {
                ctx.packageManager.getApplicationLabel(info).toString()
            } else {
                resources.getString(info.labelRes)
            }
        } catch (ignore: Exception) {
            appName = ""
        }

        return appName

    }

    fun getApkInfo(ctx: Context, apkPath: String): ApkInfo? {
        var apkInfo: ApkInfo? = null
        try {
            val pm = ctx.packageManager ?: return apkInfo
            // A file that cannot be parsed as a package returns null before any object is made.
            val info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES) ?: return apkInfo
            val appInfo = info.applicationInfo
            // Pointing both source fields at the archive lets the manager load the label and icon
            // from the APK file rather than from an installed copy.
            appInfo.sourceDir = apkPath
            appInfo.publicSourceDir = apkPath

            // The object is created before its fields are filled, so an exception while reading
            // the label returns it with those fields left at their initial values.
            apkInfo = ApkInfo()
            apkInfo.appName = pm.getApplicationLabel(appInfo).toString()
            apkInfo.packageName = appInfo.packageName
            apkInfo.versionName = info.versionName
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return apkInfo
    }

    fun getApkIcon(ctx: Context, apkPath: String): Drawable? {
        var icon: Drawable? = null
        try {
            val pm = ctx.packageManager ?: return icon
            val info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES) ?: return icon

            val appInfo = info.applicationInfo
            appInfo.sourceDir = apkPath
            appInfo.publicSourceDir = apkPath
            // Any failure is logged and leaves the icon null; there is no default fallback here.
            icon = pm.getApplicationIcon(appInfo)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return icon
    }

    fun getApkIconBitmap(ctx: Context, apkPath: String): Bitmap? {
        return getApkIcon(ctx, apkPath)?.let { DrawableUtils.toBitmap(it) }
    }

}

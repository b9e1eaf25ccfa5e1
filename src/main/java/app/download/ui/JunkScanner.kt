/*
 * Turns bundled JSON rule assets into size-annotated FileItem lists of removable files under the
 * device storage path. Each load*Rules method parses one asset into rule objects. The scan methods
 * then keep the rules that match the installed packages, measure the matching paths through
 * collectCacheItem, collectDataItem or inline code, and sort the results largest first. The object
 * holds no fields of its own. scanInstalledApps and scanResidualFiles also pass each accepted
 * item's size to an optional callback as they go.
 */
package app.download.ui

import android.content.Context
import app.broadcast.AppPreferences
import app.media.info.MediaFileHelper
import app.util.AssetReader
import app.util.FileUtils3
import app.util.SystemInfoUtils
import java.io.File
import java.util.Collections
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException

object JunkScanner {
    /**
     * 记录是否需要刷新
     */
    val isStale: Boolean
        get() {
            val now = System.currentTimeMillis()
            // Stale means the last clean time is more than five minutes (300,000 ms) away in
            // either direction, because abs also counts a stored time in the future. Example:
            // stored 1,000,000 and now 1,200,000 differ by 200,000, which is not stale.
            return abs(now - AppPreferences.getCleanJunkTime()) > 5 * 60 * 1000
        }

    /**
     * 计算文件列表大小
     */
    fun sumFileLengths(paths: List<String>): Long {
        var result: Long = 0
        for (path in paths) {
            val file = File(path)
            // A path that does not exist adds 0, because File.length() returns 0 for it;
            // directories are not walked.
            result += file.length()
        }
        return result
    }

    /**
     * 统计列表总和
     */
    fun sumItemSizes(list: List<FileItem>): Long {
        // An empty list gives 0.
        var result: Long = 0
        for (item in list) {
            result += item.size
        }
        return result
    }

    /**
     * 收集缓存
     */
    fun collectCacheItem(rootDir: String, appCache: ScanPaths): FileItem {
        // Builds one parent item for a package rule. Its title holds the package, its size is the
        // sum of the accepted children, and the children keep rule order, with images entries
        // before documents entries. Each entry resolves to rootDir + separator + the relative
        // path. Example: children of 4096 and 1024 bytes give a parent size of 5120. An entry
        // listed twice is added and counted twice.
        val appItem = FileItem()
        // 记录包名
        appItem.title = appCache.path
        // images holds the rule's "contains" array from loadCacheRules.
        for (image in appCache.images) {
            // 列表迭代
            val fullPath = rootDir + File.separator + image
            val file = File(fullPath)
            // An entry is kept only if it exists, its File.length() is positive and
            // FileUtils3.getSize is positive; any other path is skipped without notice.
            if (file.exists() && file.length() > 0) {
                val fileItem = FileItem()
                // 文件名称
                fileItem.name = file.name
                // 读取文件大小
                fileItem.size = FileUtils3.getSize(file)
                // A non-positive getSize result drops the entry before the parent's size or
                // children change.
                if (fileItem.size <= 0) {
                    continue
                }
                // 文件路径
                fileItem.path = fullPath
                // 显示路径
                fileItem.description = image
                // Directories get the folder mime type instead of a lookup based on the path.
                if (file.isDirectory) {
                    // 文件夹
                    fileItem.mimeType = "custom/folder"
                } else {
                    // 文件图标
                    fileItem.mimeType = MediaFileHelper.getMimeTypeFromPath(fullPath)
                }
                appItem.size += fileItem.size
                appItem.children.add(fileItem)
            }
        }
        // documents holds the rule's "startsWith" array and goes through the same checks as
        // images.
        for (document in appCache.documents) {
            // 列表迭代
            val fullPath = rootDir + File.separator + document
            val file = File(fullPath)
            if (file.exists() && file.length() > 0) {
                val fileItem = FileItem()
                // 文件名称
                fileItem.name = file.name
                // 读取文件大小
                fileItem.size = FileUtils3.getSize(file)
                if (fileItem.size <= 0) {
                    continue
                }
                // 文件路径
                fileItem.path = fullPath
                // 显示路径
                fileItem.description = document
                if (file.isDirectory) {
                    // 文件夹
                    fileItem.mimeType = "custom/folder"
                } else {
                    // 文件图标
                    fileItem.mimeType = MediaFileHelper.getMimeTypeFromPath(fullPath)
                }
                appItem.size += fileItem.size
                appItem.children.add(fileItem)
            }
        }
        return appItem
    }

    /**
     * 收集数据
     */
    fun collectDataItem(rootDir: String, appDatum: ScanRoots): FileItem {
        // Works the same way as collectCacheItem, but for a ScanRoots rule: files entries (from
        // "contains") come first, then folders entries (from "paths").
        val appItem = FileItem()
        // 记录包名
        appItem.title = appDatum.path
        for (image in appDatum.files) {
            // 列表迭代
            val fullPath = rootDir + File.separator + image
            val file = File(fullPath)
            if (file.exists() && file.length() > 0) {
                val fileItem = FileItem()
                // 文件名称
                fileItem.name = file.name
                // 读取文件大小
                fileItem.size = FileUtils3.getSize(file)
                if (fileItem.size <= 0) {
                    continue
                }
                // 文件路径
                fileItem.path = fullPath
                // 显示路径
                fileItem.description = image
                if (file.isDirectory) {
                    // 文件夹
                    fileItem.mimeType = "custom/folder"
                } else {
                    // 文件图标
                    fileItem.mimeType = MediaFileHelper.getMimeTypeFromPath(fullPath)
                }
                appItem.size += fileItem.size
                appItem.children.add(fileItem)
            }
        }
        for (document in appDatum.folders) {
            // 列表迭代
            val fullPath = rootDir + File.separator + document
            val file = File(fullPath)
            if (file.exists() && file.length() > 0) {
                val fileItem = FileItem()
                // 文件名称
                fileItem.name = file.name
                // 读取文件大小
                fileItem.size = FileUtils3.getSize(file)
                if (fileItem.size <= 0) {
                    continue
                }
                // 文件路径
                fileItem.path = fullPath
                // 显示路径
                fileItem.description = document
                if (file.isDirectory) {
                    // 文件夹
                    fileItem.mimeType = "custom/folder"
                } else {
                    // 文件图标
                    fileItem.mimeType = MediaFileHelper.getMimeTypeFromPath(fullPath)
                }
                appItem.size += fileItem.size
                appItem.children.add(fileItem)
            }
        }
        return appItem
    }

    /**
     * 统计安装应用
     */
    fun scanInstalledApps(context: Context, scanner: ((Long) -> Unit)?): List<FileItem> {
        val rootDir = SystemInfoUtils.storagePath
        // 记录集合
        val fileList: MutableList<FileItem> = ArrayList()
        // 读取APP缓存列表
        val appCaches = loadCacheRules(context)
        // 读取安装应用列表
        val installedApps = SystemInfoUtils.getInstalledPackageNames(context)
        // A cache rule is measured only if its package is installed and does not start with
        // "com.android" (case-sensitive here). An app with no accepted files is dropped.
        for (appCache in appCaches) {
            if (appCache.path.startsWith("com.android")) continue
            // 判断是否存在
            if (installedApps.contains(appCache.path)) {
                val appItem = collectCacheItem(rootDir, appCache)
                // 安装应用标识
                appItem.mimeType = "custom/install-app"
                if (appItem.size > 0) {
                    // 应用名称
                    appItem.name = SystemInfoUtils.getAppName(context, appCache.path)
                    // Each kept app is preselected, and the callback receives that app's own size,
                    // one increment per app rather than a running total.
                    appItem.isSelected = true
                    fileList.add(appItem)
                    scanner?.invoke(appItem.size)
                }
            }
        }
        // 排序
        Collections.sort(fileList, InstalledAppSizeComparator)
        return fileList
    }

    /**
     * 获取本地APP数据
     */
    fun scanAppData(context: Context): List<FileItem> {
        val rootDir = SystemInfoUtils.storagePath
        // 记录集合
        val fileList: MutableList<FileItem> = ArrayList()
        // 读取APP数据列表
        val appCaches = loadDataRules(context)
        // 读取安装应用列表
        val installedApps = SystemInfoUtils.getInstalledPackageNames(context)
        // Filters rules the same way as scanInstalledApps, but items stay unselected and no
        // progress callback is made.
        for (appCache in appCaches) {
            if (appCache.path.startsWith("com.android")) continue
            // 判断是否存在
            if (installedApps.contains(appCache.path)) {
                val appItem = collectDataItem(rootDir, appCache)
                // 安装应用标识
                appItem.mimeType = "custom/install-app"
                if (appItem.size > 0) {
                    // 应用名称
                    appItem.name = SystemInfoUtils.getAppName(context, appCache.path)
                    fileList.add(appItem)
                }
            }
        }
        // Apps are sorted largest first, then each app's children are sorted the same way, so both
        // levels show the biggest entries first.
        Collections.sort(fileList, AppDataSizeComparator)
        for (appItem in fileList) {
            // 子项排序
            Collections.sort(appItem.children, AppFileSizeComparator)
        }
        return fileList
    }

    /**
     * 扫描残留文件
     */
    fun scanResidualFiles(context: Context, scanner: ((Long) -> Unit)?): List<FileItem> {
        val rootDir = SystemInfoUtils.storagePath
        // 记录集合
        val fileList: MutableList<FileItem> = ArrayList()
        // 读取残留文件列表
        val residualItems = loadResidualRules(context)
        // 读取安装应用列表
        val installedApps = SystemInfoUtils.getInstalledPackageNames(context)
        var contains: Boolean
        for (residualItem in residualItems) {
            // 跳过系统文件夹
            if (residualItem.path.startsWith("com.android", true)
                    || residualItem.path.startsWith("android", true)
                    || residualItem.path.startsWith("DCIM", true)
                    || residualItem.path.startsWith("Pictures", true)) {
                continue
            }
            // 是否安装
            contains = false
            // A rule is skipped when any of its packages starts with "com.android"
            // (case-sensitive) or is installed; a rule with no packages always passes this check.
            for (packageName in residualItem.packages) {
                // 判断是否存在
                if (packageName.startsWith("com.android") || installedApps.contains(packageName)) {
                    // 跳过正在使用的安装应用
                    contains = true
                    break
                }
            }
            if (contains) {
                // 跳过正在使用的安装应用
                continue
            }
            // Unlike the per-app scans, each residual path becomes a top-level item with no
            // children.
            val fullPath = rootDir + File.separator + residualItem.path
            val file = File(fullPath)
            if (file.exists() && file.length() > 0) {
                val appItem = FileItem()
                // 文件名称
                appItem.name = file.name
                // 读取文件大小
                appItem.size = FileUtils3.getSize(file)
                if (appItem.size <= 0) {
                    continue
                }
                // 文件路径
                appItem.path = fullPath
                // 显示路径
                appItem.description = residualItem.path
                if (file.isDirectory) {
                    // 文件夹
                    appItem.mimeType = "custom/folder"
                } else {
                    // 文件图标
                    appItem.mimeType = MediaFileHelper.getMimeTypeFromPath(fullPath)
                }
                // 默认选中
                appItem.isSelected = true
                fileList.add(appItem)
                // The callback receives only items that passed every check, one size per item.
                scanner?.invoke(appItem.size)
            }
        }
        // 排序
        Collections.sort(fileList, ResidualSizeComparator)
        return fileList
    }

    /**
     * 是否缓存目录
     */
    fun isCacheName(name: String): Boolean {
        // A case-insensitive substring test: "ImageCache" and "template" both match, the second
        // through "temp".
        return name.contains("cache", true)
                || name.contains("temp", true)
                || name.contains("tmp", true)
    }

    /**
     * 收集缓存规则
     */
    fun loadCacheRules(context: Context): List<ScanPaths> {
        val appItems: MutableList<ScanPaths> = ArrayList()
        // A JSONException, including one from an entry without "package", ends parsing; rules
        // added before it are still returned and later entries are lost. Malformed JSON gives an
        // empty list.
        try {
            val json = AssetReader.readAsset(context, "kcore/apps_cache_files.json")
            val jsonArr = JSONArray(json)
            val len1 = jsonArr.length()
            for (i1 in 0 until len1) {
                val jsonObj = jsonArr.getJSONObject(i1)
                // 文件前缀名
                var extArr = jsonObj.optJSONArray("startsWith")
                if (extArr == null) {
                    extArr = JSONArray()
                }
                // 文件包含名
                var incArr = jsonObj.optJSONArray("contains")
                if (incArr == null) {
                    incArr = JSONArray()
                }
                // 文件排除名
                var excArr = jsonObj.optJSONArray("notContains")
                if (excArr == null) {
                    excArr = JSONArray()
                }
                // 创建模型
                val appItem = ScanPaths()

                // 记录包名
                appItem.path = jsonObj.getString("package")
                val len2 = extArr.length()
                for (i2 in 0 until len2) {
                    appItem.documents.add(extArr.getString(i2))
                }
                val len3 = incArr.length()
                for (i3 in 0 until len3) {
                    appItem.images.add(incArr.getString(i3))
                }
                val len4 = excArr.length()
                for (i4 in 0 until len4) {
                    appItem.videos.add(excArr.getString(i4))
                }

                appItems.add(appItem)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return appItems
    }

    /**
     * Parses the data-rule asset into ScanRoots: "package" becomes path, "paths" becomes folders
     * and "contains" becomes files; a missing array becomes empty. A JSONException stops parsing
     * and returns the rules read so far.
     */
    fun loadDataRules(context: Context): List<ScanRoots> {
        val appItems: MutableList<ScanRoots> = ArrayList()
        try {
            val json = AssetReader.readAsset(context, "kcore/apps_data_files.json")
            val jsonArr = JSONArray(json)
            val len1 = jsonArr.length()
            for (i1 in 0 until len1) {
                val jsonObj = jsonArr.getJSONObject(i1)
                // 文件夹名
                var folArr = jsonObj.optJSONArray("paths")
                if (folArr == null) {
                    folArr = JSONArray()
                }
                // 文件包含名
                var incArr = jsonObj.optJSONArray("contains")
                if (incArr == null) {
                    incArr = JSONArray()
                }
                val appItem = ScanRoots()
                appItem.path = jsonObj.getString("package")
                val len2 = folArr.length()
                for (i2 in 0 until len2) {
                    appItem.folders.add( folArr.getString(i2))
                }
                val len3 = incArr.length()
                for (i3 in 0 until len3) {
                    appItem.files.add( incArr.getString(i3))
                }

                appItems.add(appItem)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return appItems
    }

    /**
     * Parses residual rules: "path" is required and "pkgs" is optional. A missing "pkgs" leaves an
     * empty package list, so scanResidualFiles never skips that rule for installed apps. A
     * JSONException stops parsing and returns the rules read so far.
     */
    fun loadResidualRules(context: Context): List<ResidualItem> {
        val appItems: MutableList<ResidualItem> = ArrayList()
        try {
            val json = AssetReader.readAsset(context, "kcore/apps_residual_files.json")
            val jsonArr = JSONArray(json)
            val len1 = jsonArr.length()
            for (i1 in 0 until len1) {
                val jsonObj = jsonArr.getJSONObject(i1)
                val path = jsonObj.getString("path")
                // 关联包名
                var pkgArr = jsonObj.optJSONArray("pkgs")
                if (pkgArr == null) {
                    pkgArr = JSONArray()
                }
                val appItem = ResidualItem()
                appItem.path = path
                val len2 = pkgArr.length()
                for (i2 in 0 until len2) {
                    appItem.packages.add(pkgArr.getString(i2))
                }

                appItems.add(appItem)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return appItems
    }

    /**
     * 文件大小降序排列
     */
    private object InstalledAppSizeComparator : Comparator<FileItem> {
        /**
         * Returns a negative value when first is larger, so larger sizes sort first. Example:
         * sizes 10 and 30 return 1, which puts the 30-byte item ahead. No subtraction is used, so
         * large Long sizes cannot overflow the result.
         */
        override fun compare(first: FileItem, second: FileItem): Int {
            return if (second.size < first.size) -1 else if (second.size == first.size) 0 else 1
        }
    }

    private object AppDataSizeComparator : Comparator<FileItem> {
        /**
         * Same descending order as InstalledAppSizeComparator; scanAppData uses it for the app
         * list.
         */
        override fun compare(first: FileItem, second: FileItem): Int {
            return if (second.size < first.size) -1 else if (second.size == first.size) 0 else 1
        }
    }

    private object AppFileSizeComparator : Comparator<FileItem> {
        /**
         * Same descending order; scanAppData uses it for each app's children.
         */
        override fun compare(first: FileItem, second: FileItem): Int {
            return if (second.size < first.size) -1 else if (second.size == first.size) 0 else 1
        }
    }

    private object ResidualSizeComparator : Comparator<FileItem> {
        /**
         * Same descending order; scanResidualFiles uses it for its result list.
         */
        override fun compare(first: FileItem, second: FileItem): Int {
            return if (second.size < first.size) -1 else if (second.size == first.size) 0 else 1
        }
    }
}

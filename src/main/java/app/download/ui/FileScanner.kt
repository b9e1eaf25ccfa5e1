/*
 * Walks device storage on a worker thread to collect cache-named folders and APK files. It also
 * adds sizes reported by JunkScanner's installed-app and residual-file scans, keeping a running
 * totalSize. scan runs scanImages, scanVideos and scanStorage in that order, and each returns
 * early once cancel sets cancelFlag. Every found item raises totalSize and calls onItemAdded.
 * Lists go out through onImagesFound, onVideosFound, onFoldersSorted and onApksSorted, and
 * onScanFinished comes last at the end of scanStorage.
 */
package app.download.ui

import android.content.Context
import android.os.SystemClock
import androidx.annotation.WorkerThread
import app.base.BaseHandler
import app.log.AppLogger
import app.util.FileUtils3
import app.util.SystemInfoUtils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

abstract class FileScanner(private val context: Context) : BaseHandler() {
    /**
     * Sum of all found sizes, written from the scanning thread by addFolder, addApk and the
     * JunkScanner callbacks.
     */
    protected var totalSize = 0L

    /**
     * Checked before each scan step and each directory entry; this class only ever sets it to
     * true.
     */
    protected val cancelFlag: AtomicBoolean by lazy {
        AtomicBoolean(false)
    }
    private val scratchItems by lazy {
        arrayListOf<FileItem>()
    }
    private val otherItems by lazy {
        arrayListOf<FileItem>()
    }
    protected val folderItems: MutableList<FileItem> by lazy {
        arrayListOf<FileItem>()
    }

    protected val apkItems: MutableList<FileItem> by lazy {
        arrayListOf<FileItem>()
    }

    open fun cancel() {
        cancelFlag.set(true)
    }

    @WorkerThread
    protected open fun scan() {
        scanImages()
        scanVideos()
        scanStorage()
    }

    @WorkerThread
    protected open fun addFolder(file: File): Boolean {
        if (!JunkScanner.isCacheName(file.name)) {
            return true
        }

        val item = FileItem()
        item.name = file.name
        item.path = file.absolutePath
        item.mimeType = "custom/folder"
        item.size = FileUtils3.getSize(file)
        item.selected = true

        if (item.size <= 0) {
            return false
        }

        folderItems.add(item)
        totalSize += item.size

        this.onItemAdded()

        return false
    }

    @WorkerThread
    protected open fun addApk(file: File) {
        val ext = file.name
        // Keeps only names ending in .apk, in any letter case.
        if (!ext.endsWith(".apk", true)) {
            return
        }

        val item = FileItem()
        item.name = file.name
        item.path = file.absolutePath
        item.mimeType = "application/vnd.android.package-archive"
        item.size = file.length()
        item.selected = true

        // tag holds the package info that SystemInfoUtils reads from the APK file.
        item.tag = SystemInfoUtils.getApkInfo(context, item.path)

        apkItems.add(item)
        totalSize += item.size

        this.onItemAdded()
    }

    @WorkerThread
    protected open fun onItemAdded() {

    }

    @WorkerThread
    protected open fun onApksSorted(list: List<FileItem>) {

    }

    @WorkerThread
    protected open fun onFoldersSorted(list: List<FileItem>) {

    }

    @WorkerThread
    protected open fun onImagesFound(list: List<FileItem>) {

    }

    @WorkerThread
    protected open fun onVideosFound(list: List<FileItem>) {

    }

    @WorkerThread
    protected open fun onScanFinished() {

    }

    @WorkerThread
    protected open fun scanImages() {
        if (this.cancelFlag.get()) {
            return
        }
        SystemClock.sleep(1000)

        // Each size reported during the scan is added to totalSize as it arrives; the returned
        // list goes to onImagesFound.
        val list = JunkScanner.scanInstalledApps(context) { size ->
            totalSize += size
            onItemAdded()
        }
        this.onImagesFound(list)
    }

    @WorkerThread
    protected open fun scanVideos() {
        if (this.cancelFlag.get()) {
            return
        }
        SystemClock.sleep(1000)

        // Same pattern as scanImages, using the residual-file scan and delivering the list to
        // onVideosFound.
        val list = JunkScanner.scanResidualFiles(context) { size ->
            totalSize += size
            onItemAdded()
        }
        this.onVideosFound(list)
    }

    @WorkerThread
    protected open fun scanDirectory(file: File) {
        val listFiles = file.listFiles()
        if (listFiles == null) {
            return
        }

        for (path in listFiles) {
            if (this.cancelFlag.get()) {
                return
            }

            if (!path.isDirectory) {
                addApk(path)
                continue

            } else if (!addFolder(path)) {
                continue
            }

            scanDirectory(path)
        }

    }

    @WorkerThread
    protected open fun scanStorage() {
        if (this.cancelFlag.get()) {
            return
        }
        val path = SystemInfoUtils.storagePath

        val listFiles = File(path).listFiles()
        if (listFiles == null) {
            return
        }

        for (path in listFiles) {
            if (this.cancelFlag.get()) {
                break
            }

            if (!path.isDirectory) {
                addApk(path)
                continue
            }

            // Top-level folders named android, DCIM or Pictures, in any letter case, are logged
            // and neither recorded nor walked.
            if (!(path.name.equals("android", true)
                    || path.name.equals("DCIM", true)
                    || path.name.equals("Pictures", true))
            ) {
                if (!addFolder(path)) {
                    continue
                }

                scanDirectory(path)

            } else {
                AppLogger.log("JunkScanner", "Skip Directory:${path.name}")
            }
        }


        SystemClock.sleep(500)
        // The comparator puts the larger size first, so sizes 5, 9 and 2 sort to 9, 5, 2.
        folderItems.sortWith { a, b -> if (b.size < a.size) -1 else if (b.size == a.size) 0 else 1 }
        this.onFoldersSorted(folderItems)

        SystemClock.sleep(500)
        apkItems.sortWith { a, b -> if (b.size < a.size) -1 else if (b.size == a.size) 0 else 1 }
        this.onApksSorted(this.apkItems)

        SystemClock.sleep(300)
        this.onScanFinished()
    }

    open fun start() {

    }

}

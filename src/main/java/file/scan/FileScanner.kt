/*
 * Walks external storage on a background coroutine and reports each file to overridable hooks.
 * startScan, called on the main thread, clears the shared cancel flag, marks scanning and launches
 * scanStorage, which lists the storage root, skips the Android directory and recurses through
 * scanDirectory wherever shouldScanDirectory allows. cancel sets the flag that both loops check
 * between entries; when the walk ends, scanning is cleared and doEnd runs on the main thread.
 */
package file.scan

import android.content.Context
import androidx.annotation.MainThread
import app.log.AppLogger
import app.util.SystemInfoUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

open class FileScanner(protected val context: Context) {
    private val cancelled = AtomicBoolean(false)
    protected val scanning = AtomicBoolean(false)

    protected open fun scanDirectory(parent: File) {
        val files = parent.listFiles()
        if (files != null) {
            for (file in files) {
                // Cancellation is checked only between entries, so a subtree being walked stops at
                // its next entry and each level above it then stops too.
                if (cancelled.get()) break
                if (file.isDirectory) {
                    if (shouldScanDirectory(file)) scanDirectory(file)
                } else {
                    onFileFound(file)
                }
            }
        }
    }

    fun cancel() {
        cancelled.set(true)
    }

    fun isScanning(): Boolean {
        return scanning.get()
    }


    protected open fun scanStorage() {
        val sdcardPath = SystemInfoUtils.storagePath
        val androidPath = SystemInfoUtils.androidDir
        val files = File(sdcardPath).listFiles()
        if (files != null) {
            for (f in files) {
                if (cancelled.get()) break
                if (f.isDirectory) {
                    // Only the top-level Android directory is skipped; a deeper one with the same
                    // name is walked if shouldScanDirectory allows.
                    if (f.path == androidPath) {
                        AppLogger.debug("ESFileScanner", "Skip Android")
                        continue
                    }
                    if (shouldScanDirectory(f)) scanDirectory(f)
                } else {
                    onFileFound(f)
                }
            }
            // Runs on the background thread, also after a cancel, but not when the storage root
            // cannot be listed, although doEnd still runs in that case.
            onScanFinished()
        }
    }

    @MainThread
    protected fun startScan(doEnd: ()-> Unit) {
        cancelled.set(false)
        scanning.set(true)

        GlobalScope.launch {
            AppLogger.info("ESFileScanner", "Scan start")
            val ts = System.currentTimeMillis()
            scanStorage()
            AppLogger.info("ESFileScanner", "Scan Time:${System.currentTimeMillis() - ts}")
            withContext(Dispatchers.Main) {
                AppLogger.info("ESFileScanner", "Scan finish")
                scanning.set(false)
                doEnd()
            }
        }
    }

    protected open fun onScanFinished() {

    }

    protected open fun shouldScanDirectory(file: File): Boolean {
        return true
    }

    protected open fun onFileFound(file: File) {

    }
}

/*
 * Measures storage volumes with StatFs and answers whether a number of bytes fits where a file is
 * to be written. Every space check funnels into getFreeBytes, which climbs from the target to its
 * nearest existing folder before asking StatFs, so a destination that does not exist yet can still
 * be measured. StatFs failures become zero sizes, and then the checks answer false for any size of
 * zero or more.
 */
package app.util

import android.content.Context
import android.os.StatFs
import android.text.format.Formatter
import app.base.BaseApp
import java.io.File

/** Free and used space of the storage that holds a file, and checks before writing there. */
object StorageChecker {

    val instance: StorageChecker get() = this

    /** Sizes in bytes of one storage volume. */
    class StorageInfo(val totalBytes: Long, val freeBytes: Long) {
        /** Used share in percent, 0 when the size is unknown. */
        val usedPercent: Float
            get() = if (totalBytes > 0) (totalBytes - freeBytes) * 100f / totalBytes else 0f

        /** For example "12 GB/64 GB". */
        fun getUsedText(ctx: Context): String {
            return "${Formatter.formatFileSize(ctx, totalBytes - freeBytes)}/${Formatter.formatFileSize(ctx, totalBytes)}"
        }

        fun freeSize(ctx: Context): String = Formatter.formatFileSize(ctx, freeBytes)

        fun totalSize(ctx: Context): String = Formatter.formatFileSize(ctx, totalBytes)
    }

    /** The external storage, where the user's files live. */
    fun getStorageInfo(): StorageInfo {
        // On failure both sizes are 0, so usedPercent reads 0 and the texts show zero sizes rather
        // than the call throwing.
        return try {
            val stat = StatFs(SystemInfoUtils.storagePath)
            StorageInfo(stat.totalBytes, stat.availableBytes)
        } catch (e: Throwable) {
            e.printStackTrace()
            StorageInfo(0L, 0L)
        }
    }

    fun storageInfo(): StorageInfo = getStorageInfo()

    /** Whether [size] bytes fit on the storage that holds [target] (default: the app's files). */
    fun hasEnoughSpace(ctx: Context, size: Long, target: File = ctx.filesDir): Boolean {
        // The test is strict: with 1000 bytes free, 1000 bytes are refused and 999 fit.
        return getFreeBytes(target) > size
    }

    fun hasEnoughSpace(ctx: Context, size: Long, targetPath: String): Boolean {
        return hasEnoughSpace(ctx, size, File(targetPath))
    }

    /** Whether a copy of [srcFile] fits where [dstFile] goes. */
    fun hasEnoughSpace(ctx: Context, srcFile: File, dstFile: File): Boolean {
        // File.length() is 0 for a source that does not exist, so in that case any volume with at
        // least one free byte passes.
        return hasEnoughSpace(ctx, srcFile.length(), dstFile)
    }

    fun hasFreeSpace(ctx: Context, size: Long, target: File): Boolean = hasEnoughSpace(ctx, size, target)

    /** Whether [srcFile] can be moved to [dstFile]: its size fits there. */
    fun moveFile(ctx: Context, srcFile: File, dstFile: File): Boolean = hasEnoughSpace(ctx, srcFile, dstFile)

    /** A path inside the app's own files is already in the vault. */
    fun isAlreadyImported(path: String): Boolean {
        // The parent of filesDir is the app's data folder, so any path under it counts, not only
        // paths under filesDir. With no parent the answer is false.
        val appDir = BaseApp.getAppContext().filesDir.parent ?: return false
        // The separator is appended so that a sibling folder whose name only starts with the same
        // text does not match.
        return path.startsWith(appDir + File.separator)
    }

    /** True when the folder for [path] neither exists nor can be made. */
    fun isPathUnavailable(path: String): Boolean {
        val parent = File(path).parentFile ?: return true
        // An existing folder answers false at once. Otherwise mkdirs tries to create it, so this
        // check can leave new folders behind.
        return !(parent.isDirectory || parent.mkdirs())
    }

    /** Free bytes of the volume of [file], read at its nearest existing folder. */
    private fun getFreeBytes(file: File): Long {
        var dir: File? = file
        // For /data/x/y.jpg where only /data exists, the loop steps from y.jpg to x to /data and
        // stops there, and that volume is measured. A chain with no existing folder falls back to
        // the root.
        while (dir != null && !dir.exists()) {
            dir = dir.parentFile
        }
        return try {
            StatFs((dir ?: File("/")).absolutePath).availableBytes
        } catch (e: Throwable) {
            e.printStackTrace()
            0L
        }
    }
}

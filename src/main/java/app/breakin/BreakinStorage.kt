/*
 * Manages the break-in photo folder under the app's files directory, one file per record named by
 * its uid, and deletes a record's photo together with its database row.
 */
package app.breakin

import android.content.Context
import app.broadcast.AppPreferences
import app.util.PermissionChecker
import com.alvato.support.core.exts.fileDelete
import java.io.File

object BreakinStorage {

    private fun getBreakinDir(ctx: Context): String {
        return ctx.filesDir.absolutePath + File.separator + "breakin"
    }

    fun isEnabled(ctx: Context): Boolean {
        // Enabled only when the preference is on and usage permission is granted.
        return AppPreferences.getBreakinAlertEnable() && PermissionChecker.hasUsagePermission(ctx)
    }

    fun deleteAll(ctx: Context, list: List<BreakinRecord>) {
        try {
            // A throwable stops the loop, leaving later items' files and rows in place.
            for (item in list) {
                item.getPhotoPath(ctx).fileDelete()
                BreakinLogDao.deleteByUid(item.uid)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun deleteRecord(ctx: Context, item: BreakinRecord) {
        try {
            item.getPhotoPath(ctx).fileDelete()
            BreakinLogDao.deleteByUid(item.uid)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun getRecordPath(ctx: Context, uid: String): String {
        // Example: uid u1 gives <filesDir>/breakin/u1.
        return "${getBreakinDir(ctx)}${File.separator}${uid}"
    }

    fun ensureDir(ctx: Context) {
        try {
            val breakinPath = getBreakinDir(ctx)
            val breakinDir = File(breakinPath)
            // mkdirs also creates any missing parent directories.
            if (!breakinDir.exists()) {
                breakinDir.mkdirs()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

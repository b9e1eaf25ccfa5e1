/*
 * Builds path strings on SystemInfoUtils.storagePath for the backup, cache, hidden and per-media
 * folders, and opens a Play Store page. Paths are plain string concatenation; nothing is created
 * or checked on disk.
 */
package app.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import app.util.SystemInfoUtils
import com.alvato.applock.R
import java.io.File

object PathHelper {

    fun getPlayServicesInstallText(ctx: Context) = ctx.getString(R.string.common_google_play_services_install_text)

    /**
     * With storagePath /sdcard, for example, this gives /sdcard/QMAppLock/Backups/PrivateData.qm.
     */
    fun getBackupPath() = SystemInfoUtils.storagePath + File.separator + getBackupFileName()
    fun getBackupFileName() = "QMAppLock" + File.separator + "Backups" + File.separator + "PrivateData.qm"

    /**
     * getAppRootPath already ends with a separator, so this yields storagePath/QMAppLock/.cache/
     * with a trailing separator.
     */
    fun getCachePath(): String = getAppRootPath() + ".cache" + File.separator

    fun getHiddenDirPath() = SystemInfoUtils.storagePath + File.separator + ".QMAppLock" + File.separator

    /**
     * Unlike getAppRootPath, this has no trailing separator, and the helpers below add one. So
     * getMusicFilePath("a.mp3") yields storagePath/Music/QMAppLock/a.mp3.
     */
    fun getDirectoryPath(directory: String) = SystemInfoUtils.storagePath + File.separator + directory + File.separator + "QMAppLock"
    fun getAppRootPath() = SystemInfoUtils.storagePath + File.separator + "QMAppLock" + File.separator

    fun getMusicFilePath(name: String) =
        getDirectoryPath(Environment.DIRECTORY_MUSIC) + File.separator + name

    fun getDocumentsFilePath(name: String) =
        getDirectoryPath(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) Environment.DIRECTORY_DOCUMENTS else "Documents") + File.separator + name

    fun getPicturesFilePath(name: String) =
        getDirectoryPath(Environment.DIRECTORY_PICTURES) + File.separator + name

    fun getMoviesFilePath(name: String) =
        getDirectoryPath(Environment.DIRECTORY_MOVIES) + File.separator + name

    fun openStorePage(ctx: Context) {
        openStorePageFor(ctx)
    }

    fun openStorePageFor(ctx: Context, pkg: String = ctx.packageName) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
            // NEW_TASK lets a non-Activity context start the store or browser activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
        } catch (e: Exception) {
            // The retry sends an identical intent; if it also throws, the error is ignored and
            // nothing opens.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                ctx.startActivity(intent)
            } catch (e: Exception) {
                //ignore
            }
        }
    }
}

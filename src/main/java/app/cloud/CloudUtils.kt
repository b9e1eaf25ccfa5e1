/*
 * Wraps the cloud drive calls that keep the vault's albums and media in the cloud. Each kind of
 * record is stored as a file with its own mime type, and its fields go through CloudFileMapper as
 * app properties. A single tag file, whose id is cached in CloudPrefs, marks the cloud data set,
 * and ensureCloudTag must run before sync work that relies on it. Worker-thread methods pass
 * result codes to an optional callback, and quota and sign-in helpers cache results in preferences
 * or send local broadcasts on the main thread.
 */
package app.cloud

import android.content.Context
import analytics.AnalyticsLogger
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.helper.AppKit
import app.log.Logger
import app.util.FileNameUtils
import app.util.NetworkChecker
import com.blankj.utilcode.util.NetworkUtils
import com.alvato.applock.R
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.support.core.exts.firstSafe
import drive.rest.DriveClient
import drive.rest.DriveFile
import drive.rest.TransferProgress
import google.signin.GoogleAccount
import google.signin.GoogleAuthHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

object CloudUtils {
    private const val TAG = "CloudUtils"
    /**
     * Fixed file name shared by every tag file, so findTagFile can search by name, and updateTag
     * renames the file to the same value.
     */
    private const val CLOUD_DATA_TAG_NAME = "53B62A62D8834FFE9D650BB566791E3A"
    /**
     * These three mime types split the stored files into tag, album and media kinds, and every
     * list query filters on one of them.
     */
    private const val CLOUD_MIME_TYPE_TAG = "tag/applock"
    private const val CLOUD_MIME_TYPE_ALBUM = "album/applock"
    private const val CLOUD_MIME_TYPE_MEDIA = "media/applock"

    /**
     * 取有非空文件内容的媒体
     */
    fun filterNonEmptyMedia(list: List<SMedia>): List<SMedia> {
        val tmpList = mutableListOf<SMedia>()
        list.forEach { media ->
            if (media.fileSize > 0) {
                tmpList.add(media)
            }

        }
        return tmpList
    }

    /**
     * Turns a result code from the calls below into a message; -1 and 3 share the
     * network-disconnect text, and any unmapped code, including 0, yields an empty string.
     */
    fun errorMessage(ctx: Context, code: Int): String {
        return when(code) {
            -1 -> ctx.getString(R.string.network_disconnect_msg)
            3 -> ctx.getString(R.string.network_disconnect_msg)
            // The storage message is formatted with the download_theme string as its argument.
            104 -> ctx.getString(R.string.error_storage_not_enough, ctx.getString(R.string.download_theme))
            105 -> ctx.getString(R.string.cloud_storage_not_enough)
            101 -> ctx.getString(R.string.download_failed_msg)
            else -> ""
        }
    }

    @WorkerThread
    fun uploadAlbum(token: String, album: SAlbum, res: ((Int) -> Unit)?): SAlbum? {
        val file = DriveClient.createFile(
            token,
            album.name,
            CLOUD_MIME_TYPE_ALBUM,
            CloudFileMapper.albumProperties(album),
            true,
            function = res
        )
        return if (file != null) {
            CloudFileMapper.toAlbum(file)
        } else {
            null
        }
    }

    @WorkerThread
    fun uploadMedia(token: String, media: SMedia, res: ((Int) -> Unit)?): SMedia? {
        val file = DriveClient.createFile(
            token,
            media.name,
            CLOUD_MIME_TYPE_MEDIA,
            CloudFileMapper.mediaProperties(media),
            true,
            function = res
        )
        return if (file != null) {
            CloudFileMapper.toMedia(file)
        } else {
            null
        }
    }

    @WorkerThread
    fun createTag(
        token: String,
        tag: String,
        res: ((Int) -> Unit)?
    ): DriveFile? {
        // The tag value is kept only in the "tag" app property, which is where ensureCloudTag
        // reads it back.
        val tagProps = hashMapOf<String, String>().apply {
            put("tag", tag)
        }
        return DriveClient.createFile(
            token,
            CLOUD_DATA_TAG_NAME,
            CLOUD_MIME_TYPE_TAG,
            tagProps,
            true,
            function = res
        )
    }

    @WorkerThread
    fun listActiveAlbums(token: String, res: ((Int) -> Unit)?): List<SAlbum> {
        val tmpList = mutableListOf<SAlbum>()
        DriveClient.listAllFiles(
            token,
            q = "mimeType = '$CLOUD_MIME_TYPE_ALBUM' and appProperties has { key='delState' and value='0' }",
            includeAppData = true,
            function = res
        ).forEach {
            tmpList.add(CloudFileMapper.toAlbum(it))
        }
        return tmpList
    }

    @WorkerThread
    fun listDeletedAlbums(token: String, res: ((Int) -> Unit)?): List<SAlbum> {
        val tmpList = mutableListOf<SAlbum>()
        DriveClient.listAllFiles(
            token,
            q = "mimeType = '$CLOUD_MIME_TYPE_ALBUM' and appProperties has { key='delState' and value='1' }",
            includeAppData = true,
            function = res
        ).forEach {
            tmpList.add(CloudFileMapper.toAlbum(it))
        }
        return tmpList
    }

    @WorkerThread
    fun fetchMediaById(token: String, fileId: String, res: ((Int) -> Unit)?): SMedia? {
        val file = DriveClient.getFile(token, fileId, function = res)
        return if (file != null) {
            CloudFileMapper.toMedia(file)
        } else {
            null
        }
    }

    @WorkerThread
    fun listActiveMedia(token: String, res: ((Int) -> Unit)?): List<SMedia> {
        val tmpList = mutableListOf<SMedia>()
        DriveClient.listAllFiles(
            token,
            q = "mimeType = '$CLOUD_MIME_TYPE_MEDIA' and appProperties has { key='delState' and value='0' }",
            includeAppData = true,
            function = res
        ).forEach {
            tmpList.add(CloudFileMapper.toMedia(it))
        }
        return tmpList
    }

    @WorkerThread
    fun listDeletedMedia(token: String, res: ((Int) -> Unit)?): List<SMedia> {
        val tmpList = mutableListOf<SMedia>()
        DriveClient.listAllFiles(
            token,
            q = "mimeType = '$CLOUD_MIME_TYPE_MEDIA' and appProperties has { key='delState' and value='1' }",
            includeAppData = true,
            function = res
        ).forEach {
            tmpList.add(CloudFileMapper.toMedia(it))
        }
        return tmpList
    }

    @WorkerThread
    fun queryCloudInfo(ctx: Context): TransferProgress? {
        val token = GoogleAuthHelper.fetchToken(ctx, AppPreferences.getUserEmail())
        if (token == null) {
            return null
        } else if (token == "NeedPermission") {
            GlobalScope.launch(Dispatchers.Main) {
                LocalBroadcaster.sendGoogleAuthError()
            }
            return null
        }

        return DriveClient.getStorageQuota(
            token
        ) { value ->
            if (value == 102) {
                GlobalScope.launch(Dispatchers.Main) {
                    LocalBroadcaster.sendGoogleAuthError()
                }
            }
        }
    }

    @WorkerThread
    fun ensureCloudTag(ctx: Context, token: String, res: ((Int) -> Unit)?): String {
        // Starts at -1 so a lookup that never reports a code counts as a failure and skips the
        // rebuild branch.
        var res_code = -1
        val tagRes = { code: Int -> res_code = code }
        val cloudId = CloudPrefs.getCloudId(ctx)
        val tagFile = if (cloudId.isEmpty()) {
            findTagFile(token, tagRes)
        } else {
            DriveClient.getFile(token, cloudId, function = tagRes)
        }

        if (tagFile != null) {
            CloudPrefs.setCloudId(ctx, tagFile.id)
            res?.invoke(res_code)
            return tagFile.appProperties["tag"] ?: ""
        }

        // Only codes 0 and 101 are taken to mean the tag is truly missing. For example, a cached
        // id that returns 101 clears the cloud ids of local albums, purges missing media and
        // creates a new tag. Any other code is passed to res, and nothing is reset.
        if (res_code == 0 || res_code == 101) {
            Logger.debug(TAG, "Clear Cloud Data")
            AlbumDao.clearCloudIds()
            VaultMediaHelper.purgeMissingMedia(ctx)

            //新创建tag文件
            CloudPrefs.setCloudId(ctx, "")
            val cloudTag = FileNameUtils.generateTagName()
            // Here res gets createTag's own code; if creation fails the cloud id stays empty and
            // "" is returned.
            createTag(token, cloudTag, res)?.let {
                CloudPrefs.setCloudId(ctx, it.id)
                return cloudTag
            }
        } else {
            res?.invoke(res_code)
        }

        return ""
    }

    @WorkerThread
    fun findTagFile(token: String, res: ((Int) -> Unit)?): DriveFile? {
        val fileList = DriveClient.listFiles(
            token,
            q = "name = '$CLOUD_DATA_TAG_NAME' and mimeType = '$CLOUD_MIME_TYPE_TAG'",
            includeAppData = true,
            function = res
        )
        // When several tag files match, only the first in the listed order is used.
        return fileList.firstSafe()
    }

    /**
     * Context is only read for the default wifi-only flag; the result is purely whether
     * NetworkChecker reports a usable connection in that mode.
     */
    fun isAutoSyncEnabled(ctx: Context, isWifiMode: Boolean = CloudPrefs.isWifiSyncEnabled(ctx)):Boolean {
        return NetworkChecker.isConnected(isWifiMode)
    }

    @MainThread
    fun loadCloudInfo(ctx: Context, success: (TransferProgress) -> Unit, err: (() -> Unit)?) {
        val totalQuota = CloudPrefs.getQuotaLimit(ctx)
        val usageQuota = CloudPrefs.getQuotaUsage(ctx)
        if (totalQuota > 0) {
            TransferProgress().apply {
                total = totalQuota
                transferred = usageQuota
            }.run {
                success(this)
            }
        }

        GlobalScope.launch(Dispatchers.Main) {
            val transferQuota = withContext(Dispatchers.IO) {
                queryCloudInfo(ctx)
            }
            if (transferQuota != null) {
                // Caches the fresh quota so the next call can show it before the network reply
                // arrives.
                CloudPrefs.setQuotaLimit(ctx, transferQuota.total)
                CloudPrefs.setQuotaUsage(ctx, transferQuota.transferred)
                success(transferQuota)
            } else {
                err?.invoke()
            }
        }
    }

    /**
     * Runs only on the Google flavor, when connected, when auto sync has not been set, when Play
     * Services are available and when a user email is stored. A successful silent sign-in
     * refreshes the profile, and failures are ignored.
     */
    fun requestSilentSync(ctx: Context) {
        Logger.debug(TAG, "request silent sync")
        if (!AppKit.isGoogleFlavor()) {
            return
        }

        if (NetworkUtils.isConnected() && !CloudPrefs.isAutoSyncSet(ctx)) {
            if (GoogleAuthHelper.isPlayServicesAvailable(ctx)) {
                val email = AppPreferences.getUserEmail()
                if (email.isEmpty()) {
                    return
                }
                Logger.debug(TAG, "request silent sign in")
                GoogleAuthHelper.silentSignIn2(ctx, email, { res ->
                    applyAccountSettings(ctx, res)
                }, {
                })
            }
        }
    }

    /**
     * Clears the sync tag when at least 24 hours (86400000 ms) have passed since the stored reset
     * time. abs also fires it when the clock moved backwards by a day or more, e.g. last =
     * 90000000 and now = 1000.
     */
    fun syncIfDue(ctx: Context) {
        val lastTime = CloudPrefs.getCloudResetTime(ctx)
        val currTime = System.currentTimeMillis()
        // once a day
        if (abs(currTime - lastTime) >= 86400000L) {
            CloudPrefs.setCloudResetTime(ctx, currTime)
            CloudPrefs.clearSyncTag(ctx)
        }
    }

    /**
     * Later albums overwrite earlier ones that share a cloudId, so duplicates keep only the last
     * entry in the list.
     */
    fun mapAlbumsByCloudId(list: List<SAlbum>): Map<String, SAlbum> {
        val tmpMap = mutableMapOf<String, SAlbum>()
        list.forEach { album ->
            tmpMap[album.cloudId] = album
        }
        return tmpMap
    }

    /**
     * Same last-wins rule for media with a duplicate cloudId.
     */
    fun mapMediaByCloudId(list: List<SMedia>): Map<String, SMedia> {
        val tmpMap = mutableMapOf<String, SMedia>()
        list.forEach { media ->
            tmpMap[media.cloudId] = media
        }
        return tmpMap
    }

    @WorkerThread
    fun updateAlbum(
        token: String,
        fileId: String,
        album: SAlbum,
        res: ((Int) -> Unit)?
    ): SAlbum? {
        val file =
            DriveClient.updateFile(
                token,
                fileId, album.name,
                CloudFileMapper.albumProperties(album),
                function = res
            )
        return if (file != null) {
            CloudFileMapper.toAlbum(file)
        } else {
            null
        }
    }

    @WorkerThread
    fun updateMedia(token: String, fileId: String, media: SMedia,res: ((Int) -> Unit)?): SMedia? {
        val file =
            DriveClient.updateFile(token, fileId, media.name, CloudFileMapper.mediaProperties(media), function = res)
        return if (file != null) {
            CloudFileMapper.toMedia(file)
        } else {
            null
        }
    }
    
    @WorkerThread
    fun updateTag(ctx: Context, token: String, tag: String, res: ((Int) -> Unit)? = null) {
        val fileId = CloudPrefs.getCloudId(ctx)
        if (fileId.isEmpty()) {
            res?.invoke(-1)
        } else {
            val tagProps = hashMapOf<String, String>().apply {
                put("tag", tag)
            }
            DriveClient.updateFile(
                token,
                fileId, CLOUD_DATA_TAG_NAME,
                tagProps,
                function = res
            )
        }
    }
    
    /**
     * Stores the signed-in profile, tells listeners it changed, marks the sync job finished and
     * logs the event.
     */
    private fun applyAccountSettings(ctx: Context, account: GoogleAccount) {
        AppPreferences.setUserName(account.displayName)
        AppPreferences.setUserAvatar(account.photoUrl)
        LocalBroadcaster.sendUserInfoChanged()
        CloudSyncJob.get().onFinish()
        AnalyticsLogger.logStringEvent(ctx, "silent_sync_on")
    }
}

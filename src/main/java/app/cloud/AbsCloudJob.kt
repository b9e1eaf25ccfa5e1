/*
 * Runs a two-way sync between the local vault database and a cloud drive: it pulls albums and
 * media into the local DAOs, then pushes local changes and uploads pending files. doStartSync
 * compares the stored sync tag with the cloud tag. If the tags match, it goes straight to
 * doStartPush; otherwise it runs doSyncAlbum and doSyncMedia, stores the new tag and then pushes.
 * doStartPush runs doPushAlbum, doPushMedia and doSyncUpload in that order and stops at the first
 * nonzero code. Each step returns an Int where 0 lets the chain continue, and cancel() can stop a
 * run from another thread through cancelFlag and the stored connection.
 */
package app.cloud

import android.os.SystemClock
import androidx.annotation.WorkerThread
import app.base.BaseHandler
import app.broadcast.AppPreferences
import app.log.Logger
import app.util.FileNameUtils
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.support.core.exts.fileDelete
import com.alvato.support.core.exts.getFileSize
import com.alvato.support.core.exts.safeDisconnect
import drive.rest.DriveClient
import google.signin.GoogleAuthHelper
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "AbsCloudJob"

abstract class AbsCloudJob : BaseHandler() {

    protected val appInstance by lazy { GlobalApp.getInstance() }

    /**
     * Set by cancel() and read by checkState and after resumeUpload. Nothing in this class resets
     * it, so once it is set every later checkState returns 1.
     */
    protected val cancelFlag by lazy { AtomicBoolean(false) }
    protected val uploadFlag by lazy { AtomicBoolean(false) }
    protected val pauseFlag by lazy { AtomicBoolean(false) }
    protected val errorFlag by lazy { AtomicBoolean(false) }
    /**
     * A plain mutable list with no locking, so add and remove calls should come from one thread.
     */
    protected val listeners by lazy { mutableListOf<CloudSyncListener>() }

    open fun onStart() {}
    open fun onStop() {}
    open fun onResume() {}
    open fun onError() {}
    open fun onFinish() {}

    @WorkerThread
    protected open fun onSyncBegin() {}

    @WorkerThread
    protected open fun onMediaSynced(media: SMedia) {}

    @WorkerThread
    protected open fun onMediaProgress(media: SMedia) {}

    @WorkerThread
    protected open fun onBeforeUpload(media: SMedia) {}

    @WorkerThread
    protected open fun onUploadBegin(total: Int) {}

    @WorkerThread
    protected open fun onUploadStep(total: Int) {}

    @WorkerThread
    protected open fun onUploadDone() {}

    @WorkerThread
    protected open fun onUploadFailed(resp: Int) {}

    fun addListener(listener: CloudSyncListener) {
        // Skipping duplicates means a listener registered twice is held only once, and one
        // removeListener call drops it.
        if (listeners.contains(listener)) return
        listeners += listener
    }

    fun removeListener(listener: CloudSyncListener) {
        listeners -= listener
    }

    /**
     * Holds the HTTP connection that resumeUpload hands over through onConnect, so cancel() on
     * another thread can drop a transfer that is in flight.
     */
    private var connection: java.net.HttpURLConnection? = null

    protected fun setConnection(conn: java.net.HttpURLConnection?) {
        connection = conn
    }

    open fun cancel() {
        // The flag is raised before disconnecting, so code that wakes from the broken connection
        // already sees checkState return 1.
        cancelFlag.set(true)
        connection?.safeDisconnect()
        connection = null
    }

    @WorkerThread
    protected fun updateTag(token: String) {
        Logger.i(TAG, "UpdateTag")
        CloudUtils.updateTag(appInstance, token, FileNameUtils.syncTag)
    }

    @WorkerThread
    protected fun doSyncAlbum(token: String): Int {
        Logger.i(TAG, "doSyncAlbum Start")
        var respCode = -1

        // The response code arrives only through the callback. respCode starts at -1, so if the
        // callback never fires, the method returns -1.
        val cloudAlbums = CloudUtils.listActiveAlbums(token) { respCode = it }
        if (respCode != 0) return respCode

        for (cloudAlb in cloudAlbums) {
            cloudAlb.synState = 1
            // Default albums skip the local lookup and are always overwritten with the cloud copy.
            if (cloudAlb.isDefault()) {
                AlbumDao.update(cloudAlb)
                continue
            }

            val localAlb = AlbumDao.findByCloudOrUid(cloudAlb.cloudId, cloudAlb.uid)
            if (localAlb == null) {
                AlbumDao.insert(cloudAlb)
            } else if (cloudAlb.lastTime <= localAlb.lastTime) {
                AlbumHelper.syncCloudAttrs(localAlb, cloudAlb)
            } else {
                AlbumDao.update(cloudAlb)
            }
        }

        val cloudDeleted = CloudUtils.listDeletedAlbums(token) { respCode = it }
        if (respCode != 0) return respCode

        for (cloudAlb in cloudDeleted) {
            if (cloudAlb.isDefault()) continue
            val localAlb = AlbumDao.findByCloudOrUid(cloudAlb.cloudId, cloudAlb.uid) ?: continue
            // An album deleted in the cloud is kept locally when fitState is 1, or when it is not
            // deleted locally and was edited later. For example, cloud 100 with local 150 keeps it
            // and just takes the cloud id. Otherwise the local album is removed.
            when {
                localAlb.fitState == 1 -> AlbumHelper.syncCloudId(localAlb, cloudAlb)
                !localAlb.isDeleted && cloudAlb.lastTime < localAlb.lastTime -> {
                    AlbumHelper.syncCloudId(localAlb, cloudAlb)
                }
                else -> AlbumDao.deleteByUid(cloudAlb.uid)
            }
        }

        // Drop synced local albums whose cloud copy no longer exists
        val byCloudId = CloudUtils.mapAlbumsByCloudId(cloudAlbums)
        // Only albums with a cloud id are checked, and default albums and those with fitState 1
        // are spared. Any other album missing from the active cloud list is deleted.
        for (local in AlbumDao.listCloudSynced()) {
            if (local.isDefault() || local.fitState == 1) continue
            val cid = local.cloudId
            if (cid.isNotEmpty() && !byCloudId.containsKey(cid)) {
                AlbumDao.deleteByUid(local.uid)
            }
        }

        Logger.i(TAG, "doSyncAlbum RespCode:$respCode")
        return respCode
    }

    @WorkerThread
    protected fun doSyncMedia(token: String): Int {
        Logger.i(TAG, "doSyncMedia Start")
        var respCode = -1

        val cu = CloudUtils
        val cloudMedia = cu.listActiveMedia(token) { respCode = it }
        if (respCode != 0) return respCode

        // Only entries that pass filterNonEmptyMedia are written. They are marked as both synced
        // and backed up, since their content is already in the cloud.
        for (cloudMed in cu.filterNonEmptyMedia(cloudMedia)) {
            cloudMed.synState = 1
            cloudMed.bkpState = 1

            val localMed = MediaDao.findByCloudIdOrUid(cloudMed.cloudId, cloudMed.uid)
            if (localMed == null) {
                MediaDao.insertMedia(cloudMed)
            } else if (cloudMed.lastTime <= localMed.lastTime) {
                // This uses the same rule as for albums: when the cloud lastTime is less than or
                // equal to the local one, only cloud attributes merge into the local row.
                VaultMediaHelper.mergeCloudAttrs(localMed, cloudMed)
            } else {
                MediaDao.updateMedia(cloudMed)
            }
        }

        val cloudDeleted = cu.listDeletedMedia(token) { respCode = it }
        if (respCode != 0) return respCode

        for (cloudMed in cloudDeleted) {
            val localMed = MediaDao.findByCloudIdOrUid(cloudMed.cloudId, cloudMed.uid) ?: continue
            when {
                // The same keep-or-delete rule as for albums applies. Here the deletion is done
                // through deleteMediaFiles on the cloud record rather than a DAO call.
                localMed.fitState == 1 -> VaultMediaHelper.mergeCloudId(localMed, cloudMed)
                !localMed.isDeleted && cloudMed.lastTime < localMed.lastTime -> {
                    VaultMediaHelper.mergeCloudId(localMed, cloudMed)
                }
                else -> VaultMediaHelper.deleteMediaFiles(appInstance, cloudMed)
            }
        }

        // Drop synced local media whose cloud copy no longer exists
        val byCloudId = cu.mapMediaByCloudId(cloudMedia)
        // Media with fitState 1 or without a cloud id survive. Any other cloud-linked item absent
        // from the active list loses its files.
        for (local in MediaDao.getCloudMedia()) {
            if (local.fitState == 1) continue
            val cid = local.cloudId
            if (cid.isNotEmpty() && !byCloudId.containsKey(cid)) {
                VaultMediaHelper.deleteMediaFiles(appInstance, local)
            }
        }

        Logger.i(TAG, "doSyncMedia RespCode:$respCode")
        return respCode
    }

    @WorkerThread
    protected fun doSyncUpload(changed: () -> Unit): Int {
        Logger.i(TAG, "doSyncUpload Start")
        var respCode = -1

        // Returns 0 at once when nothing is pending, so onUploadBegin, onUploadDone and
        // onUploadFailed are not called.
        val pendingMedia = MediaDao.getCloudMediaNotBackedUp()
        if (pendingMedia.isEmpty()) {
            Logger.i(TAG, "doSyncUpload Empty")
            return 0
        }

        val total = pendingMedia.size
        var hasChanged = false
        onUploadBegin(total)
        // A fixed half-second pause follows onUploadBegin before the first upload.
        SystemClock.sleep(500)

        for ((index, media) in pendingMedia.withIndex()) {
            // Items without a cloud id are skipped. doPushMedia runs first in doStartPush and
            // assigns cloud ids to new media.
            if (media.cloudId.isEmpty()) continue
            // aptIndex is the position in the full pending list, so skipped items still count. The
            // third item gets index 2 even if the first was skipped.
            media.aptIndex = index
            onUploadStep(total)

            respCode = doUploadFile(media)
            // The first failing upload ends the loop, but earlier successes still set hasChanged
            // and trigger changed().
            if (respCode != 0) break

            hasChanged = true
            onMediaSynced(media)
        }

        if (hasChanged) changed()

        // respCode holds the code of the last upload attempted, or -1 if every item was skipped.
        if (respCode == 0 && total > 0) onUploadDone() else onUploadFailed(respCode)
        Logger.i(TAG, "doSyncUpload RespCode:$respCode")
        return respCode
    }

    @WorkerThread
    protected fun doUploadFile(media: SMedia): Int {
        Logger.i(TAG, "doUploadFile Start")
        var respCode = -1
        // Progress is reset before the hook so listeners start each file at zero.
        media.aptLength = 0L
        onBeforeUpload(media)

        checkState().also { if (it != 0) return it }

        val token = GoogleAuthHelper.fetchToken(appInstance, AppPreferences.getUserEmail()) ?: return -1
        // The token value "NeedPermission" maps to 102, and a missing token maps to -1.
        if (token == "NeedPermission") return 102

        val path = media.getMediaPath(appInstance)
        val needSize = path.getFileSize()
        val cloudId = media.cloudId
        // A missing or empty local file returns 0 without touching bkpState, so the item stays
        // pending.
        if (needSize <= 0L) return 0

        checkState().also { if (it != 0) return it }

        val client = DriveClient
        // If file already exists with matching size, mark as backed up and clean up
        val existed = client.getFile(token, cloudId) { respCode = it }
        // If the cloud already holds a file of exactly the same size, the upload is skipped. The
        // item is marked backed up, its upload record dropped and its SD copy deleted.
        if (existed != null && existed.size == needSize) {
            media.bkpState = 1
            media.fileSize = needSize
            MediaDao.updateMedia(media)
            UploadInfoDao.deleteByCloudId(cloudId)
            media.getSDMediaPath().fileDelete()
            return 0
        }
        val quota = client.getStorageQuota(token)
        // A null quota skips the whole upload and ends at the final -1.
        if (quota != null) {
            // Space must exceed the file size strictly. For example, 10 MB remaining for a 10 MB
            // file returns 105.
            if (quota.getRemaining() <= needSize) {
                return 105
            }

            // Upload state is kept per cloudId, so an interrupted transfer can reuse the saved
            // uploadId.
            val info = UploadInfoDao.queryByCloudId(cloudId)
                ?: UploadInfo().apply { this.cloudId = cloudId }

            // A new resumable session is started only when the stored info is expired. Its id and
            // start time are saved before any bytes are sent.
            if (info.isExpired()) {
                val uploadId = client.startResumableUpload(token, cloudId, needSize, "media/applock")
                    ?: return -1
                info.uploadId = uploadId
                info.lastTime = System.currentTimeMillis()
                UploadInfoDao.update(info)
            }

            checkState().also { if (it != 0) return it }

            // checkCancelled polls checkState during the transfer, so either cancel() or turning
            // off auto sync stops it. onConnect records the connection for cancel().
            respCode = client.resumeUpload(
                token, info.uploadId, path, "media/applock",
                onUploadProgress = { sent ->
                    media.aptLength = sent
                    onMediaProgress(media)
                },
                checkCancelled = { checkState() != 0 },
                onConnect = { setConnection(it) },
            )
            // A cancel overrides the result with 1 even if the transfer had already returned 0, so
            // no bookkeeping follows.
            if (cancelFlag.get()) respCode = 1
            if (respCode == 0) {
                media.bkpState = 1
                media.fileSize = needSize
                MediaDao.updateMedia(media)
                UploadInfoDao.deleteByCloudId(cloudId)
                media.getSDMediaPath().fileDelete()
            }
            return respCode
        }

        return -1
    }

    @WorkerThread
    protected fun doPushAlbum(token: String, changed: () -> Unit): Int {
        Logger.i(TAG, "doPushAlbum Start")
        var hasChanged = false
        var respCode = -1

        // An album with a cloud id gets an update call, and one without is uploaded as new.
        val albums = AlbumDao.listUnsynced()
        if (albums.isEmpty()) {
            Logger.i(TAG, "doPushAlbum Empty")
            return 0
        }

        for (localAlbum in albums) {
            val cloudId = localAlbum.cloudId
            if (cloudId.isNotEmpty()) {
                // A null update result returns immediately with the callback's code, before
                // changed() runs for albums pushed earlier.
                CloudUtils.updateAlbum(token, cloudId, localAlbum) {
                    respCode = it
                } ?: return respCode
                localAlbum.synState = 1
                // Clearing fitState after a push means later pulls no longer treat this album as
                // locally pinned.
                localAlbum.fitState = 0
                AlbumDao.update(localAlbum)
            } else {
                // A failed upload only breaks the loop, so changed() still runs for earlier albums
                // and the callback's code is returned.
                val uploaded = CloudUtils.uploadAlbum(token, localAlbum) {
                    respCode = it
                } ?: break
                localAlbum.cloudId = uploaded.cloudId
                localAlbum.synState = 1
                localAlbum.fitState = 0
                AlbumDao.update(localAlbum)
            }
            hasChanged = true
        }

        if (hasChanged) changed()
        Logger.i(TAG, "doPushAlbum RespCode:$respCode HasChanged:$hasChanged")
        return respCode
    }

    @WorkerThread
    protected fun doPushMedia(token: String, changed: () -> Unit): Int {
        Logger.i(TAG, "doPushMedia Start")
        var hasChanged = false
        var respCode = -1

        val unsyncedMedia = MediaDao.getUnsyncedMedia()
        if (unsyncedMedia.isEmpty()) {
            Logger.i(TAG, "doPushMedia Empty")
            return 0
        }

        for (localMedia in unsyncedMedia) {
            val cloudId = localMedia.cloudId
            if (cloudId.isNotEmpty()) {
                CloudUtils.updateMedia(token, cloudId, localMedia) {
                    respCode = it
                } ?: return respCode
                localMedia.synState = 1
                localMedia.fitState = 0
                MediaDao.updateMedia(localMedia)
            } else {
                val uploaded = CloudUtils.uploadMedia(token, localMedia) {
                    respCode = it
                } ?: break
                localMedia.cloudId = uploaded.cloudId
                localMedia.synState = 1
                // Only the record is created here, so bkpState is set to 0. doUploadFile sends the
                // file bytes later and sets it back to 1.
                localMedia.bkpState = 0
                localMedia.fitState = 0
                MediaDao.updateMedia(localMedia)
            }
            hasChanged = true
        }

        if (hasChanged) changed()
        Logger.i(TAG, "doPushMedia RespCode:$respCode HasChanged:$hasChanged")
        return respCode
    }

    @WorkerThread
    protected open fun doStartSync(): Int {
        Logger.i(TAG, "doStartSync")
        var respCode = checkState()
        if (respCode != 0) return respCode

        val token = GoogleAuthHelper.fetchToken(appInstance, AppPreferences.getUserEmail()) ?: return -1
        if (token == "NeedPermission") return 102
        var newTag = ""

        // checkTagUnchanged runs first and may set respCode through its callback. A failed tag
        // fetch therefore falls into the second branch instead of a full pull.
        return when {
            // Cloud tag unchanged: only local changes need to be pushed
            checkTagUnchanged(token, { newTag = it }) {
                respCode = it
            } -> {
                Logger.i(TAG, "doStartSync Tag Same")
                doStartPush()
            }
            respCode != 0 -> respCode

            else -> {
                respCode = doSyncAlbum(token)
                if (respCode != 0) return respCode
                respCode = doSyncMedia(token)
                if (respCode != 0) return respCode
                // The new tag is saved only after both pulls succeed, so a failed pull is repeated
                // on the next run.
                CloudPrefs.setSyncTag(appInstance, newTag)
                onSyncBegin()
                doStartPush()
            }
        }
    }

    @WorkerThread
    protected open fun doStartPush(): Int {
        Logger.i(TAG, "doStartPush")
        var respCode = checkState()
        if (respCode != 0) return respCode

        val token = GoogleAuthHelper.fetchToken(appInstance, AppPreferences.getUserEmail()) ?: return -1
        if (token == "NeedPermission") return 102
        var isSynced = false

        respCode = doPushAlbum(token) { isSynced = true }
        if (respCode != 0) return respCode

        respCode = doPushMedia(token) { isSynced = true }
        if (respCode != 0) return respCode

        respCode = doSyncUpload { isSynced = true }
        // The cloud tag is refreshed only when all three steps succeed and at least one of them
        // changed something.
        if (respCode == 0 && isSynced) updateTag(token)

        return respCode
    }

    @WorkerThread
    protected fun checkTagUnchanged(
        token: String,
        newTag: (String) -> Unit,
        replyCode: ((Int) -> Unit)?,
    ): Boolean {
        val curTag = CloudPrefs.getSyncTag(appInstance)
        val newTagStr = CloudUtils.ensureCloudTag(appInstance, token, replyCode)
        newTag(newTagStr)
        // An empty stored tag never counts as unchanged, so the first run always does a full pull.
        return curTag.isNotEmpty() && curTag == newTagStr
    }

    protected fun checkState(): Int {
        // Cancellation is checked before the auto-sync setting, so a cancelled job reports 1 even
        // when sync is also disabled (which would give 3).
        if (cancelFlag.get()) {
            return 1
        }

        if (!CloudUtils.isAutoSyncEnabled(appInstance)) {
            return 3
        }

        return 0
    }
}

package app.keep

import android.content.Context
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.alvato.applock.R
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.applock.ui.settings.controller.RestoreJobActivity
import com.alvato.support.core.exts.attachContext2
import com.alvato.support.core.exts.getFileSize
import com.alvato.support.core.exts.isFileAvailable
import com.alvato.support.core.exts.isFileUnavailable
import com.alvato.support.core.exts.toTextMD5
import app.ui.base.BaseFragment
import app.log.AppLogger
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import app.broadcast.PermissionHelper
import app.helper.CloudFileFactory
import app.storage.PathHelper
import app.util.FileUtils3
import app.util.PermissionChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Vault [SMedia]/[SAlbum] records plus their physical files under [VaultMediaHelper.getMediaRootDir].
 *
 * Responsibilities are grouped as follows:
 * * **Keep file storage & JSON** – [saveKeepData], [loadKeepData], [parseAlbums], [parseMedias],
 *   [getKeepFilePath] and pure helpers that map between JSON and typed lists.
 * * **Physical restore** – [scanAndRestoreFiles], [restoreKeepDataAsync], [hasKeepData],
 *   [hasMediaToRestore], [getRestoreErrorMessage].
 * * **Restore orchestration** – [tryShowRestoreDialog], [restoreKeepData].
 * * **Categorization correction** – [fixMediaCategories], [runFixAsync].
 * * **Misc** – [filterRestorableMedias], [calculateTotalSize], [deleteCloudExistFiles].
 */
object KeepUtils {

    // ════════════════════════════════════════════════════════════════════════
    // 1. Keep file storage & JSON parsing
    // ════════════════════════════════════════════════════════════════════════

    private fun getKeepFilePath(): String {
        // The file name comes from toTextMD5 of the user email plus a fixed suffix, so each
        // account reads and writes its own keep file.
        val email = AppPreferences.getUserEmail()
        return PathHelper
            .getHiddenDirPath() + "${email}_qmapplock".toTextMD5()
    }

    private fun parseAlbums(obj: JSONObject): MutableList<SAlbum> {
        val list = mutableListOf<SAlbum>()
        // A missing "albums" key yields an empty list; if one entry fails, the entries parsed
        // before it are kept and the rest are dropped.
        try {
            val array = obj.getJSONArray("albums")
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                list += AlbumHelper.fromJson(json)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return list
    }

    private fun parseMedias(obj: JSONObject): MutableList<SMedia> {
        val list = mutableListOf<SMedia>()
        // Failures here are caught separately from albums, so bad media entries never discard
        // already parsed albums.
        try {
            val array = obj.getJSONArray("medias")
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                list += VaultMediaHelper.fromJson(json)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return list
    }

    // ════════════════════════════════════════════════════════════════════════
    // 2. Keep data persistence (save / load)
    // ════════════════════════════════════════════════════════════════════════

    /** Serializes [albums] and [medias] into the keep file. */
    fun saveKeepData(
        albums: List<SAlbum>,
        medias: List<SMedia>,
    ) {
        // If a toJson call throws, the root is still encrypted and written without that array, and
        // a later load returns it as an empty list.
        val root = JSONObject()
        try {
            val albumsArray = JSONArray()
            albums.forEach { albumsArray.put(AlbumHelper.toJson(it)) }
            root.put("albums", albumsArray)

            val mediasArray = JSONArray()
            medias.forEach { mediasArray.put(VaultMediaHelper.toJson(it)) }
            root.put("medias", mediasArray)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // The content is stored encrypted; loadKeepData reverses it with CloudFileFactory.decrypt
        // before parsing.
        val json = CloudFileFactory.encrypt(root.toString())
        FileUtils3.writeText(json, getKeepFilePath())
    }

    /**
     * Loads albums and medias from the "Keep" file.
     *
     * @return Pair composed of album list and media list.
     */
    fun loadKeepData(): Pair<MutableList<SAlbum>, MutableList<SMedia>> {
        val albums = mutableListOf<SAlbum>()
        val medias = mutableListOf<SMedia>()
        // A null read gives two empty lists rather than an error.
        val text = FileUtils3.readText(getKeepFilePath())
        if (text == null) {
            return Pair(albums, medias)
        }
        val json = CloudFileFactory.decrypt(text)
        // If the decrypted text is not a JSON object, both lists stay empty.
        try {
            val root = JSONObject(json)
            albums += parseAlbums(root)
            medias += parseMedias(root)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return Pair(albums, medias)
    }

    /** Maps medias by their unique `uid`. */
    fun mapMediasByUid(list: List<SMedia>): Map<String, SMedia> {
        // With duplicate uids, the last media in the list wins.
        return list.associateBy { it.uid }
    }

    /**
     * Returns the medias that cannot be found locally but whose backup file exists on the SD card.
     * These are restore candidates.
     */
    fun filterRestorableMedias(ctx: Context, medias: List<SMedia>): MutableList<SMedia> {
        val restorable = mutableListOf<SMedia>()
        medias.forEach { media ->
            val targetPath = media.getMediaPath(ctx)
            val backupPath = media.getSDMediaPath()
            // Both conditions must hold: the private copy is missing and the SD backup is present.
            if (targetPath.isFileUnavailable() && backupPath.isFileAvailable()) {
                restorable += media
            }
        }
        return restorable
    }

    // ════════════════════════════════════════════════════════════════════════
    // 3. Physical media file restore
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Scans [VaultMediaHelper.getMediaRootDir] for backup files, re-creates the corresponding
     * [SMedia] database records, and copies the files back into the private media directory.
     *
     * Each restored media gets its `lastTime`/`sortId` set to the file's last-modified time,
     * and `albumId` classified from the declared mime type.
     */
    @WorkerThread
    fun scanAndRestoreFiles(ctx: Context) {
        try {
            val userEmail = AppPreferences.getUserEmail()
            val rootPath = VaultMediaHelper.getMediaRootDir()
            val externalFile = File(rootPath)
            // A missing root directory or a null listFiles result ends the scan with nothing
            // restored.
            if (!externalFile.isDirectory) return
            for (file in externalFile.listFiles() ?: return) {
                val media =
                    VaultMediaHelper.parseMediaFile(file, userEmail) ?: continue
                // Skips files already recorded by srcMd5 or uid, so repeated scans do not create
                // duplicate records.
                if (MediaDao.existsDuplicate(media.srcMd5, media.uid)) continue

                media.lastTime = file.lastModified()
                // sortId reuses the modified time as text, so a file modified at 1700000000000 ms
                // gets sortId "1700000000000".
                media.sortId = media.lastTime.toString()
                media.albumId =
                    AlbumHelper.classifyMimeType(media.mimeType)
                val targetPath = media.getMediaPath(ctx)
                // The record is inserted only after the copy succeeds, so a failed copy leaves no
                // record without a file.
                if (FileUtils3.copyFileCancelable(file.absolutePath, targetPath)) {
                    MediaDao.insertIfAbsent(media)
                }
            }
        } catch (e: Throwable) {
            // Any exception stops the loop, and files after the failing one are not restored.
            e.printStackTrace()
        }
    }

    /**
     * Asynchronously executes [scanAndRestoreFiles] and notifies observers
     * of the status change via [LocalBroadcaster].
     *
     * @param ctx application context
     * @param onComplete callback after restore completes
     */
    @MainThread
    fun restoreKeepDataAsync(
        ctx: Context,
        onComplete: (() -> Unit)?,
    ) {
        // scanAndRestoreFiles catches its own errors, so the broadcast and the callback run on the
        // main thread even after a failed scan.
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                scanAndRestoreFiles(ctx)
            }
            LocalBroadcaster.sendDataRestoreFinish()
            onComplete?.invoke()
        }
    }

    /** Returns `true` when a non-empty keep file exists. */
    fun hasKeepData(): Boolean {
        return try {
            val file = File(getKeepFilePath())
            // A zero-length keep file counts as no keep data.
            file.exists() && file.length() > 0L
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Decides whether any restorable media exists — i.e. not in the cloud, not locally present,
     * backup present on SD card and accepted by [VaultMediaHelper.isOwnedByCurrentUser].
     */
    @WorkerThread
    fun hasMediaToRestore(ctx: Context): Boolean {
        val pair = loadKeepData()
        pair.second.forEach { media ->
            if (!media.isCloudExist) {
                val targetPath = media.getMediaPath(ctx)
                val backupPath = media.getSDMediaPath()
                if (
                    targetPath.isFileUnavailable() &&
                    backupPath.isFileAvailable() &&
                    VaultMediaHelper.isOwnedByCurrentUser(backupPath)
                ) {
                    // Stops at the first match; the remaining medias are not checked.
                    return true
                }
            }
        }
        return false
    }

    /** Maps a restore result code to a user-facing message string; code 1 yields an empty string. */
    fun getRestoreErrorMessage(ctx: Context, error: Int): String {
        return when (error) {
            101 -> ctx.getString(R.string.not_enough_space)
            1 -> ""
            else -> ctx.getString(R.string.operation_failed)
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 4. Restore orchestration (dialog + async)
    // ════════════════════════════════════════════════════════════════════════

    /**
     * If restore has not been marked complete and keep data exists, hands [fragment] to
     * [PermissionHelper].
     *
     * @return `true` when keep data was found
     */
    fun tryShowRestoreDialog(fragment: BaseFragment): Boolean {
        // Once restore is marked complete, this returns false even when keep data exists.
        if (AppPreferences.getRestoreComplete()) {
            AppLogger.log("KeepUtils", "***** AutoComplete true *****")
            return false
        }

        if (hasKeepData()) {
            AppLogger.log("KeepUtils", "***** Exist Keep Data *****")
            // With storage access, media to restore is offered in a dialog that opens
            // RestoreJobActivity; true is returned as soon as the request is made.
            PermissionHelper.requestStoragePermissionFromFragmentWithResult(
                fragment
            ) {
                val ctx = fragment.attachContext2()
                restoreKeepData(ctx) {
                    if (fragment.isAdded) {
                        DialogHelper.showUntrackedMediasNotice(ctx, fragment.childFragmentManager) { RestoreJobActivity.start(ctx) }
                    }
                }
            }
            return true
        }

        return false
    }

    /**
     * Checks on a background thread whether any media needs restoring and, if so,
     * invokes [callback] on the main thread.
     *
     * @param callback invoked on the main thread when media needs restoring
     */
    fun restoreKeepData(ctx: Context, callback: (() -> Unit)?) {
        if (AppPreferences.getRestoreComplete()) {
            AppLogger.log("KeepUtils", "RestoreComplete true")
            return
        }

        // Without storage permission this returns silently and the callback is never invoked.
        if (!PermissionChecker.hasStoragePermission(ctx)) {
            AppLogger.log("KeepUtils", "Not Storage Permission")
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            val hasNeed =
                withContext(Dispatchers.IO) {
                    KeepUtils.hasMediaToRestore(ctx)
                }
            AppLogger.log("KeepUtils", "Has Need Restore Media $hasNeed")

            // The callback runs on the main thread, and only when at least one media qualifies.
            if (hasNeed) {
                callback?.invoke()
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 5. Media categorization correction
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Scans all media and reassigns misfiled entries in album "00001": audio files are moved to
     * album "00002", files that are neither image, video nor audio to album "00003".
     *
     * @return number of items corrected
     */
    @WorkerThread
    fun fixMediaCategories(): Int {
        val list = MediaDao.getUndeletedMedia()
        var count = 0
        list.forEach { media ->
            when {
                // Images and videos keep their albumId whatever it is.
                media.isImage || media.isVideo -> {
                    // Correct category
                }

                media.isAudio -> {
                    // Only medias currently in "00001" are moved; audio in any other album is left
                    // alone.
                    if (media.albumId == "00001") {
                        media.albumId = "00002"
                        count++
                        MediaDao.updateMedia(media)
                    }
                }

                else -> {
                    // Anything not image, video or audio in "00001" goes to "00003".
                    if (media.albumId == "00001") {
                        media.albumId = "00003"
                        count++
                        MediaDao.updateMedia(media)
                    }
                }
            }
        }
        AppLogger.log("KeepUtils", "Correct Count:$count")
        return count
    }

    /** Runs [fixMediaCategories] asynchronously and broadcasts a status update when any media was corrected. */
    @MainThread
    fun runFixAsync() {
        GlobalScope.launch(Dispatchers.Main) {
            val count =
                withContext(Dispatchers.IO) {
                    KeepUtils.fixMediaCategories()
                }
            // No broadcast is sent when nothing was corrected.
            if (count > 0) {
                LocalBroadcaster.sendDataRestoreFinish()
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 6. Miscellaneous utilities
    // ════════════════════════════════════════════════════════════════════════

    /** Sums the SD-card file sizes of all medias. */
    fun calculateTotalSize(medias: List<SMedia>): Long {
        var totalSize = 0L
        medias.forEach { media ->
            totalSize += media.getSDMediaPath().getFileSize()
        }
        return totalSize
    }

    /** Removes backup files whose media record is marked as cloud-existing. */
    fun deleteCloudExistFiles(medias: Map<String, SMedia>) {
        try {
            (File(VaultMediaHelper.getMediaRootDir()).listFiles() ?: emptyArray()).forEach { file ->
                val media = medias[file.name]
                if (media != null && media.isCloudExist) {
                    file.delete()
                }
            }
        } catch (e: Throwable) {
            // An exception ends the loop, and later files are not deleted.
            e.printStackTrace()
        }
    }
}

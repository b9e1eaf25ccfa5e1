/*
 * Connects vault media records (SMedia) with JSON, the MediaDao and AlbumDao stores, cloud sync
 * flags, Android share intents and the system MediaStore. Records are saved with toJson and read
 * back with fromJson, using the same eighteen keys. Upload metadata is written by buildUploadJson
 * and read back by parseMediaFile and isOwnedByCurrentUser, which compare its email with the
 * current user. Share intents become MediaInfo items with a target album; these are handed to
 * VaultMoveManager before a move-in activity is started. Records with a cloudId get sync flags on
 * edit or delete instead of being removed at once.
 */
package com.alvato.applock.modules.vault

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.format.Formatter
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.ui.move.controller.FileMoveInActivity
import com.alvato.applock.ui.move.controller.MediaMoveInActivity
import com.alvato.support.core.exts.isFileAvailable
import com.alvato.support.core.exts.isUnavailable
import app.helper.CloudFileFactory
import app.broadcast.AppPreferences
import app.log.Logger
import app.media.info.AudioStore
import app.media.info.MediaFileHelper
import app.media.info.MediaInfo
import app.media.info.MediaQuery
import app.media.info.MediaStoreHelper
import app.media.info.VideoStore
import app.util.FileNameHelper
import app.util.PlayModeHelper
import app.util.SystemInfoUtils
import app.util.TimeFormatter
import app.crypto.file.FileCipher
import app.storage.PathHelper
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Collections

object VaultMediaHelper {

    /**
     * Resolves to the app's internal files dir plus "medias"; getMediaFilePath appends a media id
     * to it.
     */
    private fun getMediaDir(ctx: Context): String {
        return ctx.filesDir.absolutePath + "${File.separator}medias"
    }

    /**
     * The opt* getters return "", 0 or 0L for absent keys, so a partial object gives a record with
     * blank fields rather than failing.
     */
    fun fromJson(json: JSONObject): SMedia {
        val media = SMedia()

        try {
            media.albumId = json.optString("albumId")
            media.uid = json.optString("uid")
            media.cloudId = json.optString("cloudId")
            media.mimeType = json.optString("mimeType")
            media.name = json.optString("name")
            media.orientation = json.optInt("orientation")
            media.width = json.optInt("width")
            media.height = json.optInt("height")
            media.duration = json.optLong("duration")
            media.dateToken = json.optLong("dateToken")
            media.attrArtist = json.optString("attrArtist")
            media.attrAlbum = json.optString("attrAlbum")
            media.srcPath = json.optString("srcPath")
            media.srcMd5 = json.optString("srcMd5")
            media.srcSize = json.optLong("srcSize")
            media.fileSize = json.optLong("fileSize")
            media.lastTime = json.optLong("lastTime")
            media.sortId = json.optString("sortId")

        } catch (e: JSONException) {
            e.printStackTrace()

        }

        return media
    }

    /**
     * Writes exactly the keys fromJson reads, so these eighteen fields survive a round trip;
     * synState and delState are not written.
     */
    fun toJson(media: SMedia): JSONObject {
        val json = JSONObject()
        json.put("albumId", media.albumId )
        json.put("uid", media.uid )
        json.put("cloudId", media.cloudId )
        json.put("mimeType", media.mimeType )
        json.put("name", media.name )
        json.put("orientation", media.orientation )
        json.put("width", media.width )
        json.put("height", media.height )
        json.put("duration", media.duration )
        json.put("dateToken", media.dateToken )
        json.put("attrArtist", media.attrArtist )
        json.put("attrAlbum", media.attrAlbum )
        json.put("srcPath", media.srcPath )
        json.put("srcMd5", media.srcMd5 )
        json.put("srcSize", media.srcSize )
        json.put("fileSize", media.fileSize )
        json.put("lastTime", media.lastTime )
        json.put("sortId", media.sortId )

        return json
    }

    /**
     * Keeps only records whose resolved media path passes isFileAvailable, in input order; an
     * empty input gives an empty list.
     */
    fun filterExistingMedias(ctx: Context, medias: List<SMedia>): List<SMedia> {
        val ret = mutableListOf<SMedia>()

        for (media in medias) {
            val path = media.getMediaPath(ctx)
            if (path.isFileAvailable()) {
                ret.add(media)
            }
        }

        return ret
    }

    /**
     * Moves each undeleted record whose albumId is not among the active albums back to its
     * defAlbumId. It also bumps lastTime, and each changed record is written on its own.
     */
    fun fixOrphanAlbums() {
        val albumMap = AlbumDao.mapActiveByUid()

        val medias = MediaDao.getUndeletedMediaByAlbumGroup()
        for (media in medias) {
            if (media.isDeleted == false) {
                if (!albumMap.containsKey(media.albumId)) {
                    media.albumId = media.defAlbumId
                    media.lastTime = System.currentTimeMillis()
                    MediaDao.updateMedia(media)
                }
            }
        }

    }

    /**
     * Moves one element by repeated adjacent swaps, so the items between shift by one. Example:
     * [A,B,C,D] from 0 to 2 gives swap(0,1) → [B,A,C,D], then swap(1,2) → [B,C,A,D]. Equal
     * positions take the else branch with an empty downTo range, so nothing changes.
     */
    fun moveElement(medias: MutableList<SMedia>, fromPosition: Int, toPosition: Int) {
         if (fromPosition < toPosition) {
             for (i in fromPosition until toPosition) {
                 Collections.swap(medias, i, i + 1)
             }
         } else {
             for (i in fromPosition downTo toPosition + 1) {
                 Collections.swap(medias, i, i - 1)
             }
         }
    }

    /**
     * Builds the upload metadata text. The stored email ties it to the account and is checked
     * later by parseMediaFile and isOwnedByCurrentUser. The path is stored relative, and dateToken
     * comes from the MediaInfo's dateModified.
     */
    fun buildUploadJson(media:MediaInfo, md5: String, mediaId: String): String {
        val json = JSONObject()
        try {
            json.put("mediaId", mediaId)
            json.put("email", AppPreferences.getUserEmail())
            json.put("path", SystemInfoUtils.toRelativePath(media.path))
            json.put("md5", md5)
            json.put("mimeType", media.mimeType)
            json.put("orientation", media.orientation)
            json.put("dateToken", media.dateModified)
            json.put("fileSize", media.fileSize)
            json.put("width", media.width)
            json.put("height", media.height)
            json.put("duration", media.duration)
            json.put("attrArtist", media.artist)
            json.put("attrAlbum", media.album)
            json.put("name", media.displayName)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * Returns null in three cases: the file is unavailable, the stored email differs from
     * userEmail, or any required key is missing. A missing key makes a get* call throw
     * JSONException, which the catch turns into null. If readFileText yields null, media stays
     * null.
     */
    fun parseMediaFile(file: File, userEmail: String): SMedia? {
        if (file.isUnavailable) {
            return null
        }

        var media: SMedia? = null
        val text = FileCipher.readFileText(file.absolutePath)
        if (text != null) {
            try {
                val json = JSONObject(text)
                // getString throws when "email" is absent, so files without an email are rejected
                // through the catch.
                val email = json.getString("email")
                if (email != userEmail) {
                    return null
                }
                media = SMedia()
                // Only mediaId is optional; without it the record's uid falls back to the metadata
                // file's name.
                media.uid = json.optString("mediaId", file.name)
                media.srcPath = json.getString("path")
                media.srcMd5 = json.getString("md5")
                media.mimeType = json.getString("mimeType")
                media.orientation = json.getInt("orientation")
                media.dateToken = json.getLong("dateToken")
                media.fileSize = json.getLong("fileSize")
                media.width = json.getInt("width")
                media.height = json.getInt("height")
                media.duration = json.getLong("duration")
                media.attrArtist = json.getString("attrArtist")
                media.attrAlbum = json.getString("attrAlbum")
                media.name = json.getString("name")
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }

        return media
    }

    /**
     * Only cloud-linked records get synState reset to 0; local-only records are just updated.
     */
    fun saveChangedMedia(media: SMedia) {
        if (media.cloudId.length > 0) {
            media.synState = 0
        }
        MediaDao.updateMedia(media)
    }


    /**
     * Merging into an existing group depends on how MediaDateGroup defines equals, since contains
     * and indexOf use it. Groups appear in order of first occurrence, and medias keep their input
     * order within a group. Each media is compared against every existing group.
     */
    fun groupByDate(ctx: Context, medias: List<SMedia>): List<MediaDateGroup> {
        val ret = mutableListOf<MediaDateGroup>()
        for (media in medias) {
            val unix = media.getTimeToken(ctx)
            val dateGroup = MediaDateGroup()
            dateGroup.key = TimeFormatter.formatMillis(unix)
            dateGroup.dateToken = unix
            if (ret.contains(dateGroup)) {
                val index = ret.indexOf(dateGroup)
                ret[index].medias.add(media)

            } else {
                dateGroup.medias.add(media)
                ret.add(dateGroup)
            }
        }
        return ret
    }

    /**
     * Deletes the rows of cloud-linked records whose local file is gone. Records with an empty
     * cloudId are skipped. resetCloudState runs afterwards even when nothing was deleted.
     */
    fun purgeMissingMedia(ctx: Context) {
        val medias = MediaDao.getCloudMedia()
        for (media in medias) {
            if (media.cloudId.isEmpty()) {
                continue
            }

            if (!media.isLocalExist(ctx)) {
                MediaDao.deleteByUid(media.uid)
            }
        }
        MediaDao.resetCloudState()
    }

    /**
     * Sums actual on-disk lengths of the media files; File.length() gives 0 for a missing file, so
     * missing entries add nothing.
     */
    fun getTotalFileSize(ctx: Context, medias: List<SMedia>): Long {
        var ret = 0L
        medias.forEach {
            ret += File(it.getMediaPath(ctx)).length()
        }

        return ret
    }

    /**
     * Writes to the database only when copyCloudAttrs reports a change, which avoids a write for
     * unchanged records.
     */
    fun mergeCloudAttrs(existingMedia: SMedia, remoteMedia: SMedia) {
        val changed = existingMedia.copyCloudAttrs(remoteMedia)
        if (changed) {
            MediaDao.updateMedia(existingMedia)
        }
    }

    /**
     * Same write-only-on-change pattern as mergeCloudAttrs, driven by copyCloudId.
     */
    fun mergeCloudId(existingMedia: SMedia, remoteMedia: SMedia) {
        val changed = existingMedia.copyCloudId(remoteMedia)
        if (changed) MediaDao.updateMedia(existingMedia)
    }

    /**
     * Reuses the temp copy when its length equals srcSize and returns true. Otherwise it copies
     * the media file to the temp path through CloudFileFactory, passing the optional cancel check,
     * and returns the copy's result.
     */
    fun prepareCacheFile(ctx: Context, media: SMedia, isCancelled: (() -> Boolean)?): Boolean {
        val currentFile = media.getMediaPath(ctx)
        val tempFile = media.getTempPath(ctx)
        val tempStatus =  File(tempFile)

        if (tempStatus.exists() && tempStatus.length() == media.srcSize) {
            Logger.debug("SMediaKit", "Cache File Exists")
            return true
        }
        return CloudFileFactory.copyFile(currentFile, tempFile, isCancelled)
    }

    /**
     * Decrypts with the app-wide iv and key. A null result becomes "", so callers cannot tell an
     * empty file from a failed decrypt.
     */
    fun readFileContent(srcPath: String): String {
        val bytes = FileCipher.decryptFileToBytes(GlobalApp.instance.iv, GlobalApp.instance.key, srcPath)
        if (bytes != null) {
            return String(bytes)
        } else {
            return ""
        }
    }

    /**
     * Removes the database row first, then the record's files.
     */
    fun deleteMediaFiles(ctx: Context, media: SMedia) {
        MediaDao.deleteByUid(media.uid)
        media.deleteAllFile(ctx)
    }

    /**
     * Cloud-linked records are soft-deleted: delState 1, synState 0 and a fresh lastTime.
     * Local-only records lose their row directly; files are not touched here.
     */
    fun markMediaDeleted(media: SMedia) {
        if (media.cloudId.length > 0) {
            media.delState = 1
            media.synState = 0
            media.lastTime = System.currentTimeMillis()
            MediaDao.updateMedia(media)
        } else {
            MediaDao.deleteByUid(media.uid)
        }
    }

    /**
     * Writes only when fillCloudId on the record reports a change.
     */
    fun fillCloudId(existingMedia: SMedia, remoteMedia: SMedia) {
        val changed = existingMedia.fillCloudId(remoteMedia)
        if (changed) MediaDao.updateMedia(existingMedia)
    }

    /**
     * Gives increasing sortIds that end just below the current time. Example: with now = 1000 and
     * three medias, the ids are "997", "998" and "999". The whole list is then saved in one batch.
     */
    fun resortMedias(medias: MutableList<SMedia>) {
        var startSortKey = System.currentTimeMillis() - medias.size
        for (i in medias.indices) {
            medias[i].sortId = "${startSortKey + i}"
        }
        MediaDao.updateMediaBatch(medias)
    }

    /**
     * Uses each record's stored srcSize, not the on-disk length that getTotalFileSize measures.
     */
    fun getTotalSizeText(ctx: Context, medias: List<SMedia>): String {
        val totalSize = medias.sumOf { it.srcSize }
        return Formatter.formatFileSize(ctx, totalSize)
    }

    /**
     * Example: three medias totalling 1.2 MB give "3 · 1.2 MB", with the size text from Android's
     * Formatter.
     */
    fun getMediaSummary(ctx: Context, medias: List<SMedia>): String {
        return "${medias.size} · ${getTotalSizeText(ctx, medias)}"
    }

    /**
     * Code 1 maps to the not-enough-space text; every other code, including 0, maps to the generic
     * move error.
     */
    fun getErrorMessage(ctx: Context, code: Int): String {
        return if (code == 1) {
            ctx.getString(R.string.not_enough_space)
        } else {
            ctx.getString(R.string.move_file_error)
        }
    }

    /**
     * When via is 0, the raw path is returned unchanged. Otherwise it builds a file name and
     * places it in the public pictures, movies, music or documents path by type. Example:
     * displayName "clip" with no extension and a video mime type becomes "clip" plus the helper's
     * extension, resolved under the movies path.
     */
    fun getDisplayName(media: MediaInfo): String {
        if (media.via == 0) {
            return media.path
        }

        // Append an extension derived from the mime type when the name has none
        var ret = if (FileNameHelper.getExtension(media.displayName).orEmpty().isNotEmpty()) {
            media.displayName
        } else {
            "${media.displayName}" + MediaFileHelper.getExtensionForMimeType(media.mimeType)
        }

        if (media.isImage) {
            ret = PathHelper.getPicturesFilePath(ret)
        } else if (media.isVideo) {
            ret = PathHelper.getMoviesFilePath(ret)
        } else if (media.isAudio) {
            ret = PathHelper.getMusicFilePath(ret)
        } else {
            ret = PathHelper.getDocumentsFilePath(ret)
        }

        return ret
    }

    fun getMediaFilePath(ctx: Context, mediaId: String): String {
        return getMediaDir(ctx) + File.separator + mediaId
    }

    /**
     * Joined without a separator, so the result depends on getHiddenDirPath ending with one.
     */
    fun getMediaRootDir(): String {
        return PathHelper.getHiddenDirPath() + "medias"
    }

    /**
     * Unlike getMediaFilePath, this path sits under the hidden external dir rather than internal
     * storage.
     */
    fun getMediaPathById(mediaId: String): String {
        return getMediaRootDir() + File.separator + mediaId
    }

    /**
     * Handles a single shared stream and tries image, video, audio, then any other file, in that
     * order. It returns false when the type or stream is missing, when the lookup yields null, or
     * when a generic file is not a media type. Images and videos open MediaMoveInActivity; audio
     * and files open FileMoveInActivity.
     */
    fun handleSendIntent(ctx: Context, data: Intent): Boolean {
        val type = data.type ?: ""
        Logger.debug("SMediaKit", "Send Type:$type")

        val uri: Uri? = data.getParcelableExtra(Intent.EXTRA_STREAM)
        if (type.isEmpty() || uri == null) {
            return false
        }
        Logger.debug("SMediaKit", "Send URI:$uri")

        if (MediaFileHelper.isImageFile(type)) {
            val pItem = MediaQuery.queryInfo(ctx, uri, type)
            if (pItem != null) {
                // The album is looked up by a fixed uid, and a default album is built when none is
                // stored.
                val pAlbum = AlbumDao.findByUid("00001") ?: SAlbum.defaultMediaAlbum()
                VaultMoveManager.instance.setAlbumWithMedia(pAlbum, pItem)
                MediaMoveInActivity.start(ctx)

                return true
            }

        } else if (MediaFileHelper.isVideoFile(type)) {
            val vItem = VideoStore.fromUri(ctx, uri, type)
            if (vItem != null) {
                val vAlbum = AlbumDao.findByUid("00001") ?: SAlbum.defaultMediaAlbum()
                VaultMoveManager.instance.setAlbumWithMedia(vAlbum, vItem)
                MediaMoveInActivity.start(ctx)

                return true
            }

        } else if (MediaFileHelper.isAudioFile(type)) {
            val aItem = AudioStore.getAudioInfo(ctx, uri, type)
            if (aItem != null) {
                val aAlbum = AlbumDao.findByUid("00002") ?: SAlbum.defaultAudioAlbum()
                VaultMoveManager.instance.setAlbumWithMedia(aAlbum, aItem)
                FileMoveInActivity.start(ctx)

                return true
            }

        } else {
            // Types not matched above are resolved as generic file entries.
            val fItem = MediaStoreHelper.getFileEntry(ctx, uri, type)
            if (fItem != null) {
                // Generic entries are accepted only when their own resolved mimeType passes
                // isMediaType.
                if (MediaFileHelper.isMediaType(fItem.mimeType)) {
                    val fAlbum = AlbumDao.findByUid("00003") ?: SAlbum.defaultFileAlbum()
                    VaultMoveManager.instance.setAlbumWithMedia(fAlbum, fItem)
                    FileMoveInActivity.start(ctx)

                    return true
                }
            }
        }

        return false
    }

    /**
     * Handles several shared streams and skips null entries. Images and videos go to subVMeds;
     * audio and other supported types go to subFiles. When both lists are filled, only subVMeds is
     * handed over and its activity started.
     */
    fun handleSendMultipleIntent(ctx: Context, data: Intent): Boolean {
        val type = data.type ?: ""
        Logger.debug("SMediaKit", "SendMultiple Type:$type")

        val uris = data.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        if (type.isEmpty() || uris.isNullOrEmpty()) {
            return false
        }

        val vList = mutableListOf<Uri>()
        for (uri in uris) {
            if (uri == null) continue

            vList.add(uri)
        }

        // All three albums are resolved up front, even if no item needs them.
        val pAlbum = AlbumDao.findByUid("00001") ?: SAlbum.defaultMediaAlbum()
        val vAlbum = AlbumDao.findByUid("00002") ?: SAlbum.defaultAudioAlbum()
        val fAlbum = AlbumDao.findByUid("00003") ?: SAlbum.defaultFileAlbum()

        val objects = MediaFileHelper.resolveMediaList(ctx, vList)
        val subVMeds = mutableListOf<MediaInfo>()
        val subFiles = mutableListOf<MediaInfo>()

        for (medInfo in objects) {

            if (medInfo.isImage) {
                // albumName receives the album's uid, which the mixed-album move reads per item.
                medInfo.albumName = pAlbum.uid
                subVMeds.add(medInfo)

            } else if (medInfo.isVideo) {
                medInfo.albumName = pAlbum.uid
                subVMeds.add(medInfo)

            } else if (medInfo.isAudio) {
                medInfo.albumName = vAlbum.uid
                subFiles.add(medInfo)

            } else if (MediaStoreHelper.isSupportedType(medInfo.mimeType)) {
                medInfo.albumName = fAlbum.uid
                subFiles.add(medInfo)
            }

        }

        // Each item carries its own target album, so the move uses the mixed album
        if (subVMeds.isNotEmpty()) {
            VaultMoveManager.instance.setAlbumWithMedias(SAlbum.mixedAlbum(), subVMeds)
            MediaMoveInActivity.start(ctx)

            return true

        } else if (subFiles.isNotEmpty()) {
            VaultMoveManager.instance.setAlbumWithMedias(SAlbum.mixedAlbum(), subFiles)
            FileMoveInActivity.start(ctx)

            return true
        }

        return false
    }

    /**
     * Skips paths already indexed. It fills audio columns from the record, and DATE_TAKEN comes
     * from dateToken with the file's modified time passed in as well. Any failure is printed and
     * swallowed.
     */
    fun insertAudioMediaStore(ctx: Context, media: SMedia, savePath: String) {
        if (AudioStore.existsInMediaStore(ctx, savePath)) return

        try {
            val srcFile = File(savePath)
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.TITLE, media.name)
                put(MediaStore.Audio.Media.DATA, savePath)
                put(MediaStore.Audio.Media.DISPLAY_NAME, srcFile.name)
                put(MediaStore.Audio.Media.SIZE, srcFile.length())
                put(MediaStore.Audio.Media.DATE_TAKEN, PlayModeHelper.resolveDateTaken(media.dateToken, srcFile.lastModified()))
                put(MediaStore.Audio.Media.SIZE, srcFile.length())
                put(MediaStore.Audio.Media.MIME_TYPE, media.mimeType)
                put(MediaStore.Audio.Media.DURATION, media.duration)
                put(MediaStore.Audio.Media.ARTIST, media.attrArtist)
                put(MediaStore.Audio.Media.ALBUM, media.attrAlbum)

                // RELATIVE_PATH is set only on versions above Q.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    put(MediaStore.Audio.Media.RELATIVE_PATH, SystemInfoUtils.toRelativeDirPath(srcFile))
                }
            }
            ctx.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)

        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * Same flow as the audio insert, but into the generic external files table with fewer columns.
     */
    fun insertFileMediaStore(ctx: Context, media: SMedia, savePath: String) {
        if (MediaStoreHelper.existsInMediaStore(ctx, savePath)) return

        try {
            val srcFile = File(savePath)
            val values = ContentValues().apply {
                put(MediaStore.Files.FileColumns.DATA, savePath)
                put(MediaStore.Files.FileColumns.TITLE, media.name)
                put(MediaStore.Files.FileColumns.DISPLAY_NAME, srcFile.name)
                put(MediaStore.Files.FileColumns.SIZE, srcFile.length())
                put(MediaStore.Files.FileColumns.DATE_TAKEN, PlayModeHelper.resolveDateTaken(media.dateToken, srcFile.lastModified()))
                put(MediaStore.Files.FileColumns.SIZE, srcFile.length())
                put(MediaStore.Files.FileColumns.MIME_TYPE, media.mimeType)

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    put(MediaStore.Files.FileColumns.RELATIVE_PATH, SystemInfoUtils.toRelativeDirPath(srcFile))
                }
            }
            ctx.contentResolver.insert(MediaStore.Files.getContentUri("external"), values)

        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * Same flow as the audio insert with image columns such as orientation and size, but without a
     * try/catch, so insert exceptions reach the caller.
     */
    fun insertImageMediaStore(ctx: Context, media: SMedia, savePath: String) {
        if (MediaQuery.imageExists(ctx, savePath)) {
            return
        }

        val srcFile = File(savePath)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, media.name)
            put(MediaStore.Images.Media.DISPLAY_NAME, srcFile.name)
            put(MediaStore.Images.Media.DATE_TAKEN, PlayModeHelper.resolveDateTaken(media.dateToken, srcFile.lastModified()))
            put(MediaStore.Images.Media.SIZE, srcFile.length())
            put(MediaStore.Images.Media.MIME_TYPE, media.mimeType)
            put(MediaStore.Images.Media.DATA, savePath)
            put(MediaStore.Images.Media.ORIENTATION, media.orientation)
            put(MediaStore.Images.Media.WIDTH, media.width)
            put(MediaStore.Images.Media.HEIGHT, media.height)

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, SystemInfoUtils.toRelativeDirPath(srcFile))
            }
        }
        ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

    }

    /**
     * Video counterpart of the image insert; it adds duration, and exceptions also propagate.
     */
    fun insertVideoMediaStore(ctx: Context, media: SMedia, savePath: String) {
        if (VideoStore.existsInStore(ctx,savePath)) {
            return
        }

        val srcFile = File(savePath)
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.TITLE, media.name)
            put(MediaStore.Video.Media.DISPLAY_NAME, srcFile.name)
            put(MediaStore.Video.Media.DATE_TAKEN, PlayModeHelper.resolveDateTaken(media.dateToken, srcFile.lastModified()))
            put(MediaStore.Video.Media.SIZE, srcFile.length())
            put(MediaStore.Video.Media.MIME_TYPE, media.mimeType)
            put(MediaStore.Video.Media.DATA, savePath)
            put(MediaStore.Video.Media.DURATION, media.duration)
            put(MediaStore.Video.Media.WIDTH, media.width)
            put(MediaStore.Video.Media.HEIGHT, media.height)

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, SystemInfoUtils.toRelativeDirPath(srcFile))
            }
        }
        ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Any failure returns false, including unreadable text: orEmpty yields "", which JSONObject
     * rejects, as does a missing email key.
     */
    fun isOwnedByCurrentUser(path: String): Boolean {
        return try {
            val json = FileCipher.readFileText(path)
            val email = JSONObject(json.orEmpty()).getString("email")
            AppPreferences.getUserEmail() == email

        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }
}

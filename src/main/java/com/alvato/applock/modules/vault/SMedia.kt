/*
 * Holds one vault item as a mutable record: source path, mime type, album, media attributes, cloud
 * id and several state counters. Type checks pass mimeType and the extension of srcPath to
 * MediaFileHelper, and the local encrypted file's location comes from uid through
 * VaultMediaHelper, so an empty uid gives empty paths. The model getters choose what an image
 * loader receives: a cloud model, an encrypted gif, image or file model, or a plain model built
 * from targetPath. Equality and hashing use uid alone, and the cloud-merge methods return true
 * only when they changed a field.
 */
package com.alvato.applock.modules.vault

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import app.crypt.glide.CloudModel
import app.crypt.glide.FileModel
import app.crypt.glide.GifModel
import app.crypt.glide.PathModel
import app.glide.image.loader.ApkIconModel
import app.glide.image.loader.AudioCoverModel
import app.helper.AppKit
import app.helper.CloudFileFactory
import app.media.info.MediaFileHelper
import app.util.FileNameHelper
import app.util.PathUtils
import app.util.TimeFormatter
import com.alvato.applock.R
import com.alvato.support.core.exts.deleteFile
import com.alvato.support.core.exts.getFileExt
import com.alvato.support.core.exts.getFileExtWithDot
import com.alvato.support.core.exts.getFileNameNoExt
import com.alvato.support.core.exts.getFileSize
import com.alvato.support.core.exts.getLastModifiedUtc
import com.alvato.support.core.exts.isFileAvailable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@Keep
class SMedia {
    var aptIndex: Int = 0
    var aptLength: Long = 0
    var aptProgress: Float = 0f
    var bkpState: Int = 0
    var dateToken: Long = 0
    var delState: Int = 0
    var duration: Long = 0
    var fileSize: Long = 0
    var fitState: Int = 0
    var height: Int = 0
    var lastTime: Long = 0
    var orientation: Int = 0
    var role: Int = 0
    var srcSize: Long = 0
    var synState: Int = 0
    var width: Int = 0
    var uid: String = ""
    var cloudId: String = ""
    var albumId: String = ""
    var mimeType: String = ""
    var name: String = ""
    var attrArtist: String = ""
    var attrAlbum: String = ""
    var srcPath: String = ""
    var srcMd5: String = ""
    var sortId: String = ""
    var targetPath: String = ""
    var aptState: Int = -2

    /**
     * Cache for obtainRealFSize; zero or less means the file has not been measured yet.
     */
    private var realFSize: Long = 0

    val displayName: String
        get() {
            return name
        }

    val isApkFile: Boolean
        get() {
            val ext = srcPath.getFileExt()
            return MediaFileHelper.isApkFile(mimeType, ext)
        }
    val isAudio: Boolean
        get() {
            val ext = srcPath.getFileExt()
            return MediaFileHelper.isAudioFile(mimeType, ext)
        }
    val isImage: Boolean
        get() {
            val ext = srcPath.getFileExt()
            return MediaFileHelper.isImageFile(mimeType, ext)
        }
    val isVideo: Boolean
        get() {
            val ext = srcPath.getFileExt()
            return MediaFileHelper.isVideoFile(mimeType, ext)
        }
    val isGif: Boolean
        get() {
            val ext = srcPath.getFileExt()
            return MediaFileHelper.isGifFile(mimeType, ext)
        }
    val isTextFile: Boolean
        get() {
            val ext = srcPath.getFileExt()
            return MediaFileHelper.isTextFile(mimeType, ext)
        }
    /**
     * Needs both a cloud id and a positive fileSize, so an item with a cloudId but fileSize 0 does
     * not count as stored in the cloud.
     */
    val isCloudExist: Boolean
        get() {
            return cloudId.isNotEmpty() && this.fileSize > 0
        }
    /**
     * The branches are tested in order and the first match wins, so a type that passes both the
     * spreadsheet and the text check gets the spreadsheet icon.
     */
    @get:DrawableRes
    val formatIcon: Int
        get() {
            val ext = srcPath.getFileExt()
            return when {
                MediaFileHelper.isSpreadsheetFile(mimeType, ext) -> {
                    R.drawable.format_excel
                }
                MediaFileHelper.isWordDocument(mimeType, ext) -> {
                    R.drawable.format_word
                }
                MediaFileHelper.isPdfFile(mimeType, ext) -> {
                    R.drawable.format_pdf
                }
                MediaFileHelper.isPresentationFile(mimeType, ext) -> {
                    R.drawable.format_ppt
                }
                MediaFileHelper.isTextFile(mimeType, ext) -> {
                    R.drawable.format_text
                }
                else -> {
                    R.drawable.format_unkown
                }
            }
        }
    val fromPath: String
        get() {
            return PathUtils.toPath(srcPath)
        }
    /**
     * A path that already ends in an extension is returned as is; otherwise the extension
     * MediaFileHelper maps from mimeType is appended to fromPath.
     */
    val outSavePath: String
        get() {
            val fromPath = this.fromPath
            val pathExt = fromPath.getFileExtWithDot()
            if (pathExt.isNotEmpty()) {
                return fromPath
            }
            val extension = MediaFileHelper.getExtensionForMimeType(this.mimeType)
            return "$fromPath$extension"
        }
    val resolution: String
        get() {
            return "$width * $height"
        }
    /**
     * Looks the item up by uid first and falls back to the srcPath, srcMd5 and albumId lookup;
     * returns null if both lookups fail.
     */
    val targetMedia: SMedia?
        get() {
            MediaDao.findByUid(uid)?.also {
                return it
            }

            return MediaDao.findByPathMd5Album(srcPath, srcMd5, albumId)
        }
    /**
     * Widens the Int hash of uid, so the value stays within the Int range and can be negative.
     */
    val uidHashCode: Long
        get() {
            return uid.hashCode().toLong()
        }
    val defAlbumId: String
        get() = "00001"
    /**
     * A null result from FileNameHelper is treated as empty; a found extension gets a leading dot
     * ("mp4" becomes ".mp4"), otherwise the extension for mimeType is used.
     */
    val extension: String
        get() {
            var value = FileNameHelper.getExtension(this.srcPath)
            if (value == null) {
                value = ""
            }
            return if (value.isNotEmpty()) {
                ".${value}"
            } else {
                MediaFileHelper.getExtensionForMimeType(this.mimeType)
            }
        }
    /**
     * A name ending in "]", such as "Song [Live]", is kept whole; other names lose their
     * extension, so "track.mp3" becomes "track".
     */
    val audioName: String
        get() {
            return if (name.endsWith("]")) name else name.getFileNameNoExt()
        }
    val isSynced: Boolean
        get() = synState != 0
    val isBackup: Boolean
        get() = bkpState != 0
    val isDeleted: Boolean
        get() = delState != 0
    val isUnavailable: Boolean
        get() = uid.isEmpty()

    /**
     * Only uid is compared, so any two instances with an empty uid are equal, including the shared
     * empty instance.
     */
    override fun equals(other: Any?): Boolean {
        if (other is SMedia) {
            return other.uid == this.uid
        }
        return false
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }

    /**
     * Sets bkpState to 1 when a cloud id is present and to 0 when it is not.
     */
    fun ackBackupState() {
        bkpState = if (cloudId.isEmpty()) 0 else 1
    }

    /**
     * Once a positive size has been cached it is returned without reading the file again;
     * formatRealFSize reads the size afresh on every call.
     */
    fun obtainRealFSize(ctx: Context): Long {
        if (realFSize <= 0) {
            realFSize = getMediaPath(ctx).getFileSize()
        }

        return realFSize
    }

    fun getMediaPath(ctx: Context): String {
        if (this.uid.isEmpty()) return ""
        return VaultMediaHelper.getMediaFilePath(ctx, this.uid)
    }

    fun getSDMediaPath(): String {
        if (uid.isEmpty()) return ""
        return VaultMediaHelper.getMediaPathById(uid)
    }

    /**
     * An unset srcSize is filled from the local encrypted file's length and stored; File.length
     * gives 0 for a missing file, so the lookup is repeated on the next call.
     */
    fun formatSrcFSize(ctx: Context): String {
        if (srcSize <= 0) {
            val file = File(getMediaPath(ctx))
            srcSize = file.length()
        }
        return Formatter.formatFileSize(ctx, srcSize)
    }

    fun formatRealFSize(ctx: Context): String {
        return Formatter.formatFileSize(ctx, getMediaPath(ctx).getFileSize())
    }

    fun getTempPath(ctx: Context): String {
        return AppKit.getCacheDirPath(ctx) + File.separator + this.uid
    }

    fun isLocalExist(ctx: Context): Boolean {
        return getMediaPath(ctx).isFileAvailable()
    }

    /**
     * True only when a cloud copy exists and the local encrypted file is absent.
     */
    fun isNeedDownload(ctx: Context): Boolean {
        return this.isCloudExist && !this.isLocalExist(ctx)
    }

    fun getAESCloud(): CloudModel {
        return CloudFileFactory.createCloudModel(cloudId)
    }

    fun getAESFile(ctx: Context): FileModel {
        return CloudFileFactory.createEncryptedFileModel(getMediaPath(ctx))
    }

    fun getAESGif(ctx: Context): GifModel {
        return CloudFileFactory.createEncryptedGifModel(getMediaPath(ctx))
    }

    fun getAESImage(ctx: Context): PathModel {
        return CloudFileFactory.createEncryptedImageModel(getMediaPath(ctx))
    }

    /**
     * The cloud model takes priority when the file must be downloaded, and isGif is checked before
     * isImage so that a GIF which also passes isImage gets the gif model.
     */
    fun getAESModel(ctx: Context): Any {
        if (this.isNeedDownload(ctx)) {
            return this.getAESCloud()
        } else {
            return when {
                this.isGif -> {
                    this.getAESGif(ctx)
                }
                this.isImage -> {
                    this.getAESImage(ctx)
                }
                else -> {
                    this.getAESFile(ctx)
                }
            }
        }
    }

    /**
     * The encrypted model is used only when targetPath is empty and the local file exists; in that
     * case isNeedDownload is false, so getAESModel never returns the cloud model from here.
     */
    fun getGModelOfMedia(ctx: Context): Any {
        val path = this.getMediaPath(ctx)
        return if (this.targetPath.isEmpty() && path.isFileAvailable()) {
            this.getAESModel(ctx)
        } else {
            // 已有目标路径或加密文件不存在时，直接使用目标路径
            Uri.fromFile(File(this.targetPath))
        }
    }

    /**
     * Outside the encrypted branch, audio gets a cover model, APKs get an icon model and
     * everything else gets a file Uri, all built from targetPath.
     */
    fun getGModelOfFile(ctx: Context): Any {
        val path = this.getMediaPath(ctx)
        return if (this.targetPath.isEmpty() && path.isFileAvailable()) {
            this.getAESFile(ctx)
        } else {
            // 已有目标路径或加密文件不存在时，直接使用目标路径
            when {
                isAudio -> AudioCoverModel(this.targetPath)
                isApkFile -> ApkIconModel(this.targetPath)
                else -> {
                    Uri.fromFile(File(this.targetPath))
                }
            }
        }
    }

    /**
     * SimpleDateFormat with no pattern uses the default locale's short date and time style, and it
     * is forced to UTC here.
     */
    fun formatDate(ctx: Context): String {
        val token = this.getTimeToken(ctx)
        val date = Date(token)
        @SuppressLint("SimpleDateFormat")
        val format = SimpleDateFormat()
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    /**
     * A positive dateToken wins; otherwise the local encrypted file's last-modified time is used.
     */
    fun getTimeToken(ctx: Context): Long {
        if (dateToken > 0) return dateToken
        return File(this.getMediaPath(ctx)).getLastModifiedUtc()
    }

    /**
     * With artist "A" and album "B" the result is "A · B"; with only one of them, that one alone;
     * with neither, the localized unknown-track string.
     */
    fun getAudioDesc(ctx: Context): String {
        val desc = StringBuilder()
        var hasText = false
        val es = ctx.getString(R.string.exo_track_unknown)

        if (this.attrArtist.isNotEmpty()) {
            hasText = true
            desc.append(this.attrArtist)
        }
        if (this.attrAlbum.isNotEmpty()) {
            if (hasText) desc.append(" · ")
            hasText = true
            desc.append(this.attrAlbum)
        }
        if (!hasText) {
            desc.append(es)
        }
        return desc.toString()
    }

    /**
     * The duration is always appended; with artist "A", no album and duration 90000 the result is
     * "A · " followed by the formatted 90 seconds.
     */
    fun getAudioDescSmart(): String {
        val desc = StringBuilder()
        var hasText = false

        if (this.attrArtist.isNotEmpty()) {
            hasText = true
            desc.append(this.attrArtist)
        }
        if (this.attrAlbum.isNotEmpty()) {
            if (hasText) desc.append(" · ")
            hasText = true
            desc.append(this.attrAlbum)
        }
        if (hasText) {
            desc.append(" · ")
        }
        desc.append(formatDuration())

        return desc.toString()
    }

    /**
     * duration is in milliseconds and is truncated to whole seconds, so 1999 formats as 1 second.
     */
    fun formatDuration(): String {
        val sec = this.duration / 1000f
        return TimeFormatter.formatDuration(sec.toLong())
    }

    /**
     * Copies the other id even when it is empty and reports whether the value changed.
     */
    fun copyCloudId(other: SMedia): Boolean {
        if (this.cloudId == other.cloudId) {
            return false
        }

        cloudId = other.cloudId

        return true
    }

    /**
     * Acts only when this item has no cloud id and returns true even if the other id is empty too;
     * fileSize is taken only if this item's fileSize is 0.
     */
    fun fillCloudId(other: SMedia): Boolean {
        if (cloudId.isNotEmpty()) return false

        cloudId = other.cloudId
        if (fileSize == 0L) {
            fileSize = other.fileSize
        }

        return true
    }

    /**
     * The four cloud fields are compared and copied as a group, so a difference in any one of them
     * overwrites all four.
     */
    fun copyCloudAttrs(other: SMedia): Boolean {
        if (this.cloudId == other.cloudId
            && this.fileSize == other.fileSize
            && this.synState == other.synState
            && this.bkpState == other.bkpState
        ) {
            return false
        }

        this.cloudId = other.cloudId
        this.fileSize = other.fileSize
        this.synState = other.synState
        this.bkpState = other.bkpState

        return true
    }

    /**
     * Removes both the local encrypted file and the file at the uid-based SD path.
     */
    fun deleteAllFile(ctx: Context) {
        this.getMediaPath(ctx).deleteFile()
        this.getSDMediaPath().deleteFile()
    }

    /**
     * Video is checked first, then image, then audio; anything else is inserted as a generic file.
     */
    fun insertMediaStore(ctx: Context, savePath: String) {
        when {
            this.isVideo -> {
                VaultMediaHelper.insertVideoMediaStore(ctx, this, savePath)
            }
            this.isImage -> {
                VaultMediaHelper.insertImageMediaStore(ctx, this, savePath)
            }
            this.isAudio -> {
                VaultMediaHelper.insertAudioMediaStore(ctx, this, savePath)
            }
            else -> {
                VaultMediaHelper.insertFileMediaStore(ctx, this, savePath)
            }
        }
    }

    /**
     * empty and empty() return the same single instance every time, while create() builds a new
     * one on each call.
     */
    companion object {
        private val EMPTY: SMedia = SMedia()

        val empty: SMedia
            get() = EMPTY

        fun empty(): SMedia = EMPTY

        fun create(): SMedia = SMedia()
    }
}

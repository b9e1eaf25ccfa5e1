/*
 * Holds one media entry (image, video, audio, APK or other file) as plain mutable fields that
 * query code such as MediaQuery fills in, and derives display text and behaviour from them. Every
 * type check passes the MIME type and the path's extension to MediaFileHelper. Thumbnail loading
 * and deletion branch on those checks to the matching store helper. Equality and hashing use only
 * the path, so two entries for the same file are equal even when their other fields differ.
 * Thumbnails come from the file path; previews come from the content uri and are null when it is
 * unset.
 */
package app.media.info

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter

import com.blankj.utilcode.util.TimeUtils
import com.alvato.support.core.exts.getFileExt

import app.glide.image.loader.AudioCoverModel
import app.glide.image.loader.ApkIconModel
import app.util.DrawableUtils
import app.util.TimeFormatter

import java.io.File
import java.text.DateFormat
import java.util.TimeZone

class MediaInfo {
    companion object {
        /**
         * Marks an entry built from a content uri row that has no file path; uriCursorToInfo sets
         * it and isViaQuery tests for it.
         */
        const val VIA_QUERY = 2
    }
    var mediaType: Int = 0
    var via = 0
    var bucketId: String = ""
    var dbId: String = ""
    var path: String = ""
    var name: String = ""
    var fileSize: Long = 0
    var width: Int = 0
    var height: Int = 0
    var dateModified: Long = 0L
    var orientation: Int = 0
    var mimeType: String = ""
    var duration: Long = 0
    var artist: String = ""
    var album: String = ""
    var scale: Float = 0f
    var sortIndex: Int = -2
    var albumId = ""
    var albumName = ""
    var uri: Uri? = null
    var tag: Any? = null
    var isSelected: Boolean = false

    fun setMetadata(metadata: MediaMetadata?) {

    }

    val displayName: String get() {
        return this.name
    }

    val dateString: String get() {
        // A dateModified of 0 still gives a date near the epoch, not empty text.
        var format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // dateModified is an epoch time (MediaStore's), so the day is the one in the device's zone.
        format.timeZone = TimeZone.getDefault()
        return TimeUtils.millis2String(dateModified, format)
    }

    val durationText: String get() {
        // Integer division drops the remainder, so 61999 ms gives 61 seconds.
        val seconds = duration / 1000
        return TimeFormatter.instance.formatDuration(seconds)
    }

    fun getFileSizeText(ctx: Context): String {
        // A size of zero or less counts as unknown and is read from disk, then stored back so
        // later calls skip the read; File.length gives 0 for a missing file, so the lookup repeats
        // in that case.
        if (fileSize <= 0) {
            fileSize = File(path).length()
        }

        return Formatter.formatFileSize(ctx, fileSize)
    }

    fun getBucketName(albumId: String): String {
        // The parameter, not the albumId field, is the fallback, so the caller decides what an
        // unnamed album shows.
        return if (this.albumName.isNotEmpty()) this.albumName else albumId
    }

    override fun equals(other: Any?): Boolean {
        // Paths compare as exact strings, so two different spellings of the same file's path are
        // unequal.
        return if (other is MediaInfo) other.path == this.path else false
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    /**
     * Returns an empty array, never null, when no thumbnail can be made, so callers check the
     * size.
     */
    fun getThumbnailBytes(ctx: Context): ByteArray {
        val bitmap = getThumbnail(ctx)
        return if (bitmap != null) {
            DrawableUtils.bitmapToBytes(bitmap)
        } else {
            byteArrayOf()
        }
    }

    /**
     * Like getThumbnailBytes but uses the uri-based preview, so it is empty when uri is null or
     * the type has no preview branch.
     */
    fun getPreviewBytes(ctx: Context): ByteArray {
        val bitmap = this.getPreviewThumbnail(ctx)
        return if (bitmap != null) {
            DrawableUtils.bitmapToBytes(bitmap)
        } else {
            byteArrayOf()
        }
    }

    val isApk: Boolean get() {
        // Each is* check passes both the MIME type and the extension; how the two are weighed is
        // left to MediaFileHelper.
        return MediaFileHelper.isApkFile(mimeType, path.getFileExt())
    }

    val isAudio: Boolean get() {
        return MediaFileHelper.isAudioFile(mimeType, path.getFileExt())
    }

    val isGif: Boolean get() {
        return MediaFileHelper.isGifFile(mimeType, path.getFileExt())
    }

    val isImage: Boolean get() {
        return MediaFileHelper.isImageFile(mimeType, path.getFileExt())
    }

    fun isViaQuery(): Boolean {
        return this.via == VIA_QUERY
    }

    fun isAlbumMedia(): Boolean {
        // Needs a media MIME type and a non-empty path, so entries from uriCursorToInfo, which
        // never set a path, fail this.
        return MediaFileHelper.isMediaType(mimeType) && path.isNotEmpty()
    }

    val isVideo: Boolean get() {
        return MediaFileHelper.isVideoFile(mimeType, path.getFileExt())
    }

    val uriFromFile: Uri get() {
        val file = File(path)
        return Uri.fromFile(file)
    }

    fun getThumbnail(ctx: Context):  Bitmap? {
        // The checks run in the order image, video, audio, APK, so a type matching more than one
        // takes the first branch; any other type gives null.
        return when {
            isImage -> MediaQuery.loadThumbnail(ctx, path)
            isVideo -> VideoStore.loadThumbnailByPath(ctx, path)
            isAudio -> AudioStore.instance.extractAlbumArtFromPath(path)
            isApk -> MediaStoreHelper.instance.loadThumbnail(ctx, path)
            else -> null
        }

    }

    fun getPreviewThumbnail(ctx: Context):  Bitmap? {
        // Without a uri the result is null, and APKs have no preview branch.
        return uri?.let {
            when {
                isImage -> MediaQuery.loadStreamThumbnail(ctx, it)
                isVideo -> VideoStore.loadThumbnail(ctx, it)
                isAudio -> AudioStore.instance.extractAlbumArt(ctx, it)
                else -> null
            }
        }

    }

    fun getDisplayAttrs(): String {
        // Joins artist and album with a middle dot: artist "A" and album "B" give "A · B"; either
        // one alone is returned as is, and both empty give "".
        var text = ""
        if (artist.isNotEmpty()) {
            text = artist
        }
        if (album.isNotEmpty()) {
            if (text.isNotEmpty()) {
                text += " · "
            }
            text += album
        }

        return text
    }

    fun toPathInfo(): ApkIconModel {
        return ApkIconModel(path)
    }

    fun toPathModel(): AudioCoverModel {
        return AudioCoverModel(path)
    }

    fun deleteFile(ctx: Context): Int {
        // Returns whatever the store helper returns (for images, the count of deleted rows); any
        // throw becomes 0, so an error looks the same as no match.
        return try {
            if (isVideo) {
                VideoStore.deleteByPath(ctx, path)
            } else if (isImage) {
                MediaQuery.deleteImage(ctx, path)
            } else if (isAudio) {
                AudioStore.instance.deleteByPath(ctx, path)
            } else {
                MediaStoreHelper.instance.deleteByPath(ctx, path)
            }
        } catch (tr: Throwable) {
            0
        }

    }

    override fun toString(): String {
        // Lists fields for logging; scale, sortIndex, albumId, albumName, uri, tag and isSelected
        // are left out.
        return "MediaInfo(" +
                "type=$mediaType, " +
                "via=$via, " +
                "bucketId='$bucketId', " +
                "dbId='$dbId', " +
                "path='$path', " +
                "name='$name', " +
                "fileSize=$fileSize, " +
                "width=$width, " +
                "height=$height, " +
                "modified=$dateModified, " +
                "orientation=$orientation, " +
                "mimeType='$mimeType', " +
                "duration=$duration, " +
                "attrArtist='$artist', " +
                "attrAlbum='$album'" +
                ")"
    }
}

/*
 * Classifies files by MIME type or extension, builds MediaInfo records from file paths or content
 * URIs, fills in their metadata, groups images and videos into albums, parses date strings and
 * builds file names. resolveMedia uses the MIME type from getMimeType and the classification
 * predicates to choose a store: MediaQuery for images, VideoStore for video, AudioStore for audio,
 * and MediaStoreHelper for anything else. fillMediaInfo and fillMediaInfoFromPath change a
 * MediaInfo the caller already holds. They branch on its isImage, isVideo and isAudio flags, so
 * those must be right before either is called.
 */
package app.media.info

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import app.util.DrawableUtils
import app.util.FilenameUtils
import com.alvato.support.core.exts.getFileName
import com.alvato.support.core.exts.openCRInputStream
import java.io.File
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.regex.Pattern

object MediaFileHelper {

    val FILE_TYPE_WORD_MIME_TYPES = setOf(
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    )

    val FILE_TYPE_EXCEL_MIME_TYPES = setOf(
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    )

    val FILE_TYPE_PPT_MIME_TYPES = setOf(
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    )

    val FILE_TYPE_PDF_MIME_TYPES = setOf(
        "application/pdf"
    )

    /**
     * Only the default empty extension is passed to the predicates, so the MIME string alone
     * decides the result; MediaStoreHelper is asked last, for types the substring checks miss.
     */
    fun isMediaType(type: String): Boolean {
        return isImageFile(type) || isVideoFile(type) || isAudioFile(type) || MediaStoreHelper.instance.isSupportedType(
            type
        )
    }

    /**
     * A substring test, so "image/gif" also counts as an image; extensions are compared
     * case-sensitively, so "JPG" does not match.
     */
    fun isImageFile(mimeType: String, fileExt: String = ""): Boolean {
        return mimeType.contains("image") || fileExt == "jpg" || fileExt == "png"
    }

    fun isApkFile(mimeType: String, fileExt: String = ""): Boolean {
        return mimeType == "application/vnd.android.package-archive" || fileExt == "apk"
    }

    /**
     * Overlaps isImageFile for "image/gif", so callers that need to tell GIFs apart must test this
     * first.
     */
    fun isGifFile(mimeType: String, fileExt: String = ""): Boolean {
        return mimeType.contains("gif") || fileExt == "gif"
    }

    fun isAudioFile(mimeType: String, fileExt: String = ""): Boolean {
        return mimeType.contains("audio") || fileExt == "mp3" || fileExt == "ogg" || fileExt == "wav" || fileExt == "amr"
    }

    fun isTextFile(mimeType: String, fileExt: String): Boolean {
        return mimeType == "text/plain" || fileExt == "txt"
    }

    fun isZipFile(mimeType: String, fileExt: String): Boolean {
        return mimeType == "application/zip" || fileExt == "zip"
    }

    fun isFolder(mimeType: String): Boolean {
        return mimeType == "custom/folder"
    }

    fun isVideoFile(mimeType: String, fileExt: String = ""): Boolean {
        return mimeType.contains("video") || fileExt == "mp4"
    }

    /**
     * Uses contains, so "docx", "docm" or any extension holding "doc" also matches; the
     * spreadsheet and presentation checks below work the same way.
     */
    fun isWordDocument(mimeType: String, fileExt: String): Boolean {
        return mimeType in FILE_TYPE_WORD_MIME_TYPES || fileExt.contains("doc")
    }

    fun isSpreadsheetFile(mimeType: String, fileExt: String): Boolean {
        return mimeType in FILE_TYPE_EXCEL_MIME_TYPES || fileExt.contains("xls")
    }

    fun isPresentationFile(mimeType: String, fileExt: String): Boolean {
        return mimeType in FILE_TYPE_PPT_MIME_TYPES || fileExt.contains("ppt")
    }

    fun isPdfFile(mimeType: String, fileExt: String): Boolean {
        return mimeType in FILE_TYPE_PDF_MIME_TYPES || fileExt == "pdf"
    }

    fun isInstallAppType(mimeType: String): Boolean {
        return mimeType == "custom/install-app"
    }

    /**
     * Builds the record from the file system alone; the MIME type is fixed to JPEG whatever the
     * real format. For a missing file, File.length and lastModified return 0.
     */
    fun createImageMedia(path: String): MediaInfo {
        val media = MediaInfo()
        media.mediaType = 0
        media.via = 1
        media.path = path
        media.mimeType = "image/jpeg"
        val file = File(path)
        media.name = file.name
        media.fileSize = file.length()
        media.dateModified = file.lastModified()

        val size = DrawableUtils.getImageSize(path)
        media.width = size.width
        media.height = size.height
        media.orientation = DrawableUtils.getExifOrientation(path)

        return media
    }

    /**
     * Works like createImageMedia, but width, height and duration come from VideoStore instead of
     * the image decoder.
     */
    fun createVideoMedia(path: String): MediaInfo {
        val media = MediaInfo()
        media.mediaType = 1
        media.via = 1
        media.path = path
        media.mimeType = "video/mp4"
        val file = File(path)
        media.name = file.name
        media.fileSize = file.length()
        media.dateModified = file.lastModified()

        VideoStore.readMetadataFromPath(path).let {
            media.width = it.width
            media.height = it.height
            media.duration = it.duration
        }

        return media
    }

    @SuppressLint("SimpleDateFormat")
    fun parseExifDateTime(timeString: String?, subsecondString: String?): Long {
        // Requires at least one digit 1-9, so a string made only of zeros, separators and spaces
        // is rejected with -1 before parsing.
        val nonZeroTimePattern: Pattern = Pattern.compile(".*[1-9].*")
        // Set to UTC, so the EXIF wall-clock time is read as UTC epoch milliseconds without any
        // local offset.
        val exifDateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        if (timeString == null || !nonZeroTimePattern.matcher(timeString).matches()) return -1

        val pos = ParsePosition(0)
        try {
            // Obtain the parsed date-time up to seconds
            val datetime = exifDateFormat.parse(timeString, pos) ?: return -1

            var msecs = datetime.time

            if (subsecondString != null) {
                // Sub-second digits are divided by 10 until they are at most 1000 and added as milliseconds
                try {
                    var subsec = subsecondString.toLong()
                    // Cuts digits until the value is at most 1000; for example "12345" becomes
                    // 1234 and then 123, so 123 ms is added.
                    while (subsec > 1000) {
                        subsec = subsec / 10
                    }
                    // add any msec to the time in seconds
                    msecs += subsec
                } catch (e: NumberFormatException) {
                    // No Op - subsecondString doesn't contain an integer (e.g. blank)
                }
            }

            return msecs
        } catch (ex: IllegalArgumentException) {
            return -1
        }
    }

    /**
     * Returns null when no MIME type can be found. Image is checked before video and audio, so the
     * first matching substring picks the store.
     */
    fun resolveMedia(ctx: Context, uri: Uri): MediaInfo? {
        val mime = getMimeType(ctx, uri)
        if (mime.isEmpty()) return null

        return if (isImageFile(mime)) {
            MediaQuery.instance.queryInfo(ctx, uri, mime)
        } else if (isVideoFile(mime)) {
            VideoStore.fromUri(ctx, uri, mime)
        } else if (isAudioFile(mime)) {
            AudioStore.instance.getAudioInfo(ctx, uri, mime)
        } else {
            MediaStoreHelper.instance.getFileEntry(ctx, uri, mime)
        }
    }

    /**
     * Keeps input order and silently drops URIs that resolveMedia cannot resolve.
     */
    fun resolveMediaList(ctx: Context, uris: List<Uri>): List<MediaInfo> {
        val medias = mutableListOf<MediaInfo>()
        uris.forEach { uri ->
            resolveMedia(ctx, uri)?.also { medias.add(it) }
        }
        return medias
    }

    fun getTotalSize(list: List<MediaInfo>): Long {
        var size = 0L
        list.forEach {
            size += it.fileSize
        }
        return size
    }

    /**
     * Returns a fixed "Photos" group and a fixed "Videos" group first, holding the query results
     * in query order, followed by one group per parent directory.
     */
    fun buildAlbumList(): List<TaskState> {
        val groups = mutableListOf<TaskState>()
        val collect = mutableListOf<MediaInfo>()

        val imageResults = MediaQuery.instance.queryAll()
        val videoResults = VideoStore.listVideos()

        collect.addAll(imageResults)
        collect.addAll(videoResults)

        // Sorts ascending by dateModified, so folder groups are created in oldest-first order and
        // fill with their oldest items first.
        collect.sortWith(MediaDateComparator)
        val albumImages = TaskState()
        albumImages.mode = 10
        albumImages.selectedIndex = 2
        albumImages.key = "Photos"
        albumImages.items.addAll(imageResults)
        groups.add(albumImages)

        val albumVideos = TaskState()
        albumVideos.mode = 10
        albumVideos.selectedIndex = 3
        albumVideos.key = "Videos"
        albumVideos.items.addAll(videoResults)
        groups.add(albumVideos)

        // Missing or zero-length files are left out of the folder groups only; they stay in Photos
        // and Videos.
        collect.forEach {
            val file = File(it.path)
            if (!file.exists()) return@forEach
            if (file.length() == 0L) return@forEach
            val parent = file.parentFile ?: return@forEach

            val group = TaskState()
            group.mode = 10
            group.selectedIndex = 0
            group.key = parent.absolutePath
            group.label = parent.name

            // Matching relies on TaskState equality against a new group whose key is the directory
            // path; each lookup scans the whole list.
            if (groups.contains(group)) {
                val i = groups.indexOf(group)
                groups[i].items.add(it)
            } else {
                group.items.add(it)
                groups.add(group)
            }
        }

        return groups
    }

    fun fillMediaInfo(ctx: Context, uri: Uri, media: MediaInfo) {
        if (media.isImage) {
            // If the stream cannot be opened, the method returns and leaves the record untouched.
            val stream = ctx.openCRInputStream(uri) ?: return
            DrawableUtils.getImageSize(stream).let {
                media.width = it.width
                media.height = it.height
            }
            // Reads the EXIF data through a separate access to the same URI, giving the rotation
            // and modified time.
            val media2 = MediaQuery.instance.readExifFromUri(ctx, uri)
            media.orientation = media2.rotation
            media.dateModified = media2.modifiedTime
        } else if (media.isVideo) {
            VideoStore.readMetadataFromUri(ctx, uri).let {
                media.duration = it.duration
                media.width = it.width
                media.height = it.height
                media.dateModified = it.modifiedTime
            }
        } else if (media.isAudio) {
            AudioStore.instance.readMetadata(ctx, uri).let {
                media.duration = it.duration
                media.artist = it.artist
                media.album = it.album
                media.dateModified = it.modifiedTime
                // A blank tag name keeps the existing name rather than clearing it.
                if (it.name.isNotEmpty()) {
                    media.name = it.name
                }
            }
        } else {
            val metadata = MediaStoreHelper.instance.readMetadataFromUri(ctx, uri)
            media.dateModified = metadata.modifiedTime
        }
    }

    /**
     * Mirrors fillMediaInfo for local paths, but the image branch reads only EXIF, so width and
     * height keep their current values.
     */
    fun fillMediaInfoFromPath(media: MediaInfo) {
        if (media.isImage) {
            val media2 = MediaQuery.instance.loadExif(media.path)
            media.orientation = media2.rotation
            media.dateModified = media2.modifiedTime
        } else if (media.isVideo) {
            VideoStore.readMetadataFromPath(media.path).let {
                media.duration = it.duration
                media.width = it.width
                media.height = it.height
                media.dateModified = it.modifiedTime
            }
        } else if (media.isAudio) {
            AudioStore.instance.readMetadataFromPath(media.path).let {
                media.duration = it.duration
                media.artist = it.artist
                media.album = it.album
                media.dateModified = it.modifiedTime
                if (it.name.isNotEmpty()) {
                    media.name = it.name
                }
            }
        } else {
            val metadata = MediaStoreHelper.instance.readMetadata(media.path)
            media.dateModified = metadata.modifiedTime
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun parseDateOrDefault(input: String?, default: Long = System.currentTimeMillis()): Long {
        input ?: return default
        // Shared by both attempts; a failed parse leaves its index at 0, so the second format also
        // starts at the beginning.
        val pos = ParsePosition(0)
        var datetime: Date? = null
        try {
            val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            datetime = sdf.parse(input, pos)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        if (datetime == null) {
            try {
                val sdf = SimpleDateFormat("yyyy MM dd").apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                datetime = sdf.parse(input, pos)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        val time = datetime?.time ?: 0L
        return if (time > 0) time else default
    }

    /**
     * Orders records by dateModified in ascending order, oldest first; equal times compare as 0,
     * so sortWith keeps their original order.
     */
    private object MediaDateComparator : Comparator<MediaInfo> {
        override fun compare(o1: MediaInfo, o2: MediaInfo): Int {
            val d1 = o1.dateModified
            val d2 = o2.dateModified
            return when {
                d1 < d2 -> -1
                d1 == d2 -> 0
                else -> 1
            }
        }
    }

    fun getExtensionForMimeType(mimeType: String): String {
        return when {
            // GIF is checked before the general image case because "image/gif" contains both
            // substrings.
            mimeType.contains("gif") -> ".gif"
            mimeType.contains("image") -> ".jpg"
            mimeType.contains("video") -> ".mp4"
            mimeType.contains("audio") -> ".mp3"
            else -> MediaStoreHelper.instance.extensionForMime(mimeType)
        }
    }

    /**
     * A name that already has an extension is kept even if it disagrees with the MIME type; a name
     * without one gets the suffix for the MIME type, and an empty name is built from the URI.
     */
    fun buildFileName(name: String, uri: Uri, mimeType: String): String {
        val suffix = getExtensionForMimeType(mimeType)
        if (name.isNotEmpty()) {
            val ext = FilenameUtils.getExtension(name) ?: ""
            return if (ext.isNotEmpty()) {
                name
            } else {
                "$name$suffix"
            }
        } else {
            return generateFileName(uri, mimeType)
        }
    }

    fun generateFileName(uri: Uri, mimeType: String): String {
        // Uses the file name from the URI path, or the current time in milliseconds when the URI
        // has no path.
        var name = uri.path?.let { getFileName(it) } ?: System.currentTimeMillis().toString()
        val ext = FilenameUtils.getExtension(name) ?: ""
        if (ext.isEmpty()) {
            name += getExtensionForMimeType(mimeType)
        }
        return name
    }

    /**
     * Returns def when the path has no extension or when MimeTypeMap does not know the extension.
     */
    fun getMimeTypeFromPath(filePath: String, def: String = ""): String {
        val ext = FilenameUtils.getExtension(filePath) ?: ""
        if (ext.isEmpty()) return def
        return (MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "")
            .let { if (it.isNotEmpty()) it else def }
    }

    fun getMimeType(ctx: Context, uri: Uri, def: String = ""): String {
        // Content URIs ask the ContentResolver. Other schemes take the extension from the URI
        // string, and an unknown extension falls back to def.
        return if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            ctx.contentResolver.getType(uri) ?: def
        } else {
            val extension: String =
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()) ?: ""

            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: def
        }
    }
}

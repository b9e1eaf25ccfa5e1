package app.media.info

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.WorkerThread
import com.blankj.utilcode.util.Utils
import com.alvato.support.core.exts.getFileName
import com.alvato.support.core.exts.getLastModifiedUtc
import com.alvato.support.core.exts.getLongMillisecond
import com.alvato.support.core.exts.getLongSafe
import com.alvato.support.core.exts.isAvailable
import com.alvato.support.core.exts.isParentHidden
import com.alvato.support.core.exts.obtainString
import com.alvato.support.core.exts.safeURLDecode
import java.io.File

object AudioStore {
    val instance get() = this

    /**
     * buildAudioInfo reads columns by position, so this order must not change without changing the
     * indexes there.
     */
    private val projection = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM
    )

    /**
     * Returns null for schemes other than content and file, for an empty cursor, or when the query
     * throws before anything is built.
     */
    fun getAudioInfo(ctx: Context, uri: Uri, type: String = "audio/mpeg"): MediaInfo? {
        var mediaInfo: MediaInfo? = null
        try {
            when(uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    ctx.contentResolver.query(uri, projection, null, null, null)?.use {
                        if (it.moveToFirst()) {
                            mediaInfo = if (it.hasDataColumn()) {
                                it.buildAudioInfo()
                            } else {
                                it.buildFileInfo(uri, type)
                            }
                        }
                    }
                }
                ContentResolver.SCHEME_FILE -> {
                    // strip the "file://" prefix
                    val path = uri.toString().substring(7).safeURLDecode()
                    val file = File(path)
                    val info = MediaInfo()
                    mediaInfo = info

                    info.mimeType = type
                    info.path = path
                    info.name = file.name
                    info.fileSize = file.length()
                    info.dateModified = file.lastModified()

                    val metadata = readMetadataFromPath(path)
                    info.duration = metadata.duration
                    info.artist = metadata.artist
                    info.album = metadata.album
                    // This replaces the file timestamp set above with whatever date
                    // readMetadataFromPath produced.
                    info.dateModified = metadata.modifiedTime
                    if (metadata.name.isNotEmpty()) {
                        info.name = metadata.name
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return mediaInfo
    }

    /**
     * Returns the number of rows removed; the path must match the stored data column exactly.
     */
    fun deleteByPath(ctx: Context, path: String): Int {
        return ctx.contentResolver.delete(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            "${MediaStore.MediaColumns.DATA}=?",
            arrayOf(path)
        )
    }

    fun listAudios(safeEnabled: Boolean = true): MutableList<MediaInfo> {
        val list = mutableListOf<MediaInfo>()
        var cursor: Cursor? = null
        try {
            cursor = queryAudioCursor()
            // Rows arrive newest first because queryAudioCursor sorts by modification date
            // descending.
            while(cursor?.moveToNext() == true) {
                val mediaInfo = cursor.buildAudioInfo()
                val file = File(mediaInfo.path)
                // When safeEnabled is true, files under hidden parents are kept; when false, they
                // are dropped. Durations of one second or less are skipped, so an 800 ms clip is
                // left out.
                if (file.exists() && (safeEnabled || !file.isParentHidden())
                    && mediaInfo.duration > 1000) {
                    list.add(mediaInfo)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }

        return list
    }

    // rows from providers without a file path lack the data column
    private fun Cursor.hasDataColumn(): Boolean {
        // With this object's projection, the data column sits at index 1, so a present column
        // gives 1 and a missing one gives -1.
        return getColumnIndex(MediaStore.MediaColumns.DATA) > 0
    }

    private fun Cursor.buildAudioInfo(): MediaInfo {
        val info = MediaInfo()
        info.mediaType = 2
        info.dbId = getString(0)?: ""
        info.path = getString(1)?: ""
        info.name = getString(2)?: ""
        info.fileSize = getLong(3)
        // The date-modified column holds seconds, the unit insertAudioEntry writes.
        info.dateModified = getLongMillisecond(4)
        info.mimeType = getString(5)?: ""
        info.duration = getLong(6)
        val title = getString(7)?: ""
        info.artist = getString(8)?:""
        info.album = getString(9)?:""
        // The provider's "<unknown>" placeholder is turned into an empty string so callers can
        // test for emptiness.
        if (info.artist == "<unknown>") info.artist = ""
        if (info.album == "<unknown>") info.album = ""

        // A non-empty title wins over the display name; after that, an empty displayName falls
        // back to the name derived from the path.
        if (title.isNotEmpty()) {
            info.name = title
        }
        if (info.displayName.isEmpty()) {
            info.name = getFileName(info.path)
        }
        if (info.mimeType.isEmpty()) {
            info.mimeType = "audio/mpeg"
        }

        return info
    }

    /**
     * Used for content rows without a file path, so identity comes from the URI, and the time is
     * set to now because no file date is read.
     */
    private fun Cursor.buildFileInfo(uri: Uri, mimeType: String): MediaInfo {
        val info = MediaInfo()
        info.mediaType = 2
        info.via = 2
        info.uri = uri
        info.dateModified = System.currentTimeMillis()

        info.mimeType = MediaFileHelper.getMimeTypeFromPath(uri.toString(), mimeType)
        info.fileSize = getLongSafe(MediaStore.MediaColumns.SIZE)
        val displayName = obtainString(MediaStore.MediaColumns.DISPLAY_NAME)
        info.name = MediaFileHelper.buildFileName(displayName, uri, info.mimeType)

        return info
    }
    
    @Suppress("DEPRECATION")
    private fun queryAudioCursor(): Cursor? {
        // Queries through the application context, so no caller Context is needed.
        return Utils.getApp().contentResolver
            .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, "${MediaStore.MediaColumns.DATE_MODIFIED} desc")
    }

    /**
     * Returns null when the source has no embedded picture or any step throws; release is tried
     * separately so a failed read still frees the retriever.
     */
    fun extractAlbumArt(ctx: Context, uri: Uri): Bitmap? {
        val mmr = MediaMetadataRetriever()
        var bmp: Bitmap? = null

        try {
            mmr.setDataSource(ctx, uri)
            val rawArt: ByteArray? = mmr.embeddedPicture
            if (null != rawArt)
                bmp = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.size)
        } catch (e: Throwable) {

        }

        try {
            mmr.release()
        } catch (_: Throwable) {
        }
        return bmp
    }

    /**
     * Same as extractAlbumArt, but opens the retriever on a file path instead of a Context and
     * URI.
     */
    fun extractAlbumArtFromPath(path: String): Bitmap? {
        val mmr = MediaMetadataRetriever()
        var bmp: Bitmap? = null

        try {
            mmr.setDataSource(path)
            val rawArt: ByteArray? = mmr.embeddedPicture
            if (null != rawArt)
                bmp = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.size)
        } catch (e: Throwable) {

        }

        try {
            mmr.release()
        } catch (_: Throwable) {
        }
        return bmp
    }

    @WorkerThread
    fun readMetadata(ctx: Context, uri: Uri): MediaMetadata {
        val metadata = MediaMetadata()
        val retriever = MediaMetadataRetriever()

        try {
            retriever.setDataSource(ctx, uri)
            val extractedDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val extractedDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)

            // A missing duration becomes 0, but a non-numeric value throws here and leaves every
            // later field at its default.
            metadata.duration = (extractedDuration ?: "0").toLong()
            metadata.name = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?:""
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?:""
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)?:""
            // Unlike readMetadataFromPath, no fallback date is passed because a URI has no File to
            // read a timestamp from.
            metadata.modifiedTime = MediaFileHelper.parseDateOrDefault(extractedDate)

        } catch (e: Throwable) {
        }

        try {
            retriever.release()
        } catch (_: Throwable) {
        }

        return metadata
    }

    @WorkerThread
    fun readMetadataFromPath(path: String): MediaMetadata {
        val metadata = MediaMetadata()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val extractedDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val extractedDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
            metadata.duration = (extractedDuration ?: "0").toLong()
            metadata.name = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?:""
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?:""
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)?:""
            // When the tag date is missing or unparseable, the file's last-modified time in UTC is
            // used.
            metadata.modifiedTime = MediaFileHelper.parseDateOrDefault(extractedDate, File(path).getLastModifiedUtc())
        } catch (e: Throwable) {
        }

        try {
            retriever.release()
        } catch (_: Throwable) {
        }

        return metadata
    }

    fun scanFile(ctx: Context, file: File) {
        val path = file.absolutePath
        val mimeType = MediaFileHelper.getMimeTypeFromPath(path)
        // The MIME type is derived from the path alone, so a file is only considered if its
        // extension maps to an audio type.
        if (!file.isFile() || !file.isAvailable || !MediaFileHelper.isAudioFile(mimeType)) return

        insertIfMissing(ctx, file, mimeType)
    }

    fun insertAudioEntry(ctx: Context, file: File, mimeType: String) {
        val path = file.absolutePath
        try {
            val metadata = readMetadataFromPath(path)
            val content = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, path)
                put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                put(MediaStore.MediaColumns.SIZE, file.length())
                // The date-modified column takes seconds and date-taken takes milliseconds from
                // the same source; 12345 ms stores 12 and 12345.
                put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified())

                put(MediaStore.MediaColumns.TITLE, metadata.name)
                put(MediaStore.Audio.Media.DURATION, metadata.duration)
                put(MediaStore.Audio.Media.ARTIST, metadata.artist)
                put(MediaStore.Audio.Media.ALBUM, metadata.album)
            }
            // Any failure, including in reading tags, is printed and leaves the store unchanged.
            ctx.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun insertIfMissing(ctx: Context, file: File, mimeType: String) {
        val path = file.absolutePath
        // An existing row whose MIME type is already set is left untouched; only an empty one is
        // filled in.
        if (path.isEmpty()) return

        findExisting(ctx, path,
            exist = { dbId, oldMimeType ->
                if (oldMimeType.isEmpty()) {
                    updateMimeType(ctx, dbId, mimeType)
                }
            },
            without = {
                insertAudioEntry(ctx, file, mimeType)
            })
    }

    fun updateMimeType(ctx: Context, dbId: String, mimeType: String) {
        // An empty value is never written, so a blank type cannot overwrite the stored one.
        if (mimeType.isEmpty()) return

        val content = ContentValues().apply {
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }
        val where = "${MediaStore.MediaColumns._ID} = ?"
        ctx.contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content, where, arrayOf(dbId))
    }

    fun existsInMediaStore(ctx: Context, path: String): Boolean {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // This local projection shadows the object-level one and asks only for a single column,
        // since just the row count matters.
        val projection = arrayOf(MediaStore.MediaColumns.MIME_TYPE)
        var hit = false
        val selection = "${MediaStore.MediaColumns.DATA} = ?"
        val args = arrayOf(path)
        try {
            ctx.contentResolver.query(uri, projection, selection, args, null)?.use { cursor ->
                hit = cursor.count > 0
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // A failed query reports false, the same as no match.
        return hit
    }

    fun findExisting(
        ctx: Context,
        path: String,
        exist: (String, String) -> Unit,
        without: () -> Unit
    ) {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE)
        val selection = "${MediaStore.MediaColumns.DATA} = ?"
        val args = arrayOf(path)
        try {
            val cursor = ctx.contentResolver.query(uri, projection, selection, args, null)
            // Only the first matching row is used when several share the path.
            if (cursor?.moveToFirst() == true) {
                val dbId = cursor.getString(0)?: ""
                val mimeType = cursor.getString(1)?: ""
                // The cursor is closed before the callback runs, so the callback can issue its own
                // queries or inserts.
                cursor.close()
                exist(dbId, mimeType)
            } else {
                cursor?.close()
                without()
            }
        } catch (e: Throwable) {
            // Exceptions thrown by either callback are also caught and printed here, and a failed
            // query runs neither callback.
            e.printStackTrace()
        }
    }
}

/*
 * Reads video entries from Android's MediaStore and reads video files directly, turning both into
 * MediaInfo, MediaMetadata or Bitmap results. The listing methods and fromUri query the external
 * video collection with PROJECTION and pass each row to fromCursor, which reads columns by
 * position. When the store has no duration or size for a video, fromCursor opens the file with
 * MediaMetadataRetriever through readMetadataFromPath. The thumbnail methods choose between
 * embedded art, a mid-point frame, a frame the retriever picks, a Glide load or a sampled decode.
 * Many methods catch every Throwable, print it and return partial, default or null results instead
 * of throwing.
 */
package app.media.info

import android.annotation.TargetApi
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.annotation.WorkerThread
import app.glide.image.GlideImageLoader
import app.util.DrawableUtils
import app.util.Size2
import com.blankj.utilcode.util.Utils
import com.alvato.support.core.exts.getFileName
import com.alvato.support.core.exts.getFileSize
import com.alvato.support.core.exts.getLastModifiedUtc
import com.alvato.support.core.exts.getLongMillisecond
import com.alvato.support.core.exts.getLongSafe
import com.alvato.support.core.exts.isFileUnavailable
import com.alvato.support.core.exts.isParentHidden
import com.alvato.support.core.exts.obtainString
import com.alvato.support.core.exts.safeURLDecode
import java.io.File

object VideoStore {
    /**
     * fromCursor reads these columns by index 0 to 10, so reordering or inserting an entry shifts
     * every field it fills; fromUri also sends this projection to content URIs.
     */
    private val PROJECTION = arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.WIDTH,
        MediaStore.Video.Media.HEIGHT,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.TITLE,
    )

    /**
     * Removes store rows whose DATA column equals path exactly and returns the count the resolver
     * reports; a path written differently from the stored one matches zero rows. Exceptions are
     * not caught here and reach the caller.
     */
    fun deleteByPath(ctx: Context, path: String): Int {
        val cr = ctx.contentResolver
        val selection = MediaStore.Video.Media.DATA + "=?"
        val selectionArgs = arrayOf(path)
        return cr.delete(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            selection,
            selectionArgs
        )
    }

    /**
     * Rows arrive newest-modified first (see queryAll). Rows whose file no longer exists are
     * dropped, and hidden parents are filtered only when includeHidden is false. On any error the
     * videos collected so far are returned.
     */
    fun listVideos(includeHidden: Boolean = true): List<MediaInfo> {
        val results = mutableListOf<MediaInfo>()
        var cursor: Cursor? = null
        try {
            cursor = queryAll()
            while (cursor != null && cursor.moveToNext()) {
                val info = fromCursor(cursor!!)
                val f = File(info.path)
                if (f.exists() && (includeHidden || !f.isParentHidden())) {
                    results.add(info)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return results
    }

    /**
     * Missing keys default to "0" or "", so a source with no video track yields width and height
     * 0. A non-numeric value throws in toLong or toInt and is caught; fields set before the
     * failure keep their values and the rest keep MediaMetadata defaults.
     */
    fun readMetadataFromUri(ctx: Context, uri: Uri): MediaMetadata {
        val metadata = MediaMetadata()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(ctx, uri)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: "0"
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: "0"
            val dateModified = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
            val displayName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: ""
            metadata.name = displayName
            metadata.duration = duration.toLong()
            metadata.width = width.toInt()
            metadata.height = height.toInt()
            // Unlike readMetadataFromPath, no file time is available here, so only the retriever's
            // date string, which may be null, is passed.
            metadata.modifiedTime = MediaFileHelper.parseDateOrDefault(dateModified)
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            try {
                // Release failures are swallowed separately so they cannot discard the metadata
                // already read.
                retriever.release()
            } catch (_: Throwable) {
            }
        }
        return metadata
    }

    /**
     * Works like readMetadataFromUri but reads from a filesystem path. It also passes the file's
     * own modification time to parseDateOrDefault.
     */
    fun readMetadataFromPath(path: String): MediaMetadata {
        val metadata = MediaMetadata()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: "0"
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: "0"
            val dateModified = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
            val displayName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: ""

            metadata.name = displayName
            metadata.duration = duration.toLong()
            metadata.width = width.toInt()
            metadata.height = height.toInt()

            val file = File(path)
            // The file's last-modified time is handed to parseDateOrDefault as the default for
            // when the retriever's date is absent.
            val lastModifiedTime = file.getLastModifiedUtc()
            metadata.modifiedTime = MediaFileHelper.parseDateOrDefault(dateModified, lastModifiedTime)
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            try {
                retriever.release()
            } catch (_: Throwable) {
            }
        }
        return metadata
    }

    /**
     * On Android Q and later, the result is embedded art or a frame scaled toward size; below Q,
     * extractFrame ignores size entirely.
     */
    fun loadThumbnail(
        ctx: Context,
        uri: Uri,
        size: Size2 = Size2(680, 680)
    ): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return extractThumbnail(ctx, uri, size)
        } else {
            return extractFrame(ctx, uri)
        }
    }

    /**
     * Sampled decoding is left to DrawableUtils with the requested width and height as targets.
     */
    fun loadBitmapFromPath(
        path: String,
        size: Size2
    ): Bitmap? {
        return DrawableUtils.decodeSampled(path, size.width, size.height)
    }

    fun extractFrame(ctx: Context, uri: Uri): Bitmap? {
        val m = MediaMetadataRetriever()
        return try {
            m.setDataSource(ctx, uri)
            // A negative time lets the retriever return any frame it treats as representative,
            // ignoring position and option; failures yield null.
            m.getFrameAtTime(-1L)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        } finally {
            try {
                m.release()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Embedded art is preferred and is decoded at full size regardless of size. Otherwise the
     * frame nearest the middle of the video is taken.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    fun extractThumbnail(ctx: Context, uri: Uri, size: Size2): Bitmap? {
        val m = MediaMetadataRetriever()
        return try {
            m.setDataSource(ctx, uri)
            val bytes = m.embeddedPicture
            if (bytes == null) {
                val duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
                val videoWidth = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: "0"
                val videoHeight = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: "0"
                val dValue = duration.toLong()
                val videoWidthValue = videoWidth.toInt()
                val videoHeightValue = videoHeight.toInt()
                // With the default 680x680 target and a 10000 ms video, frames are requested at
                // 10000 * 1000 / 2 = 5,000,000 µs, the midpoint, snapped to the closest sync
                // frame.
                val option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                // duration is in milliseconds, frame times are in microseconds
                if (size.width > videoWidthValue && size.height > videoHeightValue) {
                    // Only a video smaller than the target in both dimensions, such as 640x360
                    // against 680x680, is returned unscaled. Missing dimensions read as 0 and also
                    // take this branch.
                    m.getFrameAtTime(dValue * 1000 / 2, option)
                } else {
                    // A 1920x1080 video against a 680x680 target is scaled down to fit within
                    // 680x680, and the retriever keeps the frame's aspect ratio.
                    m.getScaledFrameAtTime(
                        dValue * 1000 / 2,
                        option,
                        size.width,
                        size.height
                    )
                }
            } else {
                // decodeByteArray returns null if the embedded bytes are not a decodable image.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        } finally {
            try {
                m.release()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Returns true only if at least one store row has DATA equal to path exactly. A failed or null
     * query yields false, and the cursor is closed on every path.
     */
    fun existsInStore(ctx: Context, path: String): Boolean {
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Video.Media._ID)
        val selection = MediaStore.Video.Media.DATA + " = ?"
        val selectionArgs = arrayOf(path)
        var cursor: Cursor? = null
        try {
            cursor = ctx.contentResolver.query(collection, projection, selection, selectionArgs, null)
            return cursor != null && cursor.moveToFirst()
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            try {
                cursor?.close()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Annotated for background threads. A Glide load is tried first, and the sampled decode from
     * loadBitmapFromPath is used only when Glide returns null.
     */
    @WorkerThread
    fun loadThumbnailByPath(
        ctx: Context,
        path: String,
        size: Size2 = Size2(680, 680)
    ): Bitmap? {
        val bitmap = GlideImageLoader.loadBitmap(ctx, path, size.width, size.height);
        if (bitmap != null) {
            return bitmap;
        }

        return loadBitmapFromPath(path, size)
    }

    /**
     * Content URIs become store-style rows when the DATA column is present and
     * OpenableColumns-based entries otherwise. File URIs are built from the file and the
     * retriever, and any other scheme returns null.
     */
    fun fromUri(ctx: Context, uri: Uri, mimeType: String): MediaInfo? {
        var info: MediaInfo? = null
        try {
            if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                ctx.contentResolver.query(uri, PROJECTION, null, null, null)?.let { cursor ->
                    if (cursor.moveToFirst()) {
                        info = if (hasDataColumn(cursor)) {
                            fromCursor(cursor)
                        } else {
                            fromUriCursor(cursor, uri, mimeType)
                        }
                    }
                    cursor.close()
                }
            } else if (ContentResolver.SCHEME_FILE == uri.scheme) {
                // strip the "file://" prefix
                val realPath = uri.toString().substring(7).safeURLDecode()
                val file = File(realPath)
                // also assigns the outer info at once, so a failure later in this branch still
                // returns the partly filled object; the local val shadows the outer var.
                val info = MediaInfo().also { info = it }
                info.mimeType = mimeType
                info.path = realPath
                info.name = file.name
                info.fileSize = file.length()
                info.dateModified = file.lastModified()

                val metadata = readMetadataFromPath(realPath)
                info.duration = metadata.duration
                info.width = metadata.width
                info.height = metadata.height
                // The retriever's title replaces the file name only when it is non-empty.
                if (metadata.name.isNotEmpty()) {
                    info.name = metadata.name
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return info
    }

    /**
     * Sorted largest first; rows whose path isFileUnavailable reports true are skipped, and on
     * error the entries gathered so far are returned.
     */
    fun listBySize(): List<MediaInfo> {
        val infos = mutableListOf<MediaInfo>()
        var cursor: Cursor? = null
        try {
            cursor = queryAllSorted("${MediaStore.Video.Media.SIZE} DESC")
            while (true) {
                // Ends the loop both when the query returned null and when the rows run out.
                if (cursor?.moveToNext() != true) break
                val info = fromCursor(cursor)
                if (info.path.isFileUnavailable()) continue
                infos.add(info)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return infos
    }

    private fun hasDataColumn(cursor: Cursor): Boolean {
        // getColumnIndex gives -1 for an absent column; with PROJECTION honored, DATA sits at
        // index 1.
        return cursor.getColumnIndex(MediaStore.Video.Media.DATA) > 0
    }

    /**
     * Prefers the date at index 4 and uses index 5 only when that is 0 or less. Title overrides
     * display name, and the file name from the path fills in an empty name. A size of 0 or less is
     * read from the file instead.
     */
    private fun fromCursor(cursor: Cursor): MediaInfo {
        val info = MediaInfo()
        info.mediaType = 1
        info.dbId = cursor.getString(0).orEmpty()
        info.path = cursor.getString(1).orEmpty()
        info.name = cursor.getString(2).orEmpty()
        info.fileSize = cursor.getLong(3)
        info.dateModified = cursor.getLongMillisecond(4)
        if (info.dateModified <= 0) {
            info.dateModified = cursor.getLongMillisecond(5)
        }
        info.mimeType = cursor.getString(6).orEmpty()
        info.width = cursor.getInt(7)
        info.height = cursor.getInt(8)
        info.duration = cursor.getLong(9)
        val title = cursor.getString(10).orEmpty()
        if (title.isNotEmpty()) {
            info.name = title
        }
        if (info.name.isEmpty()) {
            info.name = info.path.getFileName()
        }
        if (info.fileSize <= 0) {
            info.fileSize = info.path.getFileSize()
        }
        // fall back to reading the file when the store lacks duration or dimensions
        if (info.duration <= 0 || info.width == 0 || info.height == 0) {
            // The retriever's values replace all three fields, including any the store did have.
            // Because this runs for each incomplete row, listing may open many files.
            val metadata = readMetadataFromPath(info.path)
            info.duration = metadata.duration
            info.width = metadata.width
            info.height = metadata.height
            info.setMetadata(metadata)
        }
        if (info.mimeType.isEmpty()) {
            // An empty MIME type defaults to video/mp4.
            info.mimeType = "video/mp4"
        }
        return info
    }

    /**
     * Builds an entry from a provider that lacks a DATA column: it records via 2 and the uri but
     * sets no path, duration or dimensions. dateModified is the current time, because no date
     * column is read.
     */
    private fun fromUriCursor(cursor: Cursor, uri: Uri, mimeType: String): MediaInfo {
        val info = MediaInfo()
        info.mediaType = 1
        info.via = 2
        info.uri = uri
        info.dateModified = System.currentTimeMillis()
        info.mimeType = MediaFileHelper.getMimeTypeFromPath(uri.toString(), mimeType)

        val displayName = cursor.obtainString(OpenableColumns.DISPLAY_NAME)
        info.fileSize = cursor.getLongSafe(OpenableColumns.SIZE)
        info.name = MediaFileHelper.buildFileName(displayName, uri, info.mimeType)
        return info
    }

    private fun queryAll(): Cursor? {
        // Uses the application context from Utils.getApp(), so no caller context is needed; the
        // resolver may return null.
        val uri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        return Utils.getApp().contentResolver.query(
            uri,
            PROJECTION,
            null,
            null,
            "${MediaStore.Video.Media.DATE_MODIFIED} desc"
        )
    }

    private fun queryAllSorted(sortOrder: String?): Cursor? {
        val uri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // sortOrder is passed through as the ORDER BY clause, and null leaves ordering to the
        // provider.
        return Utils.getApp().contentResolver.query(uri, PROJECTION, null, null, sortOrder)
    }
}

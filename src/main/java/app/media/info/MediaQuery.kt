/*
 * Reads image entries from the platform MediaStore and turns each row into a MediaInfo; it also
 * loads thumbnails and EXIF data and deletes images. Queries share one column list,
 * PROJECTION_COLUMNS, and the PROJECTION_* constants are positions in it, so cursorToInfo reads by
 * index and the two must change together. A content uri row with a file path column goes through
 * cursorToInfo. A row without one goes through uriCursorToInfo, which keeps the uri in place of a
 * path. File uris are read straight from disk. Most methods catch every Throwable, log it, and
 * return an empty list, null, false or a default MediaMetadata.
 */
package app.media.info

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore

import androidx.annotation.WorkerThread
import androidx.exifinterface.media.ExifInterface

import app.glide.image.GlideImageLoader
import app.util.DrawableUtils
import app.util.Size2

import com.blankj.utilcode.util.Utils
import com.alvato.support.core.exts.getDateToken
import com.alvato.support.core.exts.getFileName
import com.alvato.support.core.exts.getFileSize
import com.alvato.support.core.exts.lastModifiedUtc
import com.alvato.support.core.exts.getLongMillisecond
import com.alvato.support.core.exts.getLongSafe
import com.alvato.support.core.exts.isParentHidden
import com.alvato.support.core.exts.obtainString
import com.alvato.support.core.exts.openCRInputStream
import com.alvato.support.core.exts.safeURLDecode

import java.io.File

object MediaQuery {
    /**
     * Returns the object itself, so MediaQuery.instance and MediaQuery are interchangeable.
     */
    val instance get() = this

    /**
     * Each constant is its column's position in PROJECTION_COLUMNS; for example,
     * PROJECTION_ALBUM_ID = 8 reads BUCKET_ID.
     */
    private const val PROJECTION_ID = 0
    private const val PROJECTION_PATH = 1
    private const val PROJECTION_NAME = 2
    private const val PROJECTION_FILE_SIZE = 3
    private const val PROJECTION_DATE_TAKEN = 4
    private const val PROJECTION_DATE_MODIFIED = 5
    private const val PROJECTION_ORIENTATION = 6
    private const val PROJECTION_MIME_TYPE = 7
    private const val PROJECTION_ALBUM_ID = 8
    private const val PROJECTION_WIDTH = 9
    private const val PROJECTION_HEIGHT = 10
    private const val PROJECTION_TITLE = 11

    /**
     * The order here fixes the indices above, so inserting a column shifts every later index.
     */
    @SuppressLint("NewApi")
    private val PROJECTION_COLUMNS = arrayOf(
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.DISPLAY_NAME,
        MediaStore.Images.ImageColumns.SIZE,
        MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.Images.ImageColumns.DATE_MODIFIED,
        MediaStore.Images.ImageColumns.ORIENTATION,
        MediaStore.Images.ImageColumns.MIME_TYPE,
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns.WIDTH,
        MediaStore.Images.ImageColumns.HEIGHT,
        MediaStore.Images.ImageColumns.TITLE
    )

    /**
     * Keeps the newest-modified-first order from queryImages and drops rows whose file no longer
     * exists on disk.
     */
    fun queryAll(ignoreHiddenDirs: Boolean = true): List<MediaInfo> {
        val result = mutableListOf<MediaInfo>()
        var cursor: Cursor? = null
        try {
            cursor = queryImages()
            while (cursor?.moveToNext() == true) {
                val info = cursorToInfo(cursor)
                val file = File(info.path)
                if (!file.exists()) {
                    continue
                }
                // The parent-hidden check runs only when ignoreHiddenDirs is false; with the
                // default true, entries in hidden directories are kept.
                if (!ignoreHiddenDirs) {
                    val hidden = file.isParentHidden
                    if (hidden) {
                        continue
                    }
                }
                result.add(info)
            }
        } catch (tr: Throwable) {
            tr.printStackTrace()
        } finally {
            cursor?.close()
        }

        return result
    }

    /**
     * type is the caller's MIME type. Content uris read one row and file uris read the file
     * itself; other schemes, and any failure, give null.
     */
    fun queryInfo(ctx: Context, uri: Uri, type: String): MediaInfo? {
        var info: MediaInfo? = null
        try {
            if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                var cursor: Cursor? = null
                try {
                    cursor = ctx.contentResolver.query(uri, PROJECTION_COLUMNS, null, null, null)
                    if (cursor?.moveToFirst() == true) {
                        // Rows with a file path column are read as a normal image row; other rows
                        // keep only the name, size and uri.
                        info = if (hasDataColumn(cursor)) {
                            cursorToInfo(cursor)
                        } else {
                            uriCursorToInfo(cursor, uri, type)
                        }
                    }
                } finally {
                    cursor?.close()
                }
            } else if (ContentResolver.SCHEME_FILE == uri.scheme) {
                val str = uri.toString()
                // strip the "file://" prefix
                val path = str.substring(7).safeURLDecode()
                val file = File(path)
                // Fields come from the file and its image header; dbId and bucketId stay empty
                // because there is no MediaStore row.
                info = MediaInfo()
                info.mimeType = type
                info.path = path
                info.name = file.name
                info.fileSize = file.length()
                info.dateModified = file.lastModified()

                val size = DrawableUtils.getImageSize(info.path)
                info.width = size.width
                info.height = size.height
                info.orientation = DrawableUtils.getImageOrientation(info.path)
            }
        } catch (tr: Throwable) {
            tr.printStackTrace()
        }

        return info
    }

    @WorkerThread
    fun loadExif(path: String): MediaMetadata {
        val info = MediaMetadata()
        try {
            val exif = ExifInterface(path)
            // A missing orientation tag reads as ORIENTATION_NORMAL before conversion to degrees.
            val orientation: Int = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            //起始时间使用文件的修改时间, 尽可能保证排序
            val lastTime = File(path).lastModifiedUtc
            info.rotation = DrawableUtils.getRotationDegree(orientation)
            info.modifiedTime = exif.getDateToken(lastTime)
        } catch (tr: Throwable) {
            tr.printStackTrace()
        }

        return info
    }

    @WorkerThread
    fun loadThumbnail(ctx: Context, path: String, size: Size2 = Size2(320, 320)): Bitmap? {
        return GlideImageLoader.loadBitmap(ctx, path, size.width, size.height) ?: loadFileThumbnail(path, size)
    }

    fun imageExists(ctx: Context, path: String): Boolean {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val selection = MediaStore.Images.Media.DATA + " = ?"
        val selectionArgs = arrayOf(path)
        return try {
            // use closes the cursor, and the return inside gives whether any row matches the exact
            // path; a null cursor falls through to false.
            ctx.contentResolver.query(uri, projection, selection, selectionArgs, null)?.use {
                return it.moveToFirst()
            }
            return false
        } catch (tr: Throwable) {
            tr.printStackTrace()
            return false
        }
    }

    fun loadFileThumbnail(path: String, size: Size2): Bitmap? {
        return try {
            // Any throw, including one caused by a failed decode, is caught and gives null.
            val source = BitmapFactory.decodeFile(path)
            val bitmap = ThumbnailUtils.extractThumbnail(source, size.width, size.height)
            // Frees the full-size decode right after scaling.
            source.recycle()
            bitmap
        } catch (tr: Throwable) {
            tr.printStackTrace()
            return null
        }
    }

    fun loadStreamThumbnail(ctx: Context, uri: Uri, size: Size2 = Size2(320, 320)): Bitmap? {
        // A null stream goes straight to null; use closes the stream even when decoding throws.
        ctx.openCRInputStream(uri)?.use {
            try {
                val source = BitmapFactory.decodeStream(it)
                val bitmap = ThumbnailUtils.extractThumbnail(source, size.width, size.height)
                source.recycle()
                return bitmap
            } catch (tr: Throwable) {
                tr.printStackTrace()
            }
        }

        return null
    }

    /**
     * Reads through a file descriptor, so it works for content uris with no file path, and it
     * passes the current time where loadExif passes the file's modification time.
     */
    fun readExifFromUri(ctx: Context, uri: Uri): MediaMetadata {
        val metadata = MediaMetadata()
        try {
            val pfd = ctx.contentResolver.openFileDescriptor(uri, "r") ?: return metadata
            pfd.use {
                val exif = ExifInterface(it.fileDescriptor)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                val degree = DrawableUtils.getRotationDegree(orientation)
                metadata.rotation = degree
                metadata.modifiedTime = exif.getDateToken(System.currentTimeMillis())
            }
        } catch (tr: Throwable) {
            tr.printStackTrace()
        }
        return metadata
    }

    private fun queryImages(): Cursor? {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Newest modified first; queryAll keeps this order.
        val order = MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc"
        val cursor = Utils.getApp().contentResolver.query(uri, PROJECTION_COLUMNS, null, null, order)
        return cursor
    }

    private fun hasDataColumn(cursor: Cursor): Boolean {
        return cursor.getColumnIndex(MediaStore.Images.Media.DATA) > 0
    }

    /**
     * Reads by fixed index, so the cursor must have been queried with PROJECTION_COLUMNS.
     */
    private fun cursorToInfo(cursor: Cursor): MediaInfo {
        val info = MediaInfo()
        info.mediaType = 0

        info.dbId = cursor.getString(PROJECTION_ID).orEmpty()
        info.path = cursor.getString(PROJECTION_PATH).orEmpty()
        info.name = cursor.getString(PROJECTION_NAME).orEmpty()
        info.fileSize = cursor.getLong(PROJECTION_FILE_SIZE)
        // Date taken wins; date modified is used only when date taken is zero or less.
        info.dateModified = cursor.getLongMillisecond(PROJECTION_DATE_TAKEN)
        //当dateTaken不存在时, dateModified有可能保存的是秒, 需要转换成毫秒
        if (info.dateModified <= 0) info.dateModified = cursor.getLongMillisecond(PROJECTION_DATE_MODIFIED)
        info.orientation = cursor.getInt(PROJECTION_ORIENTATION)
        info.mimeType = cursor.getString(PROJECTION_MIME_TYPE).orEmpty()
        info.bucketId = cursor.getString(PROJECTION_ALBUM_ID).orEmpty()
        info.width = cursor.getInt(PROJECTION_WIDTH)
        info.height = cursor.getInt(PROJECTION_HEIGHT)
        val title = cursor.getString(PROJECTION_TITLE).orEmpty()
        // A non-empty TITLE replaces DISPLAY_NAME, and the file name from the path is the last
        // fallback.
        if (title.isNotEmpty()) {
            info.name = title
        }

        if (info.name.isEmpty()) {
            info.name = info.path.getFileName()
        }

        // The size is read from the file only when both dimensions are 0; if one is known, the
        // row's values are kept.
        if (info.width == 0 && info.height == 0) {
            val size = DrawableUtils.getImageSize(info.path)
            info.width = size.width
            info.height = size.height
        }

        if (info.fileSize <= 0) {
            info.fileSize = info.path.getFileSize()
        }
        // An empty MIME type becomes image/jpeg, so MediaInfo's type checks always get a value.
        if (info.mimeType.isEmpty()) {
            info.mimeType = "image/jpeg"
        }
        return info
    }

    /**
     * Builds an entry with no path: the uri and VIA_QUERY mark it, dateModified is the time of the
     * call, and columns are read by name instead of by index.
     */
    private fun uriCursorToInfo(cursor: Cursor, uri: Uri, mimeType: String): MediaInfo {
        val info = MediaInfo()
        info.mediaType = 0
        info.via = MediaInfo.VIA_QUERY
        info.uri = uri
        info.dateModified = System.currentTimeMillis()
        info.mimeType = MediaFileHelper.getMimeTypeFromPath(uri.toString(), mimeType)

        val fileName = cursor.obtainString(MediaStore.Images.ImageColumns.DISPLAY_NAME)
        info.fileSize = cursor.getLongSafe(MediaStore.Images.ImageColumns.SIZE)
        info.name = MediaFileHelper.buildFileName(fileName, uri, info.mimeType)
        return info
    }

    /**
     * Deletes rows whose stored path exactly equals path and returns the count; unlike the query
     * methods it does not catch, and MediaInfo.deleteFile turns any throw into 0.
     */
    fun deleteImage(ctx: Context, path: String): Int {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val selection = MediaStore.Images.Media.DATA + "=?"
        return ctx.contentResolver.delete(uri, selection, arrayOf(path))
    }
}

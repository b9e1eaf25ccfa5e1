/*
 * Reads and writes rows of the device's external files index through the content resolver and
 * turns those rows into AppItem records. The list queries share one column projection and the
 * positional reader readItem; each drops rows whose path isFileUnavailable, prints and swallows
 * any exception, and returns whatever it had collected by then. Writes flow from
 * scanFileIfSupported to syncMediaRecord to queryMediaIdByPath, which either patches an empty MIME
 * type through updateMimeType or adds a row through insertMediaRecord. getFileEntry builds a
 * record from a content or file URI, and the two readMetadata methods take a time from EXIF data.
 */
package app.media.info

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.WorkerThread
import androidx.exifinterface.media.ExifInterface
import app.util.FilenameUtils
import app.util.SystemInfoUtils
import com.alvato.support.core.exts.getDateToken
import com.alvato.support.core.exts.getFileName
import com.alvato.support.core.exts.getFileSize
import com.alvato.support.core.exts.getLastModifiedUtc
import com.alvato.support.core.exts.getLongMillisecond
import com.alvato.support.core.exts.getLongSafe
import com.alvato.support.core.exts.isAvailable
import com.alvato.support.core.exts.isFileUnavailable
import com.alvato.support.core.exts.obtainString
import com.alvato.support.core.exts.safeURLDecode
import java.io.File

/** Rows of the files index are read into MediaInfo records. */
typealias AppItem = MediaInfo

object MediaStoreHelper {
    /**
     * Returns the object itself, so MediaStoreHelper.instance and MediaStoreHelper refer to the
     * same thing.
     */
    val instance get() = this

    /**
     * The column order is a contract: readItem reads by position (0 id, 1 path, 2 display name, 3
     * MIME, 4 size, 5 date taken, 6 date modified, 7 title), so inserting or reordering a column
     * shifts every read there.
     */
    private val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_TAKEN,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Files.FileColumns.TITLE
    )

    /**
     * getColumnIndex gives -1 for a missing column; only a positive index counts as present, and
     * with this projection DATA sits at index 1.
     */
    private fun hasDataColumn(cursor: Cursor): Boolean {
        var hasColumn = false
        val idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
        if (idx > 0) {
            hasColumn = true
        }

        return hasColumn
    }

    /**
     * Fills the record in a fixed order of fallbacks: date taken, else date modified; title, else
     * display name, else a name cut from the path; stored size, else the size read from disk. For
     * example, a row with an empty title and a null display name takes its name from the path.
     */
    private fun readItem(cursor: Cursor): AppItem {
        val item = AppItem()
        item.mediaType = 3
        item.dbId = cursor.getString(0) ?: ""
        item.path = cursor.getString(1) ?: ""
        item.name = cursor.getString(2) ?: ""
        item.mimeType = cursor.getString(3) ?: ""
        item.fileSize = cursor.getLong(4)
        // A value of zero or less from the date-taken column means it is unusable, so the modified
        // date at column 6 is tried next.
        item.dateModified = cursor.getLongMillisecond(5)
        if (item.dateModified <= 0) {
            item.dateModified = cursor.getLongMillisecond(6)
        }
        val name = cursor.getString(7) ?: ""
        // A non-empty TITLE replaces the DISPLAY_NAME read above.
        if (name.isNotEmpty()) {
            item.name = name
        }
        if (item.name.isEmpty()) {
            item.name = getFileName(item.path)
        }
        if (item.fileSize <= 0) {
            item.fileSize = item.path.getFileSize()
        }
        return item
    }

    /**
     * Used when a content provider's row has no DATA column, so no file path is known; path stays
     * at its default and the modified time is the moment of reading, not a stored value.
     */
    private fun buildEntryFromUri(
        cursor: Cursor,
        uri: Uri,
        type: String
    ): AppItem {
        val item = AppItem()
        item.mediaType = 3
        item.via = 2
        item.uri = uri
        item.dateModified = System.currentTimeMillis()
        item.mimeType = MediaFileHelper.getMimeTypeFromPath(uri.toString(), type)
        val name = cursor.obtainString(MediaStore.Files.FileColumns.DISPLAY_NAME)
        item.fileSize = cursor.getLongSafe(MediaStore.Files.FileColumns.SIZE)
        // The name is built from the display name, the URI and the MIME type chosen just above, so
        // the MIME must be set first.
        item.name = MediaFileHelper.buildFileName(name, uri, item.mimeType)

        return item
    }

    /**
     * Returns files above the size threshold, largest first; rows whose files are no longer
     * reachable are skipped.
     */
    fun queryLargeFiles(ctx: Context): List<AppItem> {
        var cursor: Cursor? = null
        val items = mutableListOf<AppItem>()
        try {
            val uri = MediaStore.Files.getContentUri("external")
            // >10MB 判为大文件
            cursor = ctx.contentResolver.query(
                uri,
                projection,
                "${MediaStore.Files.FileColumns.SIZE} > 10485760",
                null,
                "${MediaStore.Files.FileColumns.SIZE} DESC"
            )
            while (cursor?.moveToNext() == true) {
                val item = readItem(cursor)
                if (item.path.isFileUnavailable()) {
                    continue
                }
                items.add(item)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }

    /**
     * An empty MIME type returns at once without writing. The row is matched by its _ID, passed as
     * a bound argument rather than spliced into the selection.
     */
    fun updateMimeType(ctx: Context, dbId: String, mimeType: String) {
        if (mimeType.isEmpty()) {
            return
        }
        val uri = MediaStore.Files.getContentUri("external")
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType)

        val condition = "${MediaStore.MediaColumns._ID} = ?"
        val args = arrayOf(dbId)

        ctx.contentResolver.update(uri, contentValues, condition, args)
    }

    /**
     * Removes index rows whose DATA equals path exactly and returns the count the resolver
     * reports; the file on disk is left untouched here.
     */
    fun deleteByPath(ctx: Context, path: String): Int {
        val contentUri = MediaStore.Files.getContentUri("external")
        val selection = "${MediaStore.Files.FileColumns.DATA} = ?"
        val selectionArgs = arrayOf(path)
        return ctx.contentResolver.delete(contentUri, selection, selectionArgs)
    }

    fun loadThumbnail(ctx: Context, path: String): Bitmap? {
        return SystemInfoUtils.getApkIconBitmap(ctx, path)
    }

    /**
     * Same APK MIME filter as listApks, but sorted by size descending, zero-size files kept, and
     * each record carries the APK details from SystemInfoUtils in its tag.
     */
    fun listInstalledApks(ctx: Context): List<AppItem> {
        var cursor: Cursor? = null
        val items = mutableListOf<AppItem>()
        try {
            val uri = MediaStore.Files.getContentUri("external")
            val selection = "${MediaStore.Files.FileColumns.MIME_TYPE} = ?"
            val mimeType = "application/vnd.android.package-archive"
            cursor = ctx.contentResolver.query(
                uri,
                projection,
                selection,
                arrayOf(mimeType),
                "${MediaStore.Files.FileColumns.SIZE} DESC"
            )
            while (cursor?.moveToNext() == true) {
                val item = readItem(cursor)
                if (item.path.isFileUnavailable()) {
                    continue
                }
                item.tag = SystemInfoUtils.getApkInfo(ctx, item.path)
                items.add(item)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }

    /**
     * An empty type array returns an empty list with no query. Otherwise one placeholder per type
     * is built, so three types give "mime_type in(?,?,?)" with the array bound in order. Results
     * are sorted by title, and rows with a size of zero or less after readItem's disk fallback are
     * dropped along with unreachable paths.
     */
    fun queryByMimeTypes(
        ctx: Context,
        mimeTypeList: Array<String>
    ): List<AppItem> {
        var cursor: Cursor? = null
        val items = mutableListOf<AppItem>()
        if (mimeTypeList.isEmpty()) {
            return items
        }

        try {
            val uri = MediaStore.Files.getContentUri("external")
            var selection = "${MediaStore.Files.FileColumns.MIME_TYPE} in("
            for (i in 0 ..< mimeTypeList.size) {
                selection += "?"
                if (i < mimeTypeList.size - 1) {
                    selection += ","
                }
            }
            selection += ")"
            cursor = ctx.contentResolver.query(
                uri,
                projection,
                selection,
                mimeTypeList,
                "${MediaStore.Files.FileColumns.TITLE} ASC"
            )
            while (cursor?.moveToNext() == true) {
                val item = readItem(cursor)
                if (item.path.isFileUnavailable() || item.fileSize <= 0) {
                    continue
                }
                items.add(item)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }

    /**
     * Builds a new mutable list on every call, so callers may change it without touching later
     * results.
     */
    fun getSupportedMimeTypes() = mutableListOf(
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/pdf",
        "text/plain",
        "application/zip",
        "application/vnd.android.package-archive"
    )

    /**
     * Holds the same ten types, in the same order, as getSupportedMimeTypes, in array form ready
     * for queryByMimeTypes.
     */
    fun getSupportedMimeTypeArray() = arrayOf(
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/pdf",
        "text/plain",
        "application/zip",
        "application/vnd.android.package-archive"
    )

    /**
     * Unlike listInstalledApks, this sorts by title, skips zero-size files and attaches no APK
     * details.
     */
    fun listApks(ctx: Context): List<AppItem> {
        return queryByMimeTypes(ctx, arrayOf("application/vnd.android.package-archive"))
    }

    fun listPdfs(ctx: Context): List<AppItem> {
        val mimeType = "application/pdf"
        return queryByMimeTypes(ctx, arrayOf(mimeType))
    }

    /**
     * Each of these list helpers passes its type array to queryByMimeTypes, and a row matching
     * either type appears once.
     */
    fun listSpreadsheets(ctx: Context): List<AppItem> {
        return queryByMimeTypes(ctx, arrayOf(
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        ))
    }

    fun listPresentations(ctx: Context): List<AppItem> {
        return queryByMimeTypes(ctx, arrayOf(
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        ))
    }

    fun listTextFiles(ctx: Context): List<AppItem> {
        val mimeType = "text/plain"
        return queryByMimeTypes(ctx, arrayOf(mimeType))
    }

    fun listWordDocuments(ctx: Context): List<AppItem> {
        return queryByMimeTypes(ctx, arrayOf(
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        ))
    }

    fun listZipFiles(ctx: Context): List<AppItem> {
        val mimeType = "application/zip"
        return queryByMimeTypes(ctx, arrayOf(mimeType))
    }

    /**
     * The MIME type guessed from the path must match an entry of mimeTypeList exactly;
     * directories, unavailable files and unlisted types cause no write.
     */
    fun scanFileIfSupported(
        ctx: Context,
        file: File,
        mimeTypeList: List<String>
    ) {
        val mimeType = MediaFileHelper.getMimeTypeFromPath(file.absolutePath)
        if (file.isFile && file.isAvailable && mimeTypeList.contains(mimeType)) {
            syncMediaRecord(ctx, file, mimeType)
        }
    }

    /**
     * DATE_MODIFIED is stored in seconds while DATE_TAKEN keeps milliseconds, so a lastModified of
     * 5250 ms stores 5 and 5250. Any failure is printed and leaves the index unchanged.
     */
    fun insertMediaRecord(ctx: Context, file: File, mimeType: String) {
        val path = file.absolutePath
        try {
            val title = FilenameUtils.getNameWithoutExtension(file.name)

            val contentValues = ContentValues()
            contentValues.put(MediaStore.Files.FileColumns.DATA, path)
            contentValues.put(MediaStore.Files.FileColumns.SIZE, file.length())
            contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.name)
            contentValues.put(
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                file.lastModified() / 1000
            )
            contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType)
            contentValues.put(MediaStore.Files.FileColumns.TITLE, title)
            contentValues.put(MediaStore.Files.FileColumns.DATE_TAKEN, file.lastModified())
            val contentUri = MediaStore.Files.getContentUri("external")
            ctx.contentResolver.insert(contentUri, contentValues)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Three outcomes: a row with an empty MIME type gets mimeType written in, a row that already
     * has a MIME type is left alone, and no row at all leads to a fresh insert. An empty absolute
     * path stops before any query.
     */
    fun syncMediaRecord(
        ctx: Context,
        file: File,
        mimeType: String
    ) {
        val path = file.absolutePath
        if (path.isEmpty()) {
            return
        }

        queryMediaIdByPath(ctx, path, { id, type ->
            if (type.isEmpty()) {
                updateMimeType(ctx, id, mimeType)
            }
        }, {
            insertMediaRecord(ctx, file, mimeType)
        })
    }

    /**
     * Calls exactly one of the callbacks, using only the first matching row. A null cursor counts
     * as no match. The cursor is closed before either callback runs, and a throw from the query or
     * from a callback is printed and swallowed.
     */
    fun queryMediaIdByPath(
        ctx: Context,
        path: String,
        exist: (String, String) -> Unit,
        without: () -> Unit
    ) {
        val external = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Files.FileColumns.MIME_TYPE
        )

        // 查询表达式
        val selection = MediaStore.Files.FileColumns.DATA + " = ?"

        // 查询结果排序
        val orderBy = null
        try {
            val cursor = ctx.contentResolver.query(external, projection, selection, arrayOf(path), orderBy)
            if (cursor?.moveToFirst() == true) {
                val id = cursor.getString(0) ?: ""
                val mimeType = cursor.getString(1) ?: ""
                cursor.close()
                exist(id, mimeType)
            } else {
                cursor?.close()
                without()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Presence of any row with this exact DATA value gives true; a failed query gives false.
     * Closing is wrapped separately so an error there cannot escape.
     */
    fun existsInMediaStore(ctx: Context, path: String): Boolean {
        var exist = false
        val contentUri = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns.MIME_TYPE)
        val selection = "${MediaStore.Files.FileColumns.DATA} = ?"

        var cursor: Cursor? = null
        try {
            cursor = ctx.contentResolver.query(contentUri, projection, selection, arrayOf(path), null)
            exist = (cursor?.moveToFirst() == true)
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            try {
                cursor?.close()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        return exist
    }

    /**
     * Content URIs are queried with the shared projection and read by readItem when a DATA column
     * exists, else by buildEntryFromUri. File URIs are read straight from disk. Any other scheme,
     * an empty cursor or an exception returns null.
     */
    fun getFileEntry(ctx: Context, uri: Uri, type: String): AppItem? {
        var cursor: Cursor? = null
        var item: AppItem? = null
        try {
            if ("content" == uri.scheme) {
                cursor = ctx.contentResolver.query(uri, projection, null, null, null)
                if (cursor?.moveToFirst() == true) {
                    item = if (hasDataColumn(cursor)) {
                        readItem(cursor)
                    } else {
                        buildEntryFromUri(cursor, uri, type)
                    }
                }
            } else if ("file" == uri.scheme) {
                // strip the leading "file://"
                val path = uri.toString().substring(7).safeURLDecode()
                val file = File(path)
                item = AppItem()
                item.path = path
                item.name = file.name
                item.fileSize = file.length()
                item.dateModified = file.lastModified()
                item.mimeType = if (type.contains("*")) {
                    MediaFileHelper.getMimeTypeFromPath(path)
                } else {
                    type
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return item
    }

    /**
     * An exact, case-sensitive match against the ten supported types.
     */
    fun isSupportedType(type: String): Boolean {
        val types = getSupportedMimeTypes()
        return types.contains(type)
    }

    /**
     * The descriptor is closed by use. getDateToken receives the current time here, whereas
     * readMetadata passes the file's last-modified time; if the open fails, the defaults of
     * MediaMetadata are returned.
     */
    fun readMetadataFromUri(ctx: Context, uri: Uri): MediaMetadata {
        val metadata = MediaMetadata()
        try {
            val pfd = ctx.contentResolver.openFileDescriptor(uri, "r")
            pfd?.use {
                val exif = ExifInterface(pfd.fileDescriptor)
                metadata.modifiedTime = exif.getDateToken(System.currentTimeMillis())
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return metadata
    }

    @WorkerThread
    fun readMetadata(path: String): MediaMetadata {
        val metadata = MediaMetadata()
        try {
            val exif = ExifInterface(path)
            metadata.modifiedTime = exif.getDateToken(File(path).getLastModifiedUtc())
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return metadata
    }

    /**
     * Any MIME type not listed here yields ".txt".
     */
    fun extensionForMime(mimeType: String): String {
        return when (mimeType) {
            "application/pdf" -> ".pdf"
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> ".pptx"
            "application/vnd.ms-powerpoint" -> ".ppt"
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> ".docx"
            "application/vnd.ms-excel" -> ".xls"
            "application/vnd.android.package-archive" -> ".apk"
            "application/msword" -> ".doc"
            "audio/mpeg" -> ".mp3"
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ".xlsx"
            else -> ".txt"
        }
    }
}

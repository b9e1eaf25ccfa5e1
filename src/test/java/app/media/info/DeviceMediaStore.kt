/*
 * Backs a media content provider with one in-memory SQLite table whose columns grow as callers use
 * them. Every insert, update and query first adds the column names it mentions. where then turns
 * the uri into a filter: a numeric last segment picks one row, and an audio, images or video
 * segment adds a kind test. Rows keep the kind they were inserted under, and the files uri, having
 * no kind, sees them all. Tests call install once, then add files and read count.
 */
package app.media.info

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * Stands in for the device's MediaStore in tests (Robolectric has none): one table of rows, any
 * column, registered under the "media" authority. A row inserted through an audio, images or video
 * uri is seen there and through the files uri.
 */
class DeviceMediaStore : ContentProvider() {
    /**
     * Starts with only _id and kind; create(null) gives a database that lives in memory only.
     */
    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT)")
        }
    }

    override fun onCreate(): Boolean = true

    /**
     * For .../external/images/media the second segment gives images; for .../external/file it is
     * file, which becomes null so no kind filter applies.
     */
    private fun kind(uri: Uri): String? = uri.pathSegments.getOrNull(1)?.takeIf { it != "file" }

    /**
     * Column 1 of each table_info row holds the column name.
     */
    private fun columns(): Set<String> =
        db.rawQuery("PRAGMA table_info(files)", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet() }

    /** Pages query at once: one at a time adds the columns that are missing. */
    @Synchronized
    private fun ensure(names: Collection<String>) {
        val have = columns()
        // Only plain word names are added, so expressions such as count(*) in a projection are
        // left alone. Columns are added without a type, which SQLite allows.
        names.filter { it !in have && it.matches(Regex("\\w+")) }.forEach { db.execSQL("ALTER TABLE files ADD COLUMN $it") }
    }

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        // A row's own uri (.../media/<id>) selects that row.
        uri.lastPathSegment?.toLongOrNull()?.let { id -> return where(uri.buildUpon().path(uri.path!!.substringBeforeLast('/')).build(), if (selection.isNullOrEmpty()) "_id = $id" else "_id = $id AND ($selection)", args) }
        val k = kind(uri) ?: return selection to args
        val sel = if (selection.isNullOrEmpty()) "kind = ?" else "kind = ? AND ($selection)"
        // The kind's placeholder comes first in the selection, so its value goes first in the
        // arguments.
        return sel to arrayOf(k, *(args ?: emptyArray()))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Unknown projected columns are added first, so the query returns null in them instead of
        // failing.
        ensure(projection?.toList() ?: emptyList())
        val (sel, a) = where(uri, selection, args)
        return db.query("files", projection, sel, a, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Copies the caller's values and stamps the kind. An insert through the files uri stores a
        // null kind, so that row is seen only through the files uri.
        val v = ContentValues(values).apply { put("kind", kind(uri)) }
        ensure(v.keySet())
        // The new row's uri is the insert uri with its id appended; SQLite's -1 on failure would
        // be appended as is.
        return ContentUris.withAppendedId(uri, db.insert("files", null, v))
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (sel, a) = where(uri, selection, args)
        return db.delete("files", sel, a)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        ensure(values?.keySet() ?: emptySet())
        val (sel, a) = where(uri, selection, args)
        return db.update("files", values, sel, a)
    }

    /** A row's own uri has the row's mime type, as on a device. */
    override fun getType(uri: Uri): String? = uri.lastPathSegment?.toLongOrNull()?.let {
        // Goes back through query, so the row's uri supplies both the id filter and the kind
        // filter.
        query(uri, arrayOf("mime_type"), null, null, null).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    /** Number of rows whose file path is [path]. */
    fun count(path: String): Int = query(MediaStore.Files.getContentUri("external"), arrayOf("_id"), "_data = ?", arrayOf(path), null).use { it.count }

    companion object {
        /**
         * Registers under MediaStore.AUTHORITY, so ordinary resolver calls on media uris reach
         * this provider.
         */
        fun install(): DeviceMediaStore = Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)

        /** Writes [bytes] to [file] and adds its row, as the device's scanner would. */
        fun DeviceMediaStore.add(uri: Uri, file: File, bytes: ByteArray, mimeType: String, extra: ContentValues.() -> Unit = {}) {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            insert(uri, ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, file.path)
                put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                put(MediaStore.MediaColumns.SIZE, file.length())
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // lastModified is in milliseconds; the column holds seconds.
                put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
                put(MediaStore.MediaColumns.TITLE, file.nameWithoutExtension)
                extra()
            })
        }
    }
}

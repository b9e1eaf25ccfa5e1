package com.alvato.applock.ui.vault.controller

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric

/**
 * The device's media index for tests: one SQLite table behind the "media" authority, with the
 * images, video, audio and files collections told apart by the uri.
 */
class TestMediaStore : ContentProvider() {
    private val db = SQLiteDatabase.create(null)
    private val columns = listOf("_data", "_display_name", "_size", "datetaken", "date_modified", "date_added", "orientation",
        "mime_type", "bucket_id", "bucket_display_name", "width", "height", "title", "duration", "artist", "album", "album_id",
        "relative_path", "media_type", "resolution")

    override fun onCreate(): Boolean {
        db.execSQL("CREATE TABLE m (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, ${columns.joinToString(",")})")
        return true
    }

    private fun kind(uri: Uri) = uri.pathSegments.getOrElse(1) { "" }

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        var sql = "kind = ?"
        var all = arrayOf(kind(uri))
        uri.lastPathSegment?.toLongOrNull()?.let { sql += " AND _id = $it" }
        if (!selection.isNullOrEmpty()) sql += " AND ($selection)"
        if (args != null) all += args
        return sql to all
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val known = columns + "_id"
        val cols = (projection ?: known.toTypedArray()).map { if (it in known) it else "NULL AS $it" }.toTypedArray()
        val (sql, all) = where(uri, selection, args)
        return db.query("m", cols, sql, all, null, null, order)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues().apply { put("kind", kind(uri)) }
        values?.keySet()?.filter { it in columns }?.forEach { row.put(it, values.getAsString(it)) }
        return ContentUris.withAppendedId(uri, db.insert("m", null, row))
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (sql, all) = where(uri, selection, args)
        return db.delete("m", sql, all)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        fun install() { Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY) }
    }
}

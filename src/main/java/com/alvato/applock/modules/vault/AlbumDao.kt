/*
 * Reads and writes album rows in SAlbumTable, converting between SAlbum objects and rows with one
 * pair of column mappings. Most methods fetch their own handle from AppDatabase and do nothing, or
 * return null, false or an empty collection, when no handle is available; the InDb variants use a
 * handle the caller passes in. Query errors are caught and printed, so callers see them the same
 * as "not found" or an empty list. Live albums have delState 0 and purgeDeleted removes those with
 * 1. Some reads call MediaDao for counts, sizes and cover media.
 */
package com.alvato.applock.modules.vault

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.database.AppDatabase
import com.alvato.support.core.exts.endTransactionSafe

object AlbumDao {

    /**
     * The keys must match the names read in cursorToAlbum. mediaCount and mediaBytes are not
     * stored; they are filled in at read time.
     */
    private fun toContentValues(model: SAlbum): ContentValues = ContentValues().apply {
        put("uid", model.uid)
        put("cloudId", model.cloudId)
        put("name", model.name)
        put("type", model.type)
        put("style", model.style)
        put("mode", model.mode)
        put("hotMediaId", model.hotMediaId)
        put("password", model.password)
        put("lastTime", model.lastTime)
        put("sortId", model.sortId)
        put("delState", model.delState)
        put("synState", model.synState)
        put("fitState", model.fitState)
    }

    /**
     * Null text columns become "", so callers can test string fields with isEmpty() and never need
     * a null check.
     */
    private fun cursorToAlbum(cursor: Cursor): SAlbum = SAlbum().apply {
        uid = cursor.getString(cursor.getColumnIndex("uid")) ?: ""
        cloudId = cursor.getString(cursor.getColumnIndex("cloudId")) ?: ""
        name = cursor.getString(cursor.getColumnIndex("name")) ?: ""
        type = cursor.getInt(cursor.getColumnIndex("type"))
        style = cursor.getInt(cursor.getColumnIndex("style"))
        mode = cursor.getInt(cursor.getColumnIndex("mode"))
        hotMediaId = cursor.getString(cursor.getColumnIndex("hotMediaId")) ?: ""
        password = cursor.getString(cursor.getColumnIndex("password")) ?: ""
        lastTime = cursor.getLong(cursor.getColumnIndex("lastTime"))
        sortId = cursor.getString(cursor.getColumnIndex("sortId")) ?: ""
        delState = cursor.getInt(cursor.getColumnIndex("delState"))
        synState = cursor.getInt(cursor.getColumnIndex("synState"))
        fitState = cursor.getInt(cursor.getColumnIndex("fitState"))
    }

    /**
     * Purging first means rows with delState 1 are deleted rather than reset. The remaining rows
     * get an empty cloudId and synState 0, which is the value listUnsynced selects.
     */
    fun clearCloudIds() {
        purgeDeleted()
        AppDatabase.getLazyInstance().getWritableDb()?.let { db ->
            val values = ContentValues().apply {
                put("cloudId", "")
                put("synState", "0")
            }
            db.update("SAlbumTable", values, "cloudId != ''", null)
        }
    }

    /**
     * This removes only the album row; no MediaDao call is made here.
     */
    fun deleteByUid(uid: String) {
        AppDatabase.getLazyInstance().getWritableDb()?.delete("SAlbumTable", "uid = ?", arrayOf(uid))
    }

    /**
     * This uses the caller's handle rather than AppDatabase, so the check runs on whatever
     * connection or transaction the caller holds. A failed query also returns false.
     */
    fun existsInDb(database: SQLiteDatabase, uid: String): Boolean {
        var exists = false
        var cursor: Cursor? = null
        try {
            cursor = database.query("SAlbumTable", null, "uid = ?", arrayOf(uid), null, null, null)
            exists = cursor?.moveToFirst() ?: false
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return exists
    }

    /**
     * Unlike insert, this never looks up a handle itself, so a null database cannot reach this
     * call.
     */
    fun insertInDb(database: SQLiteDatabase, model: SAlbum) {
        database.insert("SAlbumTable", null, toContentValues(model))
    }

    /**
     * Any match counts: moveToFirst is true as soon as one row has this uid.
     */
    fun existsByUid(uid: String): Boolean {
        val database = AppDatabase.getLazyInstance().getReadableDb() ?: return false
        var exists = false
        var cursor: Cursor? = null
        try {
            cursor = database.query("SAlbumTable", null, "uid = ?", arrayOf(uid), null, null, null)
            exists = cursor?.moveToFirst() ?: false
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return exists
    }

    /**
     * An empty cloudId skips the cloud lookup, because "" is the value every row without a cloud
     * id holds. For example, ("", "a1") goes straight to findByUid("a1"). A hit from findByCloudId
     * leaves mediaCount unset, while the uid path fills it in.
     */
    fun findByCloudOrUid(cloudId: String, uid: String): SAlbum? {
        return (if (cloudId.isNotEmpty()) findByCloudId(cloudId) else null) ?: findByUid(uid)
    }

    fun insert(model: SAlbum) {
        val database = AppDatabase.getLazyInstance().getWritableDb() ?: return
        database.insert("SAlbumTable", null, toContentValues(model))
    }

    /**
     * The existence check and the insert are two separate database calls.
     */
    fun insertIfAbsent(model: SAlbum) {
        if (existsByUid(model.uid)) {
            return
        }
        insert(model)
    }

    /**
     * update overwrites every mapped column of the existing row, including cloudId and synState,
     * with the model's values.
     */
    fun upsert(model: SAlbum) {
        if (existsByUid(model.uid)) {
            update(model)
        } else {
            insert(model)
        }
    }

    /**
     * Only the first matching row is used, and its media count is loaded from MediaDao.
     */
    fun findByUid(uid: String): SAlbum? {
        val database = AppDatabase.getLazyInstance().getReadableDb() ?: return null
        var album: SAlbum? = null
        var cursor: Cursor? = null
        try {
            cursor = database.query("SAlbumTable", null, "uid = ?", arrayOf(uid), null, null, null)
            if (cursor?.moveToFirst() == true) {
                album = cursorToAlbum(cursor).apply {
                    mediaCount = MediaDao.countByAlbum(this.uid)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return album
    }

    fun findByCloudId(cloudId: String): SAlbum? {
        val database = AppDatabase.getLazyInstance().getReadableDb() ?: return null
        var album: SAlbum? = null
        var cursor: Cursor? = null
        try {
            cursor = database.query("SAlbumTable", null, "cloudId = ?", arrayOf(cloudId), null, null, null)
            if (cursor?.moveToFirst() == true) {
                album = cursorToAlbum(cursor)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return album
    }

    /**
     * The cover falls back to the album's most recent media when hotMediaId is empty or names
     * media that MediaDao cannot find. For example, hotMediaId "m9" with no row "m9" returns the
     * newest media in album.uid.
     */
    fun hotMediaOf(album: SAlbum): SMedia? {
        return if (album.hotMediaId.isEmpty()) {
            MediaDao.getRecentMediaInAlbum(album.uid, 1).firstOrNull()
        } else {
            MediaDao.findByUid(album.hotMediaId) ?: MediaDao.getRecentMediaInAlbum(album.uid, 1).firstOrNull()
        }
    }


    /**
     * Same fallback as hotMediaOf, but the album is loaded first; an unknown uid returns null
     * before any media lookup.
     */
    fun hotMediaByUid(uid: String): SMedia? {
        val album = findByUid(uid) ?: return null
        return if (album.hotMediaId.isEmpty()) {
            MediaDao.getRecentMediaInAlbum(uid, 1).firstOrNull()
        } else {
            MediaDao.findByUid(album.hotMediaId) ?: MediaDao.getRecentMediaInAlbum(uid, 1).firstOrNull()
        }
    }

    /**
     * Only albums of this type with delState 0 are returned. A limit of -1 means no row limit; for
     * example, limit 3 gives "sortId ASC limit 3".
     */
    fun listByType(type: Int, limit: Int = -1): List<SAlbum> {
        val list = mutableListOf<SAlbum>()
        val database = AppDatabase.getLazyInstance().getReadableDb() ?: return list
        var cursor: Cursor? = null
        try {
            val selection = "type = ? AND delState = ?"
            val selectionArgs = arrayOf(type.toString(), "0")
            // The row limit is appended to the ORDER BY clause
            val orderBy = if (limit != -1) {
                "sortId ASC limit $limit"
            } else {
                "sortId ASC"
            }
            cursor = database.query("SAlbumTable", null, selection, selectionArgs, null, null, orderBy)
            while (cursor?.moveToNext() == true) {
                // Each row costs obtainHotMedia plus two MediaDao queries, so the work grows with
                // the number of albums listed.
                list.add(cursorToAlbum(cursor).apply {
                    obtainHotMedia()
                    mediaCount = MediaDao.countByAlbum(uid)
                    mediaBytes = MediaDao.sumSizeByAlbum(uid)
                })
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * This returns plain rows with no media count, size or cover filled in.
     */
    fun listUndeleted(): List<SAlbum> {
        val list = mutableListOf<SAlbum>()
        val database = AppDatabase.getLazyInstance().getReadableDb() ?: return list
        var cursor: Cursor? = null
        try {
            cursor = database.query("SAlbumTable", null, "delState = ?", arrayOf("0"), null, null, "sortId ASC")
            while (cursor?.moveToNext() == true) {
                list.add(cursorToAlbum(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * No delState filter is applied, so albums that are marked deleted but not yet purged are
     * included.
     */
    fun listCloudSynced(): List<SAlbum> {
        val list = mutableListOf<SAlbum>()
        val database = AppDatabase.getLazyInstance().getReadableDb() ?: return list
        var cursor: Cursor? = null
        try {
            cursor = database.query("SAlbumTable", null, "cloudId != ''", null, null, null, null)
            while (cursor?.moveToNext() == true) {
                list.add(cursorToAlbum(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Deleted rows are included here too, since only synState is filtered.
     */
    fun listUnsynced(): List<SAlbum> {
        val list = mutableListOf<SAlbum>()
        val database = AppDatabase.getLazyInstance().getReadableDb() ?: return list
        var cursor: Cursor? = null
        try {
            cursor = database.query("SAlbumTable", null, "synState = ?", arrayOf("0"), null, null, null)
            while (cursor?.moveToNext() == true) {
                list.add(cursorToAlbum(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * If several rows share a uid, the row read last, which is the one with the highest sortId,
     * replaces the earlier ones in the map.
     */
    fun mapActiveByUid(): Map<String, SAlbum> {
        val map = mutableMapOf<String, SAlbum>()
        val database = AppDatabase.getLazyInstance().getReadableDb() ?: return map
        var cursor: Cursor? = null
        try {
            cursor = database.query("SAlbumTable", null, "delState = ?", arrayOf("0"), null, null, "sortId ASC")
            while (cursor?.moveToNext() == true) {
                val album = cursorToAlbum(cursor)
                map[album.uid] = album
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return map
    }

    fun insertIfAbsentInDb(database: SQLiteDatabase, model: SAlbum) {
        if (existsInDb(database, model.uid)) {
            return
        }
        insertInDb(database, model)
    }

    /**
     * Only delState 1 is removed; rows with any other nonzero value stay.
     */
    fun purgeDeleted() {
        AppDatabase.getLazyInstance().getWritableDb()?.delete("SAlbumTable", "delState = ?", arrayOf("1"))
    }

    /**
     * The uid identifies the row. If no row has this uid, nothing is written and no row is
     * inserted.
     */
    fun update(model: SAlbum) {
        AppDatabase.getLazyInstance().getWritableDb()?.update("SAlbumTable", toContentValues(model), "uid = ?", arrayOf(model.uid))
    }

    /**
     * Every item gets the same timestamp and is also changed in memory. If any update throws,
     * setTransactionSuccessful is skipped and all database writes roll back, but the list keeps
     * the new lastTime values.
     */
    fun updateLastTime(list: List<SAlbum>) {
        AppDatabase.getLazyInstance().getWritableDb()?.let { database ->
            database.beginTransaction()
            try {
                val now = System.currentTimeMillis()
                for (item in list) {
                    item.lastTime = now
                    database.update("SAlbumTable", toContentValues(item), "uid = ?", arrayOf(item.uid))
                }
                database.setTransactionSuccessful()
            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                database.endTransactionSafe()
            }
        }
    }
}

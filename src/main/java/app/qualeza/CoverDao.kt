/*
 * Stores and reads QualeZa records in the QualeZaTable SQLite table, one row per record, with each
 * field mapped to a column of the same name. Methods that take a SQLiteDatabase work on the handle
 * the caller passes in. The others fetch a handle from AppDatabase.instance and do nothing, or
 * return null or an empty list, when that handle is null. Query failures are printed and turned
 * into false, null or the rows read so far, rather than thrown.
 */
package app.qualeza

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.database.AppDatabase

object CoverDao {
    private val TABLE_COVER = "QualeZaTable"

    private fun toContentValues(model: QualeZa): ContentValues {
        val cv = ContentValues()
        cv.put("uid", model.uid)
        cv.put("type", model.type)
        cv.put("photoPath", model.photoPath)
        cv.put("land", model.land)
        cv.put("lastTime", model.lastTime)
        return cv
    }

    /**
     * Columns are looked up by name, so the full-column queries below can be read in any column
     * order; a null uid or photoPath becomes an empty string.
     */
    private fun fromCursor(cursor: Cursor): QualeZa {
        return QualeZa().apply {
            uid = cursor.getString(cursor.getColumnIndex("uid")) ?: ""
            type = cursor.getInt(cursor.getColumnIndex("type"))
            photoPath = cursor.getString(cursor.getColumnIndex("photoPath")) ?: ""
            land = cursor.getInt(cursor.getColumnIndex("land"))
            lastTime = cursor.getLong(cursor.getColumnIndex("lastTime"))
        }
    }

    fun insert(db: SQLiteDatabase, model: QualeZa) {
        db.insert(TABLE_COVER, null, toContentValues(model))
    }

    /**
     * The check and the insert are two separate statements. If the uid is already present, the
     * stored row is left unchanged rather than updated.
     */
    fun insertIfAbsent(db: SQLiteDatabase, model: QualeZa) {
        if (existsByUid(db, model.uid)) return
        insert(db, model)
    }

    /**
     * Same write as insert, but on the shared writable handle, with no duplicate check; nothing
     * happens when no writable database is available.
     */
    fun add(model: QualeZa) {
        AppDatabase.instance.getWritableDb()?.insert(TABLE_COVER, null, toContentValues(model))
    }

    /**
     * True only when at least one row matches. Any exception is printed and reported as false, so
     * insertIfAbsent would then go on to insert.
     */
    fun existsByUid(db: SQLiteDatabase, uid: String): Boolean {
        var cursor: Cursor? = null
        try {
            cursor = db.query(TABLE_COVER, null, "uid = ?", arrayOf(uid), null, null, null)
            return cursor != null && cursor.moveToFirst()
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Returns the first matching row. It returns null when the database is unavailable, when no
     * row matches, or when the query throws, and callers cannot tell these cases apart.
     */
    fun findByUid(uid: String): QualeZa? {
        val db = AppDatabase.instance.getReadableDb() ?: return null
        var cursort: Cursor? = null
        try {
            cursort = db.query(TABLE_COVER, null, "uid = ?", arrayOf(uid), null, null, null)
            if (cursort != null && cursort.moveToFirst()) {
                return fromCursor(cursort)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursort?.close()
        }
        return null
    }

    /**
     * Removes every row with this uid; it is a no-op when no writable database is available.
     */
    fun deleteByUid(uid: String) {
        AppDatabase.instance.getWritableDb()?.delete(TABLE_COVER, "uid = ?", arrayOf(uid))
    }

    /**
     * land is stored as 1 or 0, and rows come back oldest lastTime first. For example, if the rows
     * from QualeZa.createDefaults are stored, the portrait list starts default (1000), screen
     * (1001), pinwheel (1002), ginkgo (1003), followed by covers made by createCover, whose
     * lastTime is a current epoch time.
     */
    fun listByLand(isLand: Boolean): List<QualeZa> {
        val list = arrayListOf<QualeZa>()
        val db = AppDatabase.instance.getReadableDb() ?: return list
        var cursort: Cursor? = null
        try {
            cursort = db.query(TABLE_COVER, null, "land = ?", arrayOf((if (isLand) 1 else 0).toString()), null, null, "lastTime ASC")
            while (cursort != null && cursort.moveToNext()) {
                list.add(fromCursor(cursort))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursort?.close()
        }
        return list
    }

}

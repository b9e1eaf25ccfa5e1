/*
 * Persists lock entries as rows of LockAppTable with a pkg column and an integer type column,
 * using the database handles from AppDatabase.instance. Either handle may be null, in which case
 * writes are silently skipped and reads return false or an empty list. savePackageType builds a
 * model and saveModel upserts it, checking isPackageLocked first and then updating or inserting by
 * pkg. Query errors are caught and printed, and cursors are closed in finally.
 */
package app.lock.applist

import android.content.ContentValues
import android.database.Cursor
import app.database.AppDatabase

object LockAppDao {


    private fun toContentValues(model: LockAppModel): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("type", model.type)
        contentValues.put("pkg", model.packageName)

        return contentValues
    }

    private fun fromCursor(cursor: Cursor): LockAppModel {
        val model = LockAppModel()
        model.type = cursor.getInt(cursor.getColumnIndex("type"))
        // A null pkg value is read as an empty string.
        model.packageName = cursor.getString(cursor.getColumnIndex("pkg")) ?: ""

        return model
    }

    fun deleteByPackage(packageName: String) {
        val db = AppDatabase.instance.getWritableDb()
        db?.delete("LockAppTable", "pkg = ?", arrayOf(packageName))
    }

    /**
     * True when any row exists for the package, whatever its type, so a row saved with type -1
     * also counts as locked.
     */
    fun isPackageLocked(packageName: String): Boolean {
        val db = AppDatabase.instance.getReadableDb()

        db ?: return false

        var cursor: Cursor? = null
        return try {
            cursor = db.query("LockAppTable", null, "pkg = ?", arrayOf(packageName), null, null, null)
            cursor?.moveToFirst() ?: false

        } catch (e: Throwable) {
            e.printStackTrace()
            false

        } finally {
            cursor?.close()

        }
    }

    fun insertModel(model: LockAppModel) {
        val db = AppDatabase.instance.getWritableDb()

        db?.insert("LockAppTable", null, toContentValues(model))
    }

    fun saveModel(model: LockAppModel) {
        if (isPackageLocked(model.packageName)) {
            updateModel(model)

        } else {
            insertModel(model)
        }
    }

    fun savePackageType(packageName: String, type: Int) {
        val model = LockAppModel()
        model.type = type
        model.packageName = packageName

        saveModel(model)
    }

    /**
     * Returns one entry per row, not filtered by type; on a query error it returns whatever was
     * read before the failure.
     */
    fun getAllLockedPackages(): MutableList<String> {
        val models = ArrayList<String>()
        val db = AppDatabase.instance.getReadableDb()
        db ?: return models

        var cursor: Cursor? = null
        try {
            cursor = db.query("LockAppTable", null, null, null, null, null, null)
            while (cursor?.moveToNext() == true) {
                models.add(fromCursor(cursor).packageName)
            }

        } catch (e: Throwable) {
            e.printStackTrace()

        } finally {
            cursor?.close()
        }

        return models
    }

    fun updateModel(model: LockAppModel) {
        val db = AppDatabase.instance.getWritableDb()
        db ?: return
        db.update("LockAppTable", toContentValues(model), "pkg = ?", arrayOf(model.packageName))
    }
}

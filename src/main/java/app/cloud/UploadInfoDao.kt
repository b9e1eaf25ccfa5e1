/*
 * Reads, updates and deletes UploadInfo rows in CUploadInfoTable, matching each row by cloudId.
 * Each call does nothing when the database handle is null.
 */
package app.cloud

import android.content.ContentValues
import android.database.Cursor
import app.database.AppDatabase

object UploadInfoDao {

    private fun toContentValues(model: UploadInfo): ContentValues {
        val v = ContentValues()
        v.put("cloudId", model.cloudId)
        v.put("uploadId", model.uploadId)
        v.put("lastTime", model.lastTime)

        return v
    }

    private fun toUploadInfo(cursor: Cursor): UploadInfo {
        val v = UploadInfo()
        // Null columns read as empty strings, so a missing uploadId makes isExpired true.
        v.cloudId = cursor.getString(cursor.getColumnIndex("cloudId")) ?: ""
        v.uploadId = cursor.getString(cursor.getColumnIndex("uploadId")) ?: ""
        v.lastTime = cursor.getLong(cursor.getColumnIndex("lastTime"))

        return v
    }

    fun queryByCloudId(cloudId: String): UploadInfo? {
        val db = AppDatabase.instance.getReadableDb()
        var obj: UploadInfo? = null
        if (db != null) {
            val cursor = db.query("CUploadInfoTable", null, "cloudId = ?", arrayOf(cloudId), null, null, null)
            if (cursor != null) {
                // Only the first matching row is used; null means no row was found or there was no
                // database.
                if (cursor.moveToFirst()) obj = toUploadInfo(cursor)
                cursor.close()
            }
        }

        return obj
    }

    fun deleteByCloudId(cloudId: String) {
        val db = AppDatabase.instance.getWritableDb()
        if (db != null) {
            db.delete("CUploadInfoTable", "cloudId = ?", arrayOf(cloudId))
        }
    }

    fun update(model: UploadInfo) {
        val db = AppDatabase.instance.getWritableDb()
        if (db != null) {
            val v = toContentValues(model)
            // Changes only a row that already exists; nothing is inserted when no row has this
            // cloudId.
            db.update("CUploadInfoTable", v, "cloudId = ?", arrayOf(model.cloudId))
        }
    }
}

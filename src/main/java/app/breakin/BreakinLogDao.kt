/*
 * Stores break-in records in the BreakinLogTable of AppDatabase, keyed by uid, converting between
 * BreakinRecord and rows through toValues and fromCursor. Each method gets a database from
 * AppDatabase.instance and does nothing, or returns 0, false or an empty list, when that database
 * is null. Reads catch any throwable, print it and fall back to the same defaults, and always
 * close their cursor.
 */
package app.breakin

import android.content.ContentValues
import android.database.Cursor
import app.database.AppDatabase
import com.alvato.support.core.exts.endTransactionSafe

object BreakinLogDao {
    /**
     * Column names here must match those read in fromCursor and the uid used in every where
     * clause.
     */
    private fun BreakinRecord.toValues(): ContentValues {
        return ContentValues().apply {
            put("uid", uid)
            put("password", password)
            put("pkg", pkg)
            put("lastTime", lastTime)
            put("state", state)
        }
    }

    private fun fromCursor(cursor: Cursor): BreakinRecord {
        return BreakinRecord().apply {
            // Null text columns become empty strings so the record's non-null fields stay valid.
            uid = cursor.getString(cursor.getColumnIndex("uid")) ?: ""
            password = cursor.getString(cursor.getColumnIndex("password")) ?: ""
            pkg = cursor.getString(cursor.getColumnIndex("pkg")) ?: ""
            lastTime = cursor.getLong(cursor.getColumnIndex("lastTime"))
            state = cursor.getInt(cursor.getColumnIndex("state"))
        }
    }

    fun deleteByUid(uid: String) {
        AppDatabase.instance.getWritableDb()?.apply {
            delete("BreakinLogTable", "uid = ?", arrayOf(uid))
        }
    }

    fun existsByUid(uid: String): Boolean {
        return AppDatabase.instance.getReadableDb()?.run {
            var cursor: Cursor? = null
            try {
                cursor = query(
                    "BreakinLogTable",
                    null,
                    "uid = ?",
                    arrayOf(uid),
                    null,
                    null,
                    null
                )
                // True only when the query returns at least one row with that uid.
                cursor != null && cursor.moveToFirst()
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            } finally {
                cursor?.close()
            }
        } ?: false
    }

    fun insert(record: BreakinRecord) {
        AppDatabase.instance.getWritableDb()?.apply {
            insert("BreakinLogTable", null, record.toValues())
        }
    }

    fun save(record: BreakinRecord) {
        // Two separate database calls, not one transaction: existence is checked first, then the
        // row is updated or inserted.
        if (existsByUid(record.uid)) {
            update(record)
        } else {
            insert(record)
        }
    }

    fun countAll(): Int {
        return AppDatabase.instance.getReadableDb()?.run {
            var cursor: Cursor? = null
            try {
                cursor = query(
                    "BreakinLogTable",
                    arrayOf("COUNT(*)"),
                    null,
                    null,
                    null,
                    null,
                    "lastTime DESC"
                )
                if (cursor != null && cursor.moveToFirst()) {
                    // COUNT(*) yields a single row, read from column 0.
                    cursor.getInt(0)
                } else {
                    0
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                0
            } finally {
                cursor?.close()
            }
        } ?: 0
    }

    fun getAll(): List<BreakinRecord> {
        val list = mutableListOf<BreakinRecord>()
        AppDatabase.instance.getReadableDb()?.apply {
            var cursor: Cursor? = null
            try {
                // Rows come newest first by lastTime.
                cursor = query(
                    "BreakinLogTable",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "lastTime DESC"
                )

                while (cursor!= null && cursor.moveToNext()) {
                    list.add(fromCursor(cursor))
                }
            } catch (e: Throwable) {
                // On a throwable, the rows read before it are still returned.
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
        }

        return list
    }

    fun countUnlocked(): Int {
        return AppDatabase.instance.getReadableDb()?.run {
            var cursor: Cursor? = null
            try {
                // Counts only rows whose state is 0.
                cursor = query(
                    "BreakinLogTable",
                    arrayOf("COUNT(*)"),
                    "state = ?",
                    arrayOf("0"),
                    null,
                    null,
                    "lastTime DESC"
                )

                if (cursor != null && cursor.moveToFirst()) {
                    cursor.getInt(0)
                } else {
                    0
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                0
            } finally {
                cursor?.close()
            }
        } ?: 0

    }

    fun update(record: BreakinRecord) {
        AppDatabase.instance.getWritableDb()?.apply {
            // Rewrites every column, uid included, of the row matching the record's uid; if no row
            // matches, nothing changes and nothing is inserted.
            update(
                "BreakinLogTable",
                record.toValues(),
                "uid = ?",
                arrayOf(record.uid)
            )
        }
    }

    fun setStateForAll(state: Int) {
        // Records are read first through the readable database, then each gets the new state
        // inside one transaction.
        val list = getAll()
        AppDatabase.instance.getWritableDb()?.apply {
            beginTransaction()
            try {
                for (item in list) {
                    // The list is fresh from getAll, so setting state on its items changes no
                    // shared object.
                    item.state = state
                    update(
                        "BreakinLogTable",
                        item.toValues(),
                        "uid = ?",
                        arrayOf(item.uid)
                    )
                }
                setTransactionSuccessful()
            } catch (e: Throwable) {
                // A throwable skips setTransactionSuccessful, so endTransactionSafe ends a
                // transaction not marked successful.
                e.printStackTrace()
            } finally {
                endTransactionSafe()
            }
        }
    }
}

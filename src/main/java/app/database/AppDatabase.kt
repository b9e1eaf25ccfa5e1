/*
 * Lazily created singleton that opens the app's SQLite database through AppDatabaseHelper. If
 * opening fails, it prints the error and returns null instead of throwing.
 */
package app.database

import android.database.sqlite.SQLiteDatabase
import com.alvato.applock.app.GlobalApp

class AppDatabase private constructor() {
    fun getReadableDb(): SQLiteDatabase? {
        var db: SQLiteDatabase? = null
        try {
            db = helper.readableDatabase
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return db
    }

    fun getWritableDb(): SQLiteDatabase? {
        var db: SQLiteDatabase? = null
        try {
            db = helper.writableDatabase
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return db
    }

    companion object {
        val instance by lazy { AppDatabase() }

        fun getLazyInstance(): AppDatabase = instance
    }

    /**
     * Built on the first database request, so GlobalApp.instance must already exist by then.
     */
    private val helper by lazy { AppDatabaseHelper(GlobalApp.instance) }
}

/*
 * Creates, upgrades and seeds the app's SQLite schema for AppLock.db at version 2. A fresh install
 * runs onCreate, which builds every table in one transaction and then inserts the default albums
 * and covers. An existing install runs onUpgrade, which first recreates any missing table, then
 * applies one asset SQL script per version step, and then seeds again. Each step catches and
 * prints its own errors, so later steps still run after an earlier one fails.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.qualeza.CoverDao
import app.qualeza.QualeZa
import app.log.Logger
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.closeSafely
import com.alvato.support.core.exts.endTransactionSafe
import java.io.BufferedReader
import java.io.InputStreamReader

open class AppDatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, "AppLock.db", null, 2) {
    /**
     * Seeding runs in its own transaction, and the insertIfAbsent calls let it repeat after every
     * upgrade without duplicating the three albums or the default covers. Any exception rolls back
     * the whole batch, because setTransactionSuccessful is then skipped.
     */
    private fun seedDefaultData(database: SQLiteDatabase) {
        database.beginTransaction()
        try {
            val mediaAlbum = SAlbum.createMediaAlbum()
            AlbumDao.insertIfAbsentInDb(database, mediaAlbum)

            val audioAlbum = SAlbum.createAudioAlbum()
            AlbumDao.insertIfAbsentInDb(database, audioAlbum)

            val fileAlbum = SAlbum.createFileAlbum()
            AlbumDao.insertIfAbsentInDb(database, fileAlbum)

            QualeZa.createDefaults().forEach {
                CoverDao.insertIfAbsent(database, it)
            }

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns each line of the asset database/<version>.sql as a separate statement, in file
     * order. A missing or unreadable asset is printed and yields an empty list, so that version
     * step executes nothing.
     */
    private fun readSqlScript(version: Int): ArrayList<String> {
        val sqlList = arrayListOf<String>()
        val scriptPath = "database/${version}.sql"

        var reader: BufferedReader? = null
        try {
            val inputStream = context.resources.assets.open(scriptPath)
            reader = BufferedReader(InputStreamReader(inputStream))

            reader.readLines().forEach {
                sqlList.add(it)
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        } finally {
            reader?.closeSafely()
        }

        return sqlList
    }

    /**
     * Every statement uses CREATE TABLE IF NOT EXISTS, so this can run on an existing database
     * from ensureTables without touching tables or rows already present. Being open, it can be
     * overridden to add tables.
     */
    protected open fun createTables(database: SQLiteDatabase) {
        Logger.log("AppDBHelper", "onNewCreate")
        var sqlStr = ""
        sqlStr = "CREATE TABLE IF NOT EXISTS LockAppTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,type INTEGER,pkg TEXT,lastTime INTEGER);"
        database.execSQL(sqlStr)


        sqlStr = "CREATE TABLE IF NOT EXISTS SAlbumTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,role INTEGER,uid TEXT,cloudId TEXT,name TEXT,type INTEGER,style INTEGER,mode INTEGER,hotMediaId TEXT,password TEXT,lastTime INTEGER,sortId TEXT,delState INTEGER,synState INTEGER,fitState INTEGER);"
        database.execSQL(sqlStr)


        sqlStr = "CREATE TABLE IF NOT EXISTS SMediaTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,role INTEGER,uid TEXT,cloudId TEXT,albumId TEXT,mimeType TEXT,name TEXT,orientation INTEGER,width INTEGER,height INTEGER,duration INTEGER,dateToken INTEGER,attrArtist TEXT,attrAlbum TEXT,srcPath TEXT,srcMd5 TEXT,srcSize INTEGER,fileSize INTEGER,lastTime INTEGER,sortId TEXT,delState INTEGER,synState INTEGER,bkpState INTEGER,fitState INTEGER);"
        database.execSQL(sqlStr)


        sqlStr = "CREATE TABLE IF NOT EXISTS CUploadInfoTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,cloudId TEXT,uploadId TEXT,lastTime INTEGER );"
        database.execSQL(sqlStr)

        sqlStr = "CREATE TABLE IF NOT EXISTS BreakinLogTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,uid TEXT,password TEXT,pkg TEXT,state INTEGER, lastTime INTEGER );"
        database.execSQL(sqlStr)

        sqlStr = "CREATE TABLE IF NOT EXISTS QualeZaTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,uid TEXT,type INTEGER,photoPath TEXT,land TEXT,lastTime INTEGER );"
        database.execSQL(sqlStr)


        sqlStr = "CREATE TABLE IF NOT EXISTS LockSceneTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,sceneId TEXT,name TEXT,type INTEGER,pkgs TEXT,lastTime INTEGER );"
        database.execSQL(sqlStr)
    }

    override fun onCreate(database: SQLiteDatabase) {
        Logger.log("AppDBHelper", "onCreate")

        database.beginTransaction()
        try {
            createTables(database)
            database.setTransactionSuccessful()
        } catch (th: Throwable) {
            th.printStackTrace()
        } finally {
            database.endTransactionSafe()
        }

        seedDefaultData(database)
    }

    /**
     * Runs the same table creation outside any transaction; a thrown error is only printed, and
     * onUpgrade goes on to the scripts.
     */
    protected open fun ensureTables(database: SQLiteDatabase) {
        try {
            createTables(database)
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger.log("AppDBHelper", "onUpgrade oldVersion:$oldVersion newVersion:$newVersion")
        ensureTables(database)

        database.beginTransaction()
        try {
            // Applies every version step after the installed one: upgrading from 1 to 2 reads only
            // database/2.sql. All scripts share one transaction, so a failing statement rolls back
            // every step, and seeding still runs afterwards.
            for (i in (oldVersion + 1)..newVersion) {
                val sqls = readSqlScript(i)
                sqls.forEach {
                    database.execSQL(it)
                }
            }

            database.setTransactionSuccessful()
        } catch (th: Throwable) {
            th.printStackTrace()
        } finally {
            database.endTransactionSafe()
        }

        seedDefaultData(database)
    }
}

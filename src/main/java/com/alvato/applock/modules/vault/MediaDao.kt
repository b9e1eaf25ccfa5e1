/*
 * MediaDao stores media records for the vault in the SQLite table SMediaTable, reached through
 * AppDatabase. It turns an SMedia into ContentValues for inserts and updates, and turns each
 * cursor row back into an SMedia through fromCursor. Each reader gets the readable database, runs
 * one query, maps or aggregates the rows, and closes the cursor in a finally block. When no
 * database is available it returns an empty list, zero, null or a default stats object. Deletion
 * is two-step: delState marks a row, and purgeDeletedMedia later removes marked rows. The object
 * holds no state of its own, so calls need no set order beyond that soft-delete flow.
 */
package com.alvato.applock.modules.vault

import android.content.ContentValues
import android.database.Cursor
import app.database.AppDatabase
import app.media.info.MediaStoreHelper
import com.alvato.support.core.exts.endTransactionSafe

object MediaDao {

    /**
     * Writes every persisted column, uid included, so updateMedia overwrites all of these columns
     * of the matching row with the model's current values.
     */
    private fun toContentValues(model: SMedia): ContentValues = ContentValues().apply {
        put("albumId", model.albumId)
        put("uid", model.uid)
        put("cloudId", model.cloudId)
        put("mimeType", model.mimeType)
        put("name", model.name)
        put("orientation", model.orientation)
        put("width", model.width)
        put("height", model.height)
        put("duration", model.duration)
        put("dateToken", model.dateToken)
        put("attrArtist", model.attrArtist)
        put("attrAlbum", model.attrAlbum)
        put("srcPath", model.srcPath)
        put("srcMd5", model.srcMd5)
        put("srcSize", model.srcSize)
        put("fileSize", model.fileSize)
        put("lastTime", model.lastTime)
        put("sortId", model.sortId)
        put("delState", model.delState)
        put("synState", model.synState)
        put("bkpState", model.bkpState)
        put("fitState", model.fitState)
    }

    /**
     * Looks up each column by name, so the column order of the query does not matter. A SQL NULL
     * text column becomes an empty string through the elvis fallbacks, and a NULL number is read
     * as 0 by the Android cursor.
     */
    private fun fromCursor(cursor: Cursor): SMedia = SMedia().apply {
        albumId = cursor.getString(cursor.getColumnIndex("albumId")) ?: ""
        uid = cursor.getString(cursor.getColumnIndex("uid")) ?: ""
        cloudId = cursor.getString(cursor.getColumnIndex("cloudId")) ?: ""
        mimeType = cursor.getString(cursor.getColumnIndex("mimeType")) ?: ""
        name = cursor.getString(cursor.getColumnIndex("name")) ?: ""
        orientation = cursor.getInt(cursor.getColumnIndex("orientation"))
        width = cursor.getInt(cursor.getColumnIndex("width"))
        height = cursor.getInt(cursor.getColumnIndex("height"))
        duration = cursor.getLong(cursor.getColumnIndex("duration"))
        dateToken = cursor.getLong(cursor.getColumnIndex("dateToken"))
        attrArtist = cursor.getString(cursor.getColumnIndex("attrArtist")) ?: ""
        attrAlbum = cursor.getString(cursor.getColumnIndex("attrAlbum")) ?: ""
        srcPath = cursor.getString(cursor.getColumnIndex("srcPath")) ?: ""
        srcMd5 = cursor.getString(cursor.getColumnIndex("srcMd5")) ?: ""
        srcSize = cursor.getLong(cursor.getColumnIndex("srcSize"))
        fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"))
        lastTime = cursor.getLong(cursor.getColumnIndex("lastTime"))
        sortId = cursor.getString(cursor.getColumnIndex("sortId")) ?: ""
        delState = cursor.getInt(cursor.getColumnIndex("delState"))
        synState = cursor.getInt(cursor.getColumnIndex("synState"))
        bkpState = cursor.getInt(cursor.getColumnIndex("bkpState"))
        fitState = cursor.getInt(cursor.getColumnIndex("fitState"))
    }

    /**
     * Returns every row not marked deleted (delState 0), smallest srcSize first.
     */
    fun getUndeletedMedia(): List<SMedia> {
        val items = mutableListOf<SMedia>()
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return items
        var cursor: Cursor? = null
        try {
            // The delState value is bound as the string "0"; SQLite still compares it against an
            // integer column through column affinity.
            cursor = db.query("SMediaTable", null, "delState = ?", arrayOf("0"), null, null, "srcSize ASC")
            while (cursor?.moveToNext() == true) {
                items.add(fromCursor(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }

    /**
     * Any row with a non-empty cloudId is included, whatever its delState, so rows marked deleted
     * come back too. A NULL cloudId also fails the != '' test and is left out.
     */
    fun getCloudMedia(): List<SMedia> {
        val items = mutableListOf<SMedia>()
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return items
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "cloudId != ''", null, null, null, null)
            while (cursor?.moveToNext() == true) {
                items.add(fromCursor(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }

    /**
     * Picks rows that have a cloudId but a bkpState of 0, ordered so the smallest source files
     * come first.
     */
    fun getCloudMediaNotBackedUp(): List<SMedia> {
        val items = mutableListOf<SMedia>()
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return items
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "cloudId != '' AND bkpState = ?", arrayOf("0"), null, null, "srcSize ASC")
            while (cursor?.moveToNext() == true) {
                items.add(fromCursor(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }

    /**
     * Selects rows whose synState is 0, with no delState filter and in the table's natural order.
     */
    fun getUnsyncedMedia(): List<SMedia> {
        val items = mutableListOf<SMedia>()
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return items
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "synState = ?", arrayOf("0"), null, null, null)
            while (cursor?.moveToNext() == true) {
                items.add(fromCursor(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }

    /**
     * Hard-deletes every row with delState 1. Rows with any other delState value stay in the
     * table.
     */
    fun purgeDeletedMedia() {
        val db = AppDatabase.getLazyInstance().getWritableDb() ?: return
        db.delete("SMediaTable", "delState = ?", arrayOf("1"))
    }

    /**
     * Matches the row by uid and overwrites it in full. Unlike the batch update, lastTime is
     * written exactly as the caller left it.
     */
    fun updateMedia(model: SMedia) {
        val db = AppDatabase.getLazyInstance().getWritableDb() ?: return
        db.update("SMediaTable", toContentValues(model), "uid = ?", arrayOf(model.uid))
    }

    /**
     * Runs all updates inside one transaction, so either the whole batch is marked successful or
     * none of it is.
     */
    fun updateMediaBatch(list: List<SMedia>) {
        val db = AppDatabase.getLazyInstance().getWritableDb() ?: return
        db.beginTransaction()
        try {
            // A single timestamp is taken before the loop, so every model in one batch gets the
            // same lastTime. The passed-in objects themselves are changed.
            val now = System.currentTimeMillis()
            list.forEach { model ->
                model.lastTime = now
                db.update("SMediaTable", toContentValues(model), "uid = ?", arrayOf(model.uid))
            }
            // This is reached only if no update threw; an exception skips it, and the transaction
            // is left unmarked when it ends.
            db.setTransactionSuccessful()
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            db.endTransactionSafe()
        }
    }

    /**
     * Wipes cloud linkage on every row, so each item will look unsynced and not backed up again.
     */
    fun resetCloudState() {
        // Purging runs first, so rows with delState 1 are removed rather than reset. For example,
        // a row with delState 1 and a cloudId disappears, while a row with delState 0 and a
        // cloudId keeps its data but loses the cloudId.
        purgeDeletedMedia()
        val db = AppDatabase.getLazyInstance().getWritableDb() ?: return
        // fileSize is zeroed along with the cloud fields, so these rows then fall out of the stats
        // queries, which require fileSize > 0.
        db.update("SMediaTable", ContentValues().apply {
            put("cloudId", "")
            put("synState", "0")
            put("bkpState", "0")
            put("fileSize", 0L)
        }, "cloudId != ''", null)
    }

    /**
     * Removes the row at once, bypassing the delState marking.
     */
    fun deleteByUid(uid: String) {
        val db = AppDatabase.getLazyInstance().getWritableDb() ?: return
        db.delete("SMediaTable", "uid = ?", arrayOf(uid))
    }

    /**
     * Matches on uid alone, so a row marked deleted still counts as existing. Compare isUidUnused,
     * which ignores such rows.
     */
    fun existsByUid(uid: String): Boolean {
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return false
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "uid = ?", arrayOf(uid), null, null, null)
            // Returning inside the try still runs the finally block, so the cursor is closed
            // before the result leaves.
            return cursor?.moveToFirst() == true
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Sums srcSize over the album's undeleted rows. An album with no such rows gives SUM as NULL,
     * which getLong reads as 0.
     */
    fun sumSizeByAlbum(albumId: String): Long {
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return 0L
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", arrayOf("SUM(srcSize)"), "albumId = ? AND delState = ?", arrayOf(albumId, "0"), null, null, null)
            if (cursor?.moveToFirst() == true) {
                return cursor.getLong(0)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return 0L
    }

    /**
     * Counts only undeleted rows. A failed query or a missing database both give 0, so the caller
     * cannot tell those apart from an empty album.
     */
    fun countByAlbum(albumId: String): Int {
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return 0
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", arrayOf("COUNT(*)"), "albumId = ? AND delState = ?", arrayOf(albumId, "0"), null, null, null)
            if (cursor?.moveToFirst() == true) {
                return cursor.getInt(0)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return 0
    }

    /**
     * Lists an album's undeleted rows ordered by sortId. The default limit of -1 means no limit.
     */
    fun getMediaByAlbum(albumId: String, limit: Int = -1): List<SMedia> {
        val items = mutableListOf<SMedia>()
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return items
        // The limit is appended to the ORDER BY text because this query overload has no separate
        // limit argument. For example, limit 5 gives "sortId ASC limit 5", and limit 0 gives an
        // empty result.
        val sort = if (limit != -1) "sortId ASC limit $limit" else "sortId ASC"
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "albumId = ? AND delState = ?", arrayOf(albumId, "0"), null, null, sort)
            while (cursor?.moveToNext() == true) {
                items.add(fromCursor(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }

    /**
     * Takes the single row with the highest dateToken, or null when the album has no undeleted
     * rows.
     */
    fun getLatestInAlbum(albumId: String): SMedia? {
        return getRecentMediaInAlbum(albumId, 1).firstOrNull()
    }

    /**
     * Works the same way as getMediaByAlbum but orders by dateToken, newest first, and passes the
     * limit through the ORDER BY text in the same way.
     */
    fun getRecentMediaInAlbum(albumId: String, limit: Int = -1): List<SMedia> {
        val items = mutableListOf<SMedia>()
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return items
        val sort = if (limit != -1) "dateToken DESC limit $limit" else "dateToken DESC"
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "albumId = ? AND delState = ?", arrayOf(albumId, "0"), null, null, sort)
            while (cursor?.moveToNext() == true) {
                items.add(fromCursor(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }

    fun findByCloudIdOrUid(cloudId: String, uid: String): SMedia? {
        // cloudId is tried before uid. An empty cloudId is not looked up, so such items are
        // found by uid alone.
        return (if (cloudId.isNotEmpty()) findByCloudId(cloudId) else null) ?: findByUid(uid)
    }

    /**
     * Each stats method tags its result with its own type code through setMediaType2. Count and
     * size are filled only when the query returns a row; otherwise they keep the defaults of
     * VaultItemInfo.
     */
    fun getAudioStats(): VaultItemInfo {
        val stats = VaultItemInfo().apply { setMediaType2(2) }
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return stats
        var cursor: Cursor? = null
        try {
            // Only undeleted rows with a cloudId and a positive fileSize are counted. Audio
            // matches either the ogg type or any mimeType containing "audio"; SQLite LIKE ignores
            // ASCII case.
            cursor = db.query(
                "SMediaTable",
                arrayOf("COUNT(*),SUM(fileSize)"),
                "delState = 0 AND cloudId != '' AND fileSize > 0 AND (mimeType = 'application/ogg' OR mimeType like '%audio%')",
                null, null, null, null
            )
            // An aggregate query with no WHERE matches still returns one row: the count is 0 and
            // SUM is NULL, which is read as 0.
            if (cursor?.moveToFirst() == true) {
                stats.setCount(cursor.getInt(0))
                stats.setSize(cursor.getLong(1))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return stats
    }

    /**
     * The filters are the same as in the other stats methods, but the mimeType is matched against
     * a list taken from MediaStoreHelper.
     */
    fun getSupportedTypeStats(): VaultItemInfo {
        val stats = VaultItemInfo().apply { setMediaType2(3) }
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return stats
        val mimeTypes = MediaStoreHelper.instance.getSupportedMimeTypeArray()
        var cursor: Cursor? = null
        try {
            // The selection has exactly ten placeholders, so the array must hold ten entries for
            // the arguments to bind one to one.
            cursor = db.query(
                "SMediaTable",
                arrayOf("COUNT(*),SUM(fileSize)"),
                "delState = 0 AND cloudId != '' AND fileSize > 0 AND mimeType in(?,?,?,?,?,?,?,?,?,?)",
                mimeTypes, null, null, null
            )
            if (cursor?.moveToFirst() == true) {
                stats.setCount(cursor.getInt(0))
                stats.setSize(cursor.getLong(1))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return stats
    }

    /**
     * The image total is every counted row whose mimeType contains "image", with the same cloudId,
     * fileSize and delState rules as the audio stats.
     */
    fun getImageStats(): VaultItemInfo {
        val stats = VaultItemInfo().apply { setMediaType2(0) }
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return stats
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                "SMediaTable",
                arrayOf("COUNT(*),SUM(fileSize)"),
                "delState = 0 AND cloudId != '' AND fileSize > 0 AND mimeType like '%image%'",
                null, null, null, null
            )
            if (cursor?.moveToFirst() == true) {
                stats.setCount(cursor.getInt(0))
                stats.setSize(cursor.getLong(1))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return stats
    }

    /**
     * The video total uses the same rules, matching on "video" in the mimeType.
     */
    fun getVideoStats(): VaultItemInfo {
        val stats = VaultItemInfo().apply { setMediaType2(1) }
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return stats
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                "SMediaTable",
                arrayOf("COUNT(*),SUM(fileSize)"),
                "delState = 0 AND cloudId != '' AND fileSize > 0 AND mimeType like '%video%'",
                null, null, null, null
            )
            if (cursor?.moveToFirst() == true) {
                stats.setCount(cursor.getInt(0))
                stats.setSize(cursor.getLong(1))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return stats
    }

    /**
     * Looks up uid first and falls back to an md5 match only when the md5 is non-empty. An empty
     * srcMd5 therefore never matches other rows that also lack a hash.
     */
    fun findDuplicate(srcMd5: String, uid: String): SMedia? {
        return findByUid(uid) ?: if (srcMd5.isNotEmpty()) findByMd5(srcMd5) else null
    }

    /**
     * Counts every row with delState 0, across all albums.
     */
    fun countUndeleted(): Int {
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return 0
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", arrayOf("COUNT(*)"), "delState = ?", arrayOf("0"), null, null, null)
            if (cursor?.moveToFirst() == true) {
                return cursor.getInt(0)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return 0
    }

    /**
     * Uses the same uid-then-md5 order as findDuplicate, so a row marked deleted can still count
     * as a duplicate.
     */
    fun existsDuplicate(srcMd5: String, uid: String): Boolean {
        return findDuplicate(srcMd5, uid) != null
    }

    /**
     * The return value of insert is ignored, so a failed insert makes no change and reports
     * nothing.
     */
    fun insertMedia(model: SMedia) {
        val db = AppDatabase.getLazyInstance().getWritableDb() ?: return
        db.insert("SMediaTable", null, toContentValues(model))
    }

    /**
     * Checks first and then inserts as two separate steps with no transaction around them. A uid
     * that belongs to a row marked deleted blocks the insert, because existsByUid does not filter
     * on delState.
     */
    fun insertIfAbsent(model: SMedia) {
        if (existsByUid(model.uid)) return
        insertMedia(model)
    }

    /**
     * True when no undeleted row has this uid, so a uid held only by a deleted row counts as
     * unused. With no database it answers true.
     */
    fun isUidUnused(uid: String): Boolean {
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return true
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "uid = ? AND delState = ?", arrayOf(uid, "0"), null, null, null)
            // No catch block is here, so a query exception reaches the caller, although the cursor
            // is still closed.
            return cursor?.moveToFirst() != true
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns the first row with this uid whatever its delState, or null.
     */
    fun findByUid(uid: String): SMedia? {
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return null
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "uid = ?", arrayOf(uid), null, null, null)
            if (cursor?.moveToFirst() == true) {
                return fromCursor(cursor)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * All three values must match exactly, and rows marked deleted are not excluded. The selection
     * names srcMD5 while the mapping uses srcMd5; SQLite column names are case-insensitive, so
     * both refer to the same column.
     */
    fun findByPathMd5Album(srcPath: String, srcMD5: String, albumId: String): SMedia? {
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return null
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                "SMediaTable", null,
                "srcPath = ? AND srcMD5 = ? AND albumId = ?",
                arrayOf(srcPath, srcMD5, albumId), null, null, null
            )
            if (cursor?.moveToFirst() == true) {
                return fromCursor(cursor)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Returns the first row with an exact cloudId match. An empty argument would match any row
     * whose cloudId is empty, which findByCloudIdOrUid avoids by not calling it then.
     */
    fun findByCloudId(cloudId: String): SMedia? {
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return null
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "cloudId = ?", arrayOf(cloudId), null, null, null)
            if (cursor?.moveToFirst() == true) {
                return fromCursor(cursor)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Returns the first row sharing this hash, with no filter on album or delState.
     */
    fun findByMd5(srcMd5: String): SMedia? {
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return null
        var cursor: Cursor? = null
        try {
            cursor = db.query("SMediaTable", null, "srcMd5 = ?", arrayOf(srcMd5), null, null, null)
            if (cursor?.moveToFirst() == true) {
                return fromCursor(cursor)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Grouping by albumId gives one row per album that has undeleted rows. With no aggregate in
     * the query, SQLite takes the other columns from one row in each group.
     */
    fun getUndeletedMediaByAlbumGroup(): List<SMedia> {
        val items = mutableListOf<SMedia>()
        val db = AppDatabase.getLazyInstance().getReadableDb() ?: return items
        var cursor: Cursor? = null
        try {
            // Here srcSize ASC orders the grouped results by the srcSize value that SQLite returns
            // for each group.
            cursor = db.query("SMediaTable", null, "delState = ?", arrayOf("0"), "albumId", null, "srcSize ASC")
            while (cursor?.moveToNext() == true) {
                items.add(fromCursor(cursor))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return items
    }
}

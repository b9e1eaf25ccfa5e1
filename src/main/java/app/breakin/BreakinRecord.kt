/*
 * Holds one break-in entry whose photo file lives at a path built from its uid, with equality and
 * hash based on uid alone.
 */
package app.breakin

import android.content.Context
import android.net.Uri
import app.util.FileNameUtils
import com.blankj.utilcode.util.TimeUtils
import java.io.File
import java.text.DateFormat

class BreakinRecord {
    var uid: String = ""
    var password: String = ""
    var pkg: String = ""
    var lastTime: Long = 0L
    var state: Int = 0

    val lastTimeText: String get() {
        // Medium date and short time, formatted in the default locale.
        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        return TimeUtils.millis2String(lastTime, dateFormat)
    }

    fun getPhotoPath(ctx: Context): String {
        return BreakinStorage.getRecordPath(ctx, uid)
    }

    fun getPhotoUri(ctx: Context): Uri {
        return Uri.fromFile(File(getPhotoPath(ctx)))
    }

    override fun equals(other: Any?): Boolean {
        // Two records with equal uid compare equal even if their other fields differ.
        if (other == null || other !is BreakinRecord) return false

        return other.uid == uid
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }

    companion object {
        fun newRecord(pkg: String): BreakinRecord {
            val currentTime = System.currentTimeMillis()

            val breakinRecord = BreakinRecord()
            // uid and lastTime come from one clock reading; state keeps its default 0.
            breakinRecord.uid = FileNameUtils.getNameByTime(currentTime)
            breakinRecord.password = ""
            breakinRecord.pkg = pkg
            breakinRecord.lastTime = currentTime

            return breakinRecord
        }

        /**
         * Returns the same shared instance each time, and its fields are mutable, so a change
         * shows to every caller.
         */
        val empty: BreakinRecord
            get() {
                return EMPTY
            }

        private val EMPTY: BreakinRecord = BreakinRecord()
    }
}

/*
 * Formats counts of seconds as clock durations and converts between epoch milliseconds and date
 * strings. Each format call builds a new SimpleDateFormat. parseMillis reads strings as UTC, and
 * localToUtcMillis relies on that to shift a local wall-clock time.
 */
package app.util

import android.annotation.SuppressLint
import com.blankj.utilcode.util.TimeUtils
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 *  时间格式器
 */
object TimeFormatter {
    val instance: TimeFormatter get() = this

    @SuppressLint("SimpleDateFormat")
    private fun createFormatter(format: String, locale: Locale): SimpleDateFormat {
        return SimpleDateFormat(format, locale)
    }

    /**
     * 格式化时长（单位：秒）
     */
    fun formatDuration(second: Long): String {
        // For example, 3725 s gives minute 62 and second 5. Since minute ≥ 60, it splits into hour
        // 1 and minute 2, giving 1:02:05, while 125 s gives 2:05.
        val minute = (second/60).toInt()
        val calculateSecond = (second%60).toInt()
        if (minute >= 60) {
            val hour = minute/60
            val calculateMinute = minute - (hour * 60)
            return String.format("%d:%02d:%02d", hour, calculateMinute, calculateSecond)
        }else {
            return String.format("%d:%02d", minute, calculateSecond)
        }
    }

    fun formatMillis(millis: Long = System.currentTimeMillis(), format: String = "yyyyMMdd"): String {
        return formatMillisWithLocale(millis, format, Locale.ENGLISH)
    }

    fun formatMillisWithLocale(millis: Long, format: String, locale: Locale): String {
        return TimeUtils.millis2String(millis, createFormatter(format, locale))
    }

    @SuppressLint("SimpleDateFormat")
    fun parseMillis(dateTimeString: String, format: String): Long {
        // Uses the default locale, whereas formatMillis passes English.
        val formatter = SimpleDateFormat(format)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val pos = ParsePosition(0)
        return try {
            // This parse overload returns null instead of throwing on text it cannot parse, and
            // null maps to −1.
            formatter.parse(dateTimeString, pos)?.time ?: -1
        } catch (e: IllegalArgumentException) {
            -1
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun localToUtcMillis(millis: Long): Long {
        val date = Date(millis)
        val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")

        // 按本地时区格式化，再按UTC时区解析
        format.timeZone = TimeZone.getDefault()
        // For example, 00:00 UTC viewed in UTC+8 is printed as 08:00, then parsed back as 08:00
        // UTC, so the result is millis plus eight hours. Seconds are kept but milliseconds are
        // dropped.
        val utcTimeString = format.format(date)
        return parseMillis(utcTimeString, "yyyy:MM:dd HH:mm:ss")
    }
}

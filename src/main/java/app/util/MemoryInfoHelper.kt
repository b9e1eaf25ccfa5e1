package app.util

import android.app.ActivityManager
import android.content.Context
import java.io.File

object MemoryInfoHelper {

    /** The system's memory figures; null when they cannot be read. */
    fun getMemoryInfo(ctx: Context): ActivityManager.MemoryInfo? {
        return try {
            val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /** Total RAM in bytes from /proc/meminfo ("MemTotal: N kB"); 0 when it cannot be read. */
    fun getTotalMem(): Long {
        return try {
            val line = File("/proc/meminfo").useLines { lines -> lines.first { it.startsWith("MemTotal:") } }
            line.filter { it.isDigit() }.toLong() * 1024
        } catch (e: Throwable) {
            e.printStackTrace()
            0L
        }
    }
}

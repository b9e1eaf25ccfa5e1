/*
 * Estimates memory use as a percentage, a gradient color and a randomised byte target, and decides
 * from the last boost time read from AppPreferences whether a boost is due. boostMemory runs
 * killBackgroundApps on the IO dispatcher, then calls back on the main thread.
 */
package app.boost

import android.app.ActivityManager
import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.broadcast.AppPreferences
import app.log.AppLogger
import app.util.ColorHelper
import app.util.IntentUtils
import app.util.MemoryInfoHelper
import app.util.RandomUtils
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getTotalMem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

object BoostUtils {

    fun getUsedMemoryPercent(ctx: Context): Int {
        // Missing memory info or a non-positive total gives 0 rather than a division by zero.
        val memInfo = MemoryInfoHelper.getMemoryInfo(ctx) ?: return 0

        val totalMem = memInfo.getTotalMem()
        if (totalMem <= 0) return 0

        val usedMem = abs(totalMem - memInfo.availMem)
        // Example: total 4,000,000,000 and available 1,000,000,000 bytes give 75; the fraction is
        // truncated, not rounded.
        val usedPercent = (usedMem.toFloat() / totalMem.toFloat() * 100).toInt()

        AppLogger.log("BoostUtils", "UsedMemPercent: $usedPercent")

        return usedPercent
    }

    // 把byte值转成M
    fun bytesToMb(bytesValue: Long): Long {
        return bytesValue / 1024L / 1024L
    }

    @ColorInt
    fun getBoostColor(ctx: Context, @IntRange(from = 0, to = 100) memPercent: Int): Int {
        val startColor = ctx.getColorCompat(R.color.boost_start)
        val endColor = ctx.getColorCompat(R.color.boost_end)

        // memPercent 50 passes fraction 0.5 to ColorHelper.interpolate between the two resource
        // colors.
        return ColorHelper.interpolate(startColor, endColor, memPercent * 0.01f)
    }

    fun getBoostTargetBytes(ctx: Context): Long {
        // Fixed fallback of 52428800 bytes, which bytesToMb reports as 50.
        val memInfo = MemoryInfoHelper.getMemoryInfo(ctx) ?: return 52428800L

        val totalMem = memInfo.getTotalMem()
        if (totalMem <= 0) return 52428800L

        val usedMem = abs(totalMem - memInfo.availMem)

        // Used bytes are scaled by the value from RandomUtils.nextInt(1, 3) times 0.1, so a draw
        // of 2 targets 20 percent of them.
        return (usedMem * (RandomUtils.nextInt(1, 3) * 0.1f)).toLong()
    }

    fun isRecentlyBoosted(): Boolean {
        val lastTime = AppPreferences.getLastBoostTime()
        val timeDiff = abs(System.currentTimeMillis() - lastTime)

        return timeDiff <= 30 * 60 * 1000
    }

    // 从上次加速之后超过5分钟
    fun isBoostStale(): Boolean {
        val lastTime = AppPreferences.getLastBoostTime()
        val timeDiff = abs(System.currentTimeMillis() - lastTime)

        // Between 5 and 30 minutes since the last boost, both this and isRecentlyBoosted are true.
        return timeDiff > 5 * 60 * 1000
    }

    fun needsBoost(context: Context): Boolean {
        return if (isRecentlyBoosted()) {
            false
        } else {
            // Example: a last boost 40 minutes ago with 62 percent used gives true.
            getUsedMemoryPercent(context) >= 50
        }
    }

    @WorkerThread
    fun killBackgroundApps(ctx: Context) {
        val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return

        activityManager.apply {
            try {
                val packages = IntentUtils.getLauncherPackages(ctx)

                for (pkg in packages) {
                    // The app's own package is not passed; a throwable from any call ends the loop
                    // for all later packages.
                    if (pkg == ctx.packageName) continue

                    this.killBackgroundProcesses(pkg)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    @MainThread
    fun boostMemory(ctx: Context, complete: (() -> Unit)?) {
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                killBackgroundApps(ctx)
                AppLogger.log("BoostUtils", "Boost Task Finish")
            }

            // Runs back on Dispatchers.Main after the IO block returns; a null callback is
            // skipped.
            complete?.invoke()
        }
    }
}

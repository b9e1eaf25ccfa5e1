/*
 * Runs the lock check and then re-arms a persisted job for QMJobService. Exceptions from the lock
 * check are swallowed and the job is scheduled in finally, so a failing check never stops the next
 * run from being booked.
 */
package app.helper

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.alvato.applock.service.QMJobService

object JobSchedulerHelper {
    fun startJobSafely(context: Context) {
        try {
            AppKit.checkAndShowLock(context)
        } catch (ignored: Exception) {
        } finally {
            scheduleJob(context)
        }
    }

    fun scheduleJob(ctx: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val scheduler = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                    ?: return
                val component = ComponentName(ctx.packageName, QMJobService::class.java.name)
                // The job id 101 is fixed, so scheduling again replaces the pending job rather
                // than adding a second one.
                val builder = JobInfo.Builder(101, component)
                // Minimum latency and deadline are both 600,000 ms, so the job runs about ten
                // minutes later whatever the device state.
                builder.setMinimumLatency((60 * 10 * 1000).toLong())
                builder.setOverrideDeadline((60 * 10 * 1000).toLong())
                // A persisted job needs the RECEIVE_BOOT_COMPLETED permission. Without it,
                // schedule throws, and the exception is only printed.
                builder.setPersisted(true)
                scheduler.schedule(builder.build())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

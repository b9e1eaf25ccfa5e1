/*
 * Works out which app or activity is in the foreground, using one of three sources chosen by API
 * level and by the caller. getForegroundApp reads usage events or running processes from API 21
 * on, and running tasks below that. Every path of getForegroundApp returns a ComponentName, never
 * null, with empty strings when nothing is found.
 */
package app.helper

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.alvato.support.core.exts.getUsageStatsManager

object ForegroundAppHelper {
    fun getForegroundPackage(ctx: Context): String {
        val service = ctx.getSystemService(Context.ACTIVITY_SERVICE)
        val am = if (service is ActivityManager) service else null
        var aps: MutableList<ActivityManager.RunningAppProcessInfo>? = null
        if (am != null) {
            try {
                aps = am.runningAppProcesses
                var i = 0
                while (i < aps!!.size) {
                    // Only a process that hosts exactly one package is taken, and the first such
                    // process in the list wins. Processes shared by several packages are skipped.
                    if (aps[i].pkgList.size == 1) {
                        return aps[i].pkgList[0]
                    }
                    i++
                }

            } catch (ignored: Exception) {
            } finally {
                // Runs in finally, so the list is also cleared after the early return.
                aps?.clear()
            }
        }
        // Reached with no ActivityManager, after an exception, or when no process hosts a single
        // package.
        return ""
    }

    @SuppressLint("NewApi")
    fun getTopActivity(ctx: Context): ComponentName? {
        val service = ctx.getSystemService(Context.ACTIVITY_SERVICE)
        val am = if (service is ActivityManager) service else null
        if (am != null) {
            var i = 0
            while (true) {
                val task: ActivityManager.RunningTaskInfo?
                try {
                    // Asks for i+1 tasks and takes the last one, so each pass widens the query by
                    // one. The loop ends at the first task with running activities, or when the
                    // index falls out of range or the call throws.
                    task = am.getRunningTasks(i + 1)[i]
                } catch (e: Exception) {
                    break
                }

                if (task != null && task.numRunning > 0) return task.topActivity
                i++
            }
        }
        return null
    }

    // Last activity moved to the foreground within the past ten seconds
    @TargetApi(21)
    fun getUsageTopComponent(ctx: Context): ComponentName {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                ctx.getUsageStatsManager()?.run {
                    val time = System.currentTimeMillis()
                    val events = queryEvents(time - 1000 * 10, time)
                    val event: UsageEvents.Event = UsageEvents.Event()
                    var top: ComponentName? = null
                    // Events arrive in order and top is overwritten on each resume, so the latest
                    // ACTIVITY_RESUMED in the window wins. Other event types are skipped.
                    while (events.hasNextEvent()) {
                        events.getNextEvent(event)
                        if (event.eventType != UsageEvents.Event.ACTIVITY_RESUMED) continue
                        top = ComponentName(event.packageName, event.className)
                    }
                    // A window with no resume event gives a component with an empty package and an
                    // empty class.
                    return top ?: ComponentName("", "")
                }
            } catch (ignored: Exception) {
            }
        }
        // Also reached below API 21, when there is no UsageStatsManager, or after an exception.
        return ComponentName("", "")
    }

    fun getForegroundApp(ctx: Context, open_usage: Boolean): ComponentName {

        if (Build.VERSION.SDK_INT >= 21) {
            return if (open_usage) {
                val component = getUsageTopComponent(ctx)
                ComponentName(component.packageName, component.className)
            } else {
                // In this branch the class name is always empty, because only the package is
                // known.
                val packageName = getForegroundPackage(ctx)
                ComponentName(packageName, "")
            }
        } else {
            // Below API 21 the running-task query is used. A null result falls through to the
            // empty component.
            val component = getTopActivity(ctx)
            if (component != null) {
                return ComponentName(component.packageName, component.className)
            }
        }
        return ComponentName("", "")
    }
}

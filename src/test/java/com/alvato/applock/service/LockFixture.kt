/*
 * Drives the lock service through Robolectric's shadows. allowUsageAccess and bringToFront feed
 * the fake usage stats that the service's timer polls. startLockService clears what LockJob kept
 * from earlier tests before it makes the service. overlayLock and typePin then find the lock view
 * among the shadow window manager's views and press its number keys.
 */
package com.alvato.applock.service

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.broadcast.LocalBroadcaster
import app.lock.applist.LockJob
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.lock.core.BaseLockView
import com.alvato.applock.modules.lock.core.NumberButton
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Set-up for the locking tests: the host's usage feed, the lock service, lock screens and input. */
object LockFixture {

    /**
     * The main looper's clock moves forward by millis, and every task that falls due on the way
     * runs.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun allowUsageAccess() {
        val app = GlobalApp.instance
        // Grants the usage-stats app op to this process's uid and package, as the user would in
        // Settings.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    }

    /**
     * The lock service as Android runs it. LockJob lives as long as the process and Robolectric keeps
     * it from one test to the next, so what an earlier test left on screen is taken away first and
     * the next lock view is made for the current password.
     */
    fun startLockService(): LockService {
        LockJob.instance.clearActivity()
        LockJob.instance.onStop()
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        val service = org.robolectric.Robolectric.buildService(LockService::class.java).create().startCommand(0, 1).get()
        // The broadcast makes the lock view get rebuilt for the password saved in the current
        // test.
        LocalBroadcaster.sendAction("com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED")
        // A zero advance runs only tasks that are already due.
        idleFor(0)
        return service
    }

    /**
     * The app [pkg] comes to the front as the host's usage stats report it; the lock timer then runs.
     * The event is stamped 1 ms back: the host's query leaves out events stamped at its own "now",
     * and the timer may tick within the same millisecond.
     */
    fun bringToFront(pkg: String) {
        idleFor(10)
        val event = ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.MainActivity")
            .setTimeStamp(System.currentTimeMillis() - 1).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build()
        shadowOf(GlobalApp.instance.getSystemService(UsageStatsManager::class.java)).addEvent(event)
        // The 2 s advance lets the timer poll, see the event and show the lock.
        idleFor(2000)
    }

    /** The lock view shown in an overlay window over other apps, or null. */
    fun overlayLock(service: LockService): BaseLockView? =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
            .filterIsInstance<BaseLockView>().lastOrNull { it.isAttachedToWindow }

    /** Taps the keys that show [pin]'s digits, wherever a random keypad put them. */
    fun typePin(root: View, pin: String) {
        val keys = buttons(root)
        // d - '0' turns the character into its digit; first throws when no key shows that digit.
        pin.forEach { d -> keys.first { it.number == d - '0' }.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The search goes depth first through every child, so the keys are found wherever the keypad
     * places them.
     */
    private fun buttons(view: View): List<NumberButton> = when (view) {
        is NumberButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}

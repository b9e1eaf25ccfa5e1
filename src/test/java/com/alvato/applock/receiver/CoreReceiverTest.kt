/*
 * Robolectric tests of the paths that keep the lock running. A boot broadcast, job 101 of
 * QMJobService and the lock notification are each followed to the activity or service they start.
 * assertLockServiceStarted expects these paths to start LockServActivity, which finishes at once
 * and starts LockService.
 */
package com.alvato.applock.receiver

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import app.broadcast.AppPreferences
import com.alvato.applock.Steps
import com.alvato.applock.service.LockService
import com.alvato.applock.service.QMJobService
import com.alvato.applock.ui.common.controller.ComebackActivity
import com.alvato.applock.ui.common.controller.LockServActivity
import com.alvato.applock.ui.settings.controller.GuideFlowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * nextStarted… removes the entry it returns, so these empty loops drain whatever earlier work
     * queued; each test then sees only what it caused.
     */
    init {
        while (shadowOf(app).nextStartedService != null) Unit
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    /** The lock service is started through LockServActivity, the way the keep-alive paths do it. */
    private fun assertLockServiceStarted() {
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(LockServActivity::class.java.name, screen.component!!.className)
        // The intent has to be run as a real activity before its service start appears in the
        // queue.
        val starter = Robolectric.buildActivity(LockServActivity::class.java, screen).setup().get()
        assertTrue(starter.isFinishing)
        assertEquals(LockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun bootStartsTheLockServiceOnlyWhenProtectionIsOn() {
        AppPreferences.setEnableApplock(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Steps.idle()
        // With protection off, the boot broadcast starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        AppPreferences.setEnableApplock(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Steps.idle()
        assertLockServiceStarted()
    }

    @Test
    fun job101RestartsTheLockServiceAndSchedulesItselfAgain() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Job 101 is already pending before the test does anything, with a minimum latency of 10 *
        // 60 * 1000 = 600000 ms.
        val job = scheduler.getPendingJob(101)!!
        assertEquals(QMJobService::class.java.name, job.service.className)
        assertEquals(10 * 60 * 1000L, job.minLatencyMillis)
        // Everything is cancelled, so the pending job checked after onStartJob proves that the job
        // scheduled itself again.
        scheduler.cancelAll()

        val service = Robolectric.buildService(QMJobService::class.java).create().get()
        // Only the job id 101 matters to the assertions; the other arguments are empty or null.
        val params = JobParameters(null, null, 101, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // true means the job keeps running after onStartJob returns.
        assertTrue(service.onStartJob(params))
        Steps.idle()
        assertLockServiceStarted()
        assertEquals(QMJobService::class.java.name, scheduler.getPendingJob(101)!!.service.className)
    }

    @Test
    fun lockNotificationOpensComebackWhichEntersLikeTheLauncher() {
        val service = Robolectric.buildService(LockService::class.java).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        // savedIntent is the intent inside the notification's PendingIntent.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ComebackActivity::class.java.name, open.component!!.className)

        val comeback = Robolectric.buildActivity(ComebackActivity::class.java, open).setup().get()
        assertTrue(comeback.isFinishing)
        // ComebackActivity finishes and hands over to GuideFlowActivity, as a launcher start
        // would.
        assertEquals(GuideFlowActivity::class.java.name, Steps.nextStarted(comeback).component!!.className)
    }
}

/*
 * Checks a full boost through SBoostFlowActivity. Memory use is set at 75 %, and another launcher
 * app is installed. The test waits for the animation to reach its show state and then checks that
 * the app was killed, a local finish broadcast went out, the time was saved and a result was set.
 * The reminder dot on MainActivity is read before and after, and RBoostFlowActivity is then opened
 * again to see the throttle within five minutes.
 */
package com.alvato.applock.ui.boost.controller

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.boost.BoostUtils
import app.broadcast.AppPreferences
import com.alvato.applock.R
import com.alvato.applock.ui.boost.view.BoostAnimeView
import com.alvato.applock.ui.main.controller.MainActivity
import com.alvato.applock.widget.common.AlertTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BoostFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(ActivityManager::class.java)

    /** The reminder dot on the Apps tab's boost entry. */
    private fun boostDot(main: MainActivity): Boolean {
        val view = main.findViewById<AlertTextView>(R.id.txvBoost)
        // The dot's state is a private field, read by reflection.
        return AlertTextView::class.java.getDeclaredField("activeDot").apply { isAccessible = true }.getBoolean(view)
    }

    @Test
    fun boostKillsOtherAppsSavesTheTimeAndIsNotRepeatedWithinFiveMinutes() {
        // 1 GB free of 4 GB means 75 % is used, which is enough to show the dot.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000; availMem = 1_000_000_000 })
        val game = ComponentName("com.other.game", "com.other.game.Main")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = game.packageName; applicationInfo = ApplicationInfo().apply { packageName = game.packageName } })
            addActivityIfNotPresent(game)
            // A launcher entry makes the game a visible app for the boost to act on.
            addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val sent = mutableListOf<String>()
        // Records every action sent on the local broadcast manager under the finish action.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { sent += intent.action!! }
        }, IntentFilter("com.alvato.applock.ACTION_BOOST_FINISH"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(boostDot(main)) // 75 % used, never boosted

        val boost = Robolectric.buildActivity(SBoostFlowActivity::class.java).setup().get()
        // The description includes the amount the anime view reports it will release, in M.
        assertEquals(app.getString(R.string.boost_release_msg, "${boost.findViewById<BoostAnimeView>(R.id.animeView).getReleaseLen()}M"),
            boost.findViewById<TextView>(R.id.txvDesc).text.toString())
        // The animation ends in the motion layout's "show" state; MotionLayout reports it when it
        // draws, which the host does not do, so its completion callback is delivered here.
        val motion = boost.findViewById<MotionLayout>(R.id.motionLayout)
        // One 10 s wall-clock deadline bounds both waiting loops.
        val end = System.currentTimeMillis() + 10_000
        // Each pass moves the looper on by 100 ms until the motion layout reaches show.
        while (motion.currentState != R.id.show && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        boost.onTransitionCompleted(motion, motion.currentState)
        // The kill runs off the main thread, so this loop sleeps and idles until the finish
        // broadcast arrives.
        while (sent.isEmpty() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }

        // The shadow records the package that was passed to killBackgroundProcesses.
        assertEquals("com.other.game", shadowOf(am).backgroundPackage)
        assertEquals(listOf("com.alvato.applock.ACTION_BOOST_FINISH"), sent)
        // A boost that has just run is not stale.
        assertTrue(AppPreferences.getLastBoostTime() > 0 && !BoostUtils.isBoostStale())
        assertEquals(Activity.RESULT_OK, shadowOf(boost).resultCode)
        assertFalse(boostDot(main))

        // Within five minutes the other flow says memory is already boosted and gives no result.
        val again = Robolectric.buildActivity(RBoostFlowActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.boost_used_msg), again.findViewById<TextView>(R.id.txvDesc).text.toString())
        again.onTransitionCompleted(again.findViewById(R.id.motionLayout), R.id.show)
        // CANCELED is the default result, so no result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
    }
}

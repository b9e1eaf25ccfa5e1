/*
 * Follows the boost screen from its clean button through RBoostFlowActivity and back, then to the
 * logo, which leads into the app itself. The flow's end is delivered by calling
 * onTransitionCompleted directly, and its result is passed back with receiveResult.
 */
package com.alvato.applock.ui.boost.controller

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import app.broadcast.AppPreferences
import com.alvato.applock.R
import com.alvato.applock.ui.settings.controller.GuideFlowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BoostActivityTest {

    @Test
    fun boostButtonRunsTheBoostFlowAndTheLogoOpensTheRealApp() {
        val boost = Robolectric.buildActivity(BoostActivity::class.java).setup().get()
        boost.findViewById<View>(R.id.btnClean).performClick()
        val request = shadowOf(boost).nextStartedActivityForResult
        // The clean button starts the flow for a result.
        assertEquals(RBoostFlowActivity::class.java.name, request.intent.component!!.className)

        // The flow's animations end in its transition to the "show" state.
        val flow = Robolectric.buildActivity(RBoostFlowActivity::class.java, request.intent).setup().get()
        // The show state is passed in directly, as though the animation had finished.
        flow.onTransitionCompleted(flow.findViewById<MotionLayout>(R.id.motionLayout), R.id.show)
        assertEquals(Activity.RESULT_OK, shadowOf(flow).resultCode)
        // Completing the flow saves the boost time.
        assertTrue(AppPreferences.getLastBoostTime() > 0)
        shadowOf(boost).receiveResult(request.intent, Activity.RESULT_OK, null)

        val time = SystemClock.uptimeMillis()
        // Only a down event is sent, and the looper then runs for 1200 ms before the launch is
        // checked.
        boost.findViewById<View>(R.id.logoView).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals(GuideFlowActivity::class.java.name, shadowOf(boost).nextStartedActivity.component!!.className)
    }
}

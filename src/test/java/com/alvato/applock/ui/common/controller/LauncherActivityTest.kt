/*
 * Tests the launcher's routing and the pattern check screen: a fresh install goes to the guide,
 * and once a pattern and an email are saved the launcher goes to VerifyActivity instead. launch()
 * builds LauncherActivity from the package's real launch intent and returns the activity it
 * started. board() searches the view tree depth-first for the first PatternView. A wrong pattern
 * must start nothing and raise the stored error count, and the saved pattern must open
 * MainActivity.
 */
package com.alvato.applock.ui.common.controller

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.broadcast.AppPreferences
import com.alvato.applock.drawPattern
import com.alvato.applock.modules.lock.core.PatternCell
import com.alvato.applock.modules.lock.core.PatternHasher
import com.alvato.applock.modules.lock.core.PatternView
import com.alvato.applock.ui.lock.controller.VerifyActivity
import com.alvato.applock.ui.main.controller.MainActivity
import com.alvato.applock.ui.settings.controller.GuideFlowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    private fun launch(): Intent {
        val app = RuntimeEnvironment.getApplication()
        // The intent comes from the manifest's launcher entry, so the launcher is tested as the
        // system would start it.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
        // Idling runs any routing posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(launcher).nextStartedActivity
    }

    /**
     * The PatternView is returned if this view is one; otherwise the children are searched in
     * order and the first match wins, or null if none.
     */
    private fun board(view: View): PatternView? = view as? PatternView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { board(g.getChildAt(it)) } }

    @Test
    fun newInstallGoesToGuideAndSetUpOneToVerify() {
        assertEquals(GuideFlowActivity::class.java.name, launch().component!!.className)

        // The test sets the pattern and the email together; it only shows that both together lead
        // to verify.
        PatternHasher.savePattern(RuntimeEnvironment.getApplication(), listOf(PatternCell(0, 0), PatternCell(0, 1), PatternCell(0, 2), PatternCell(1, 2)))
        AppPreferences.setUserEmail("user@example.com")
        assertEquals(VerifyActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun verifyRefusesAndCountsWrongPatternThenOpensMain() {
        PatternHasher.savePattern(RuntimeEnvironment.getApplication(), listOf(PatternCell(0, 0), PatternCell(0, 1), PatternCell(0, 2), PatternCell(1, 2)))
        AppPreferences.setUserEmail("user@example.com")
        // Verify is built from the very intent the launcher started, so it gets the same extras.
        val verify: Activity = Robolectric.buildActivity(VerifyActivity::class.java, launch()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = board(verify.window.decorView)!!

        drawPattern(view, "0345")
        // A wrong pattern starts nothing and raises the stored error count from 0 to 1.
        assertNull(shadowOf(verify).nextStartedActivity)
        assertEquals(1, AppPreferences.getPwdErrorCount())

        // This is the saved pattern, so MainActivity opens.
        drawPattern(view, "0125")
        assertEquals(MainActivity::class.java.name, shadowOf(verify).nextStartedActivity.component!!.className)
    }
}

/*
 * Drives the secret-door flow under Robolectric. A disguise row on SecdoorActivity starts
 * SecdoorGuideActivity for a result. Holding the guide's logo and confirming saves the choice and
 * switches which launcher component is enabled. The returned result checks the row's switch, then
 * SecdoorBootActivity starts LockService and the disguise screen, and a second tap undoes
 * everything. The steps must run in this order, because each one asserts state left by the step
 * before it.
 */
package com.alvato.applock.ui.secdoor.controller

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import app.broadcast.AppPreferences
import com.alvato.applock.R
import com.alvato.applock.service.LockService
import com.alvato.applock.ui.boost.controller.BoostActivity
import com.alvato.applock.ui.common.controller.LauncherActivity
import com.alvato.applock.ui.secdoor.view.SecdoorGuideView
import androidx.appcompat.widget.SwitchCompat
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
class SecdoorActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads the enabled state that the package manager holds for a component of this package, so
     * the assertions check what the launcher would see rather than a stored preference.
     */
    private fun state(className: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, className))

    @Test
    fun chosenDisguiseReplacesTheLauncherEntryAndOpensOnBoot() {
        val secdoor = Robolectric.buildActivity(SecdoorActivity::class.java).setup().get()
        secdoor.findViewById<View>(R.id.secdoorBoost).performClick()
        val request = shadowOf(secdoor).nextStartedActivityForResult
        // The guide has to be started for a result with this request code, because the same intent
        // is later handed back to receiveResult so that SecdoorActivity can match it.
        assertEquals(SecdoorGuideActivity.REQ_CODE, request.requestCode)

        // The guide previews the disguise; holding its logo asks for confirmation.
        val guide = Robolectric.buildActivity(SecdoorGuideActivity::class.java, request.intent).setup().get()
        // The logo copy inside the guide container stays invisible, while the copy inside the
        // guide view is the one the hold is sent to.
        assertEquals(View.INVISIBLE, guide.findViewById<View>(R.id.guideContainer).findViewById<View>(R.id.imvLogo).visibility)
        val guideView = guide.findViewById<SecdoorGuideView>(R.id.guideView)
        // The touch is aimed at the centre of the logo's hit rectangle.
        val logo = Rect().also { guideView.findViewById<View>(R.id.imvLogo).getHitRect(it) }
        val time = SystemClock.uptimeMillis()
        guideView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, logo.exactCenterX(), logo.exactCenterY(), 0))
        // No ACTION_UP follows, so moving the main looper on by 1200 ms keeps the finger down long
        // enough for the hold to open the confirmation dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        (guide.supportFragmentManager.fragments.last() as DialogFragment).requireView().findViewById<View>(R.id.txvConfirm).performClick()
        assertTrue(guide.isFinishing)
        // The finished guide's window goes away, which ends its endless guide animation.
        guide.windowManager.removeViewImmediate(guide.window.decorView)

        // Confirming stores the alias name, enables that alias and disables the normal launcher
        // entry, so only the disguise is left in the launcher.
        assertEquals("com.alvato.applock.boost", AppPreferences.getSecdoorApp())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.alvato.applock.boost"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(LauncherActivity::class.java.name))
        // Robolectric does not deliver results by itself; passing RESULT_OK back with the original
        // request intent lets SecdoorActivity refresh the row.
        shadowOf(secdoor).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(secdoor.findViewById<View>(R.id.secdoorBoost).findViewById<SwitchCompat>(R.id.stcSwitch).isChecked)

        // The launcher alias starts the boot screen, which starts the lock service and the disguise.
        val boot = Robolectric.buildActivity(SecdoorBootActivity::class.java).setup().get()
        // The boot screen starts the lock service before it opens the disguise activity, and then
        // finishes itself.
        assertEquals(LockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(BoostActivity::class.java.name, shadowOf(boot).nextStartedActivity.component!!.className)
        assertTrue(boot.isFinishing)

        // Tapping the chosen one again turns the door off.
        secdoor.findViewById<View>(R.id.secdoorBoost).performClick()
        assertFalse(secdoor.findViewById<View>(R.id.secdoorBoost).findViewById<SwitchCompat>(R.id.stcSwitch).isChecked)
        // Turning the door off puts both component states back the way they were before the
        // disguise was chosen.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.alvato.applock.boost"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LauncherActivity::class.java.name))
    }
}

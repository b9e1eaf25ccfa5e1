/*
 * Checks the unlock settings screen: changing the pattern, switching to a PIN, and the toggles
 * that the lock views read. open() clicks a row, asserts the target class and request code, then
 * builds that activity from the captured intent. The finished screen's result is handed back with
 * receiveResult, since Robolectric does not return results by itself. LockControllerFactory shows
 * which lock the lock screen will build from what is stored.
 */
package com.alvato.applock.ui.settings.controller

import android.app.Activity
import android.view.View
import app.broadcast.AppPreferences
import app.prompt.LockControllerFactory
import com.alvato.applock.R
import com.alvato.applock.drawPattern
import com.alvato.applock.modules.lock.core.NumberBoardView
import com.alvato.applock.modules.lock.core.NumberLockView
import com.alvato.applock.modules.lock.core.PatternBoardView
import com.alvato.applock.modules.lock.core.PatternCell
import com.alvato.applock.modules.lock.core.PatternHasher
import com.alvato.applock.service.LockFixture.idleFor
import com.alvato.applock.service.LockFixture.typePin
import com.alvato.applock.ui.lock.controller.NumberSettingActivity
import com.alvato.applock.ui.lock.controller.PatternSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnlockSettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Robolectric.buildActivity(UnlockSettingActivity::class.java).setup().get()

    /**
     * Maps an index from 0 to 8 onto its 3x3 cell by row and column; for example 5 becomes
     * PatternCell(1, 2) and 7 becomes PatternCell(2, 1).
     */
    private fun cells(vararg n: Int) = n.map { PatternCell(it / 3, it % 3) }

    /** Opens the setting screen behind [row] as the settings screen does, for its result. */
    private fun open(row: Int, type: Class<out Activity>, requestCode: Int): Pair<android.content.Intent, Activity> {
        settings.findViewById<View>(row).performClick()
        val started = shadowOf(settings).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        assertEquals(requestCode, started.requestCode)
        // Returns the captured intent as well, so the caller can pass that same intent to
        // receiveResult.
        return started.intent to Robolectric.buildActivity(type, started.intent).setup().get()
    }

    @Test
    fun newPatternThenNewPinReplaceTheOldSecret() {
        // An existing pattern is stored first, so the test can show that the new pattern replaces
        // it.
        PatternHasher.savePattern(app, cells(0, 1, 2, 5))
        val (patternIntent, patternScreen) = open(R.id.itvChangePattern, PatternSettingActivity::class.java, 16)
        val board = patternScreen.findViewById<View>(R.id.boardView)
        drawPattern(board, "3678")
        // Idles 400 ms between the two draws so work posted after the first entry runs before the
        // confirmation is drawn.
        idleFor(400)
        drawPattern(board, "3678")
        assertTrue(patternScreen.isFinishing)
        assertTrue(PatternHasher.matches(app, cells(3, 6, 7, 8)))
        assertFalse(PatternHasher.matches(app, cells(0, 1, 2, 5)))
        // The pattern screen's own result code is passed back to the settings screen, which is
        // what an onActivityResult would receive.
        shadowOf(settings).receiveResult(patternIntent, shadowOf(patternScreen).resultCode, null)

        val (pinIntent, pinScreen) = open(R.id.activity_unlock_settings_number_option, NumberSettingActivity::class.java, 17)
        val widget = pinScreen.findViewById<View>(R.id.numberWidget)
        typePin(widget, "112233")
        idleFor(400)
        typePin(widget, "112233")
        assertTrue(pinScreen.isFinishing)
        assertEquals("112233", AppPreferences.getNumberLockPassword())
        shadowOf(settings).receiveResult(pinIntent, shadowOf(pinScreen).resultCode, null)
        // Once a PIN is set, the screen shows the change-PIN row and hides the change-pattern row.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.itvChangeNum).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.itvChangePattern).visibility)
        // The lock screen now asks for the PIN instead of the pattern.
        assertTrue(LockControllerFactory.createLockController(app) is NumberLockView)
    }

    @Test
    fun togglesAreSavedAndReadByTheLockViewsWhenShown() {
        // This lock is built before the toggles change but still shows stealth mode below, so the
        // view reads the preferences when it is shown, not when it is created.
        val patternLock = LockControllerFactory.createLockController(app)
        // Both toggles start on; one tap each turns off the visible pattern and the pattern
        // vibration.
        settings.findViewById<View>(R.id.itvVisiblePattern).performClick()
        settings.findViewById<View>(R.id.activity_unlock_settings_second_option_item).performClick()
        assertFalse(AppPreferences.getEnableVisiblePattern())
        assertFalse(AppPreferences.getVibratePatternLock())
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.setContentView(patternLock)
        // Idling after the view is attached lets its attach work run, and that is where the stored
        // setting is applied.
        idleFor(0)
        assertTrue(patternLock.findViewById<PatternBoardView>(R.id.patternBoardView).isStealthMode())

        // With a PIN stored, a newly built settings screen shows the random-board row.
        AppPreferences.setNumberLockPassword("112233")
        val pinSettings = Robolectric.buildActivity(UnlockSettingActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, pinSettings.findViewById<View>(R.id.itvRandomBoard).visibility)
        pinSettings.findViewById<View>(R.id.itvRandomBoard).performClick()
        assertTrue(AppPreferences.getNumberRandomBoard())
        // A controller built after the PIN is stored is the number lock, and its keypad reflects
        // the random-board setting.
        val pinLock = LockControllerFactory.createLockController(app)
        val keypad = pinLock.findViewById<NumberBoardView>(R.id.numberBoard)
        assertTrue(keypad.randomBoard)
        assertFalse(keypad.tactileFeedback)
    }
}

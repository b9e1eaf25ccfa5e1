/*
 * Walks the first-run guide, where a pattern has to be drawn, drawn again identically, and an
 * account chosen before MainActivity opens. drawPattern takes a string of digits, each one a cell
 * index read row by row on the 3x3 board. The hint text is checked after every draw to follow the
 * recorder through too short, waiting for confirmation and mismatch. Nothing is stored until the
 * second matching draw and the account save, which are checked through PatternHasher and
 * AppPreferences.
 */
package com.alvato.applock.ui.settings.controller

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.broadcast.AppPreferences
import com.alvato.applock.R
import com.alvato.applock.drawPattern
import com.alvato.applock.modules.lock.core.PatternCell
import com.alvato.applock.modules.lock.core.PatternHasher
import com.alvato.applock.ui.main.controller.MainActivity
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
class GuideFlowActivityTest {

    @Test
    fun patternDrawnTwiceAndChosenAccountAreSavedMismatchRefused() {
        val app = RuntimeEnvironment.getApplication()
        val guide = Robolectric.buildActivity(GuideFlowActivity::class.java).setup().get()
        // Lets the guide finish its posted setup, so the board is laid out before any touches are
        // dispatched.
        shadowOf(Looper.getMainLooper()).idle()
        val board = guide.findViewById<View>(R.id.boardView)
        val hint = guide.findViewById<TextView>(R.id.txvHint)

        // Three cells fall below the minimum of four that is passed into the too-short message.
        drawPattern(board, "012")
        assertEquals(guide.getString(R.string.lockpattern_recording_incorrect_too_short, 4), hint.text.toString())
        drawPattern(board, "0125")
        assertEquals(guide.getString(R.string.lockpattern_need_to_confirm), hint.text.toString())
        // A different confirmation is refused but the first pattern stays pending, so the next
        // matching draw still completes the recording.
        drawPattern(board, "0124")
        assertEquals(guide.getString(R.string.lockpattern_need_to_unlock_wrong), hint.text.toString())
        assertFalse(AppPreferences.hasPatternLockPassword())
        drawPattern(board, "0125")
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.accountView).visibility)

        // The account chooser of the host answers with the device's Google account.
        val account = Account("user@example.com", "com.google")
        // The account has to be registered with the shadow AccountManager before the chooser
        // result is built from it.
        shadowOf(AccountManager.get(app)).addAccount(account)
        guide.findViewById<View>(R.id.txvAccount).performClick()
        val chooser = shadowOf(guide).nextStartedActivityForResult
        val chosen = AccountManager.get(app).getAccountsByType("com.google").single()
        // The result carries the name and type in the standard AccountManager extras, which is
        // where the guide reads them from.
        shadowOf(guide).receiveResult(chooser.intent, Activity.RESULT_OK, Intent()
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, chosen.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, chosen.type))
        guide.findViewById<View>(R.id.txvAccountSave).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // "0125" maps to the cells (0,0), (0,1), (0,2) and (1,2); index 5 is row 5/3 = 1, column
        // 5%3 = 2.
        assertTrue(PatternHasher.matches(app, listOf(PatternCell(0, 0), PatternCell(0, 1), PatternCell(0, 2), PatternCell(1, 2))))
        assertEquals("user@example.com", AppPreferences.getUserEmail())
        assertEquals(MainActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
    }
}

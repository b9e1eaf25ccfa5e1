/*
 * Checks the security question screen: the save button is enabled only while the answer field is
 * non-empty, and saving stores the question and answer and finishes the screen.
 */
package com.alvato.applock.ui.settings.controller

import android.widget.EditText
import android.widget.TextView
import app.broadcast.AppPreferences
import com.alvato.applock.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecuritySettingsActivityTest {

    @Test
    fun savesQuestionAndAnswerButNotWithAnEmptyAnswer() {
        val screen = Robolectric.buildActivity(SecuritySettingsActivity::class.java).setup().get()
        val question = screen.findViewById<EditText>(R.id.edtQuestion)
        val answer = screen.findViewById<EditText>(R.id.edtAnswer)
        val save = screen.findViewById<TextView>(R.id.txvQASave)

        question.setText("First pet?")
        // A question on its own is not enough; the button follows the answer field's text each
        // time it changes.
        assertFalse(save.isEnabled)
        answer.setText("Rex")
        assertTrue(save.isEnabled)
        answer.setText("")
        assertFalse(save.isEnabled)

        answer.setText("Rex")
        save.performClick()
        assertTrue(screen.isFinishing)
        // AppPreferences returns the answer as typed, while the raw value under the
        // security_answer key does not contain it.
        assertEquals("First pet?", AppPreferences.getSecurityQuestion())
        assertEquals("Rex", AppPreferences.getSecurityAnswer())
        // Stored encrypted, not as typed.
        assertFalse(androidx.preference.PreferenceManager.getDefaultSharedPreferences(screen)
            .getString("security_answer", "")!!.contains("Rex"))
    }
}

/*
 * Robolectric checks of how lock credentials are stored and how wrong unlocks are throttled. The
 * first test saves a pattern through PatternHasher and a PIN through AppPreferences, then compares
 * what the getters return with the raw strings in the default shared preferences. The second test
 * drives LockColorCycle's error counter and reads the freeze that counter sets.
 */
package com.alvato.applock.modules.lock.core

import android.util.Base64
import androidx.preference.PreferenceManager
import app.broadcast.AppPreferences
import app.prompt.LockColorCycle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class LockRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun patternKeptAsSha1OfItsCellsAndPinKeptEncrypted() {
        // Each cell maps to row * 3 + column, so (0,0), (1,1), (2,2) and (2,1) become the bytes 0,
        // 4, 8 and 7 hashed on the next line.
        val cells = listOf(PatternCell(0, 0), PatternCell(1, 1), PatternCell(2, 2), PatternCell(2, 1))
        PatternHasher.savePattern(app, cells)
        val sha1 = MessageDigest.getInstance("SHA-1").digest(byteArrayOf(0, 4, 8, 7))
        assertArrayEquals(sha1, Base64.decode(AppPreferences.getPatternLockPassword(), Base64.DEFAULT))
        assertTrue(PatternHasher.matches(app, cells))
        // The order of the cells and their number both count: the same cells reversed, or one
        // fewer, do not match.
        assertFalse(PatternHasher.matches(app, cells.reversed()))
        assertFalse(PatternHasher.matches(app, cells.dropLast(1)))

        val stored = PreferenceManager.getDefaultSharedPreferences(app)
        AppPreferences.setNumberLockPassword("024680")
        // The raw preference strings hold neither the PIN nor the Base64 pattern hash in readable
        // form, yet the getters still return the plain values.
        assertFalse(stored.getString("number_lock_password", "")!!.contains("024680"))
        assertFalse(stored.getString("pattern_lock_pwd", "")!!.contains(Base64.encodeToString(sha1, Base64.NO_WRAP)))
        assertEquals("024680", AppPreferences.getNumberLockPassword())
    }

    @Test
    fun wrongUnlocksCountAndFreezeLonger() {
        // Error counts paired with freeze seconds: 2 errors give no freeze, 3 to 5 give 30 s, 6 to
        // 10 give 60 s, and so on up to 3600 s at 51.
        assertEquals(listOf(0, 30, 30, 60, 60, 120, 300, 900, 1800, 3600),
            listOf(2, 3, 5, 6, 10, 11, 21, 31, 41, 51).map { LockColorCycle.getDelaySeconds(it) })
        // Two errors only count; they do not freeze.
        repeat(2) { LockColorCycle.bumpCount() }
        assertEquals(2, AppPreferences.getPwdErrorCount())
        assertTrue(LockColorCycle.getFreezeSecondsLeft() <= 0)
        // The third bump returns the new count and starts the 30 s freeze looked up in the table
        // above.
        assertEquals(3, LockColorCycle.bumpCount())
        assertEquals(30L, LockColorCycle.getFreezeSecondsLeft())
        // reset clears both the counter and the freeze.
        LockColorCycle.reset()
        assertEquals(0, AppPreferences.getPwdErrorCount())
        assertTrue(LockColorCycle.getFreezeSecondsLeft() <= 0)
    }
}

/*
 * An end-to-end check of app locking by pattern. It stores a pattern, marks a package as locked,
 * grants usage access and overlay rights, and starts the service. The package is then brought to
 * the front through usage stats and later through the accessibility service. Wrong and right
 * patterns are drawn on the overlay lock's board, and the error counter, the freeze and the last
 * unlocked package are checked after each.
 */
package com.alvato.applock.service

import aaa.iqmor.service.QMAccessibilityService
import android.view.View
import android.view.accessibility.AccessibilityEvent
import app.broadcast.AppPreferences
import app.lock.applist.AppListManager
import com.alvato.applock.R
import com.alvato.applock.drawPattern
import com.alvato.applock.modules.lock.core.PatternCell
import com.alvato.applock.modules.lock.core.PatternHasher
import com.alvato.applock.modules.lock.core.PatternLockView
import com.alvato.applock.service.LockFixture.allowUsageAccess
import com.alvato.applock.service.LockFixture.bringToFront
import com.alvato.applock.service.LockFixture.idleFor
import com.alvato.applock.service.LockFixture.overlayLock
import com.alvato.applock.service.LockFixture.startLockService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class LockServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A package that is not installed; only its name is used to lock it.
     */
    private val chat = "com.example.lockchat"

    @Test
    fun lockedAppInFrontIsLockedWrongPatternsCountAndFreezeRightOneUnlocks() {
        // These cells are the indices 0, 1, 2 and 5 (row * 3 + column), which is why "0125"
        // unlocks and "0124" is wrong.
        PatternHasher.savePattern(app, listOf(PatternCell(0, 0), PatternCell(0, 1), PatternCell(0, 2), PatternCell(1, 2)))
        AppListManager.setPackageLockType(app, chat, 3)
        allowUsageAccess()
        // Overlay rights let the lock show as a window over other apps.
        ShadowSettings.setCanDrawOverlays(true)
        val service = startLockService()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        bringToFront(chat)
        val lock = overlayLock(service)
        assertTrue(lock is PatternLockView)
        val board = lock!!.findViewById<View>(R.id.patternBoardView)
        drawPattern(board, "0124")
        // One wrong pattern adds one error and leaves the lock on screen.
        assertEquals(1, AppPreferences.getPwdErrorCount())
        assertTrue(lock.isAttachedToWindow)
        repeat(2) {
            idleFor(400)
            drawPattern(board, "0124")
        }
        assertEquals(3, AppPreferences.getPwdErrorCount())

        // Three errors freeze the lock for 30 s: even the right pattern waits until then.
        idleFor(400)
        drawPattern(board, "0125")
        idleFor(500)
        assertTrue(lock.isAttachedToWindow)
        // 30 s later (the freeze runs on the host's wall clock) the right pattern unlocks.
        AppPreferences.setFreezeExpireTime(System.currentTimeMillis())
        drawPattern(board, "0125")
        idleFor(500)
        assertFalse(lock.isAttachedToWindow)
        // A successful unlock records the package and sets the error count back to 0.
        assertEquals(chat, AppPreferences.getLastUnlockPkg())
        assertEquals(0, AppPreferences.getPwdErrorCount())

        // An unlocked app and this app itself are let through.
        bringToFront("com.example.locknotes")
        assertNull(overlayLock(service))
        bringToFront(app.packageName)
        assertNull(overlayLock(service))

        // The accessibility service reports the app in front too.
        val accessibility = Robolectric.buildService(QMAccessibilityService::class.java).create().get()
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = chat
            className = "$chat.MainActivity"
        })
        idleFor(100)
        // Other apps came to the front after the unlock, so the chat app is locked again once it
        // is reported.
        assertNotNull(overlayLock(service))
    }
}

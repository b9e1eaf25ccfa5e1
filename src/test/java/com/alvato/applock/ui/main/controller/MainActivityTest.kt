package com.alvato.applock.ui.main.controller

import android.os.Looper
import android.view.View
import app.dialog.AlertRemindDialog
import com.alvato.applock.R
import com.alvato.applock.ui.clean.controller.CleanFragment
import com.alvato.applock.ui.settings.controller.SettingsFragment
import com.alvato.applock.ui.vault.controller.VaultKeyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun eachTabShowsItsFragmentAndBackLeavesOnlyThroughExitDialog() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = listOf(
            R.id.navigation_vault to VaultKeyFragment::class.java,
            R.id.navigation_clean to CleanFragment::class.java,
            R.id.navigation_settings to SettingsFragment::class.java,
            R.id.navigation_app to HomeKeyFragment::class.java,
        )
        for ((tab, type) in tabs) {
            main.findViewById<View>(tab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val shown = main.supportFragmentManager.fragments.filter { it is MainBaseFragment && it.isVisible }
            assertEquals(listOf(type), shown.map { it.javaClass })
            assertNotNull(shown.single().view)
        }

        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val exit = main.supportFragmentManager.fragments.filterIsInstance<AlertRemindDialog>().single()
        assertTrue(exit.dialog!!.isShowing)
        assertFalse(main.isFinishing)
        exit.dialog!!.findViewById<View>(R.id.txvConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }
}

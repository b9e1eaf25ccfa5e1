/*
 * Covers several behaviours of MainActivity: bottom navigation, recreation, the exit dialog on
 * back, and the once-a-day permission dialog that leads to PermissionActivity. It also covers the
 * update check and review flow run with the play.fake system property set. Each test builds the
 * activity with Robolectric and idles the main looper after every action, so fragment transactions
 * and dialogs have settled before they are inspected.
 */
package com.alvato.applock.ui.main.controller

import android.app.AppOpsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import app.dialog.AlertRemindDialog
import com.alvato.applock.R
import com.alvato.applock.ui.common.controller.PermissionActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import androidx.preference.PreferenceManager
import app.broadcast.AppPreferences

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun eachTabShowsItsFragmentAndBackLeavesOnlyThroughExitDialog() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var main = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        // Maps each navigation id to the fragment class it must show; the app tab is visited last.
        val tabs = listOf(
            R.id.navigation_vault to VaultKeyFragment::class.java,
            R.id.navigation_clean to CleanFragment::class.java,
            R.id.navigation_settings to SettingsFragment::class.java,
            R.id.navigation_app to HomeKeyFragment::class.java,
        )
        for ((tab, type) in tabs) {
            main.findViewById<View>(tab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Only visible MainBaseFragments are counted, so fragments of other tabs may remain as
            // long as they are hidden.
            val shown = main.supportFragmentManager.fragments.filter { it is MainBaseFragment && it.isVisible }
            assertEquals(listOf(type), shown.map { it.javaClass })
            assertNotNull(shown.single().view)
        }

        // Recreated (a rotation), the screen holds one fragment a tab and shows one of them.
        main = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        // All four tabs were visited, so recreation restores four tab fragments, not more, with
        // exactly one visible.
        assertEquals(4, main.supportFragmentManager.fragments.count { it is MainBaseFragment })
        assertEquals(1, main.supportFragmentManager.fragments.count { it is MainBaseFragment && it.isVisible })

        // Back does not finish the activity; it opens the AlertRemindDialog, and only its confirm
        // finishes.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val exit = main.supportFragmentManager.fragments.filterIsInstance<AlertRemindDialog>().single()
        assertTrue(exit.dialog!!.isShowing)
        assertFalse(main.isFinishing)
        exit.dialog!!.findViewById<View>(R.id.txvConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun requiredPermissionDialogShowsOncePerDayAndOpensPermissionPage() {
        val app = RuntimeEnvironment.getApplication()
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Usage access and overlay drawing are granted, yet a dialog titled save_power_mode must
        // still appear at startup.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<AlertRemindDialog>().single().dialog!!
        assertEquals(main.getString(R.string.save_power_mode), dialog.findViewById<TextView>(R.id.txvTitle).text.toString())
        dialog.findViewById<View>(R.id.txvConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the dialog starts PermissionActivity.
        assertEquals(PermissionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // A second MainActivity in the same test sees state the first one saved, so the dialog is
        // not shown again that day.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(again.supportFragmentManager.fragments.none { it is AlertRemindDialog })
    }

    @Test
    fun playStoreStandInAnswersTheUpdateCheckAndRunsTheReviewToItsEnd() {
        // Read by the app while MainActivity starts; it is cleared in finally so other tests in
        // the same JVM never see it.
        System.setProperty("play.fake", "true")
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idle()
            // The update check is proven to have run by a log line under the AppUpdateFlow tag.
            assertTrue(ShadowLog.getLogsForTag("AppUpdateFlow").any { it.msg == "Availability:1" })

            // The check just ran and is not due again; four days after install the review is.
            val fourDaysAgo = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 4
            // 1000 * 60 * 60 * 24 * 4 = 345,600,000 ms; the L on the first factor keeps the
            // product in Long arithmetic.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("app_install_time", fourDaysAgo).commit()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idle()
            // The third start runs the review flow, after which the stored review-guide time reads
            // -1.
            assertEquals(-1L, AppPreferences.getAppReviewGuideTime())
        } finally {
            System.clearProperty("play.fake")
        }
    }
}

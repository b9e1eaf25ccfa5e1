/*
 * Exercises the settings tab that MainActivity hosts. Each test instance builds its own
 * MainActivity, switches the bottom navigation to settings and empties the start queues filled
 * during launch, so every later lookup sees only what a click caused. The click and confirmDialog
 * helpers idle the main looper after acting, because the fragment's responses are posted to it.
 */
package com.alvato.applock.ui.settings.controller

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.broadcast.AppPreferences
import com.alvato.applock.R
import com.alvato.applock.service.LockService
import com.alvato.applock.ui.breakin.controller.BreakinActivity
import com.alvato.applock.ui.common.controller.PermissionActivity
import com.alvato.applock.ui.main.controller.MainActivity
import com.alvato.applock.ui.secdoor.controller.SecdoorActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built in the property initializer, so each test method gets its own activity, since JUnit
     * creates a new instance of the class for every test.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val fragment: Fragment

    init {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_settings
        idle()
        // The settings fragment exists only after the tab is selected and the looper has idled, so
        // it is looked up after both.
        fragment = main.supportFragmentManager.fragments.first { it is SettingsFragment }
        // Drains the services and activities started during MainActivity's launch; without this,
        // the first nextStartedService or nextStartedActivity would return an intent from startup.
        while (shadowOf(app).nextStartedService != null) Unit
        while (shadowOf(main).nextStartedActivity != null) Unit
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        fragment.requireView().findViewById<View>(id).performClick()
        idle()
    }

    private fun confirmDialog() {
        // The confirmation dialog is a child fragment of the settings fragment, taken as the most
        // recently added one.
        val dialog = fragment.childFragmentManager.fragments.last() as DialogFragment
        dialog.requireView().findViewById<View>(R.id.txvConfirm).performClick()
        idle()
    }

    /**
     * Some rows start their screen from the activity and others from the application context, so
     * the activity's queue is checked first and then the application's.
     */
    private fun next(): Intent = shadowOf(main).nextStartedActivity ?: shadowOf(app).nextStartedActivity

    @Test
    fun switchesStoreTheirPreferenceAndTakeEffect() {
        assertTrue(fragment.isVisible)
        // Protection starts enabled: the first tap turns it off and stops LockService, and the
        // second turns it back on and starts it again.
        click(R.id.itvProtect)
        assertFalse(AppPreferences.getEnableApplock())
        assertEquals(LockService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        click(R.id.itvProtect)
        assertTrue(AppPreferences.getEnableApplock())
        assertEquals(LockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val secure = WindowManager.LayoutParams.FLAG_SECURE
        // Screenshot protection starts on, so the window carries FLAG_SECURE until the switch
        // clears it.
        assertTrue(main.window.attributes.flags and secure != 0)
        click(R.id.itvScreenshotProtection)
        assertFalse(AppPreferences.getScreenshotProtection())
        assertEquals(0, main.window.attributes.flags and secure)
        // An activity created afterwards reads the stored setting too and does not set the flag.
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(0, about.window.attributes.flags and secure)

        click(R.id.itvShortExit)
        assertTrue(AppPreferences.getShortExit())

        // Fingerprint turns on only with a fingerprint enrolled.
        click(R.id.itvFingerprint)
        assertFalse(AppPreferences.getFingerprintAuthEnabled())
        // Declaring the fingerprint feature and enrolling one default fingerprint on the shadow
        // manager makes the second tap take effect.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).setDefaultFingerprints(1)
        click(R.id.itvFingerprint)
        assertTrue(AppPreferences.getFingerprintAuthEnabled())
    }

    @Test
    fun rowsOpenTheirScreens() {
        val rows = mapOf(
            R.id.itvUnlockSetting to UnlockSettingActivity::class.java.name,
            R.id.itvSecuritySettings to SecuritySettingsActivity::class.java.name,
            R.id.itvBreakin to BreakinActivity::class.java.name,
            R.id.itvSecdoor to SecdoorActivity::class.java.name,
            R.id.itvAbout to AboutActivity::class.java.name,
        )
        // Each row's target is read from the queue right after its own click, so a row cannot be
        // matched against another row's intent.
        rows.forEach { (id, screen) ->
            click(id)
            assertEquals(screen, next().component!!.className)
        }

        click(R.id.itvStorePage)
        // The store row opens an intent whose data is the store page built from this app's package
        // name.
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", next().dataString)

        click(R.id.itvDeviceAdmin)
        // The device-admin and power-saving rows ask first, and their intent is started only after
        // the dialog's confirm button is pressed.
        confirmDialog()
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, next().action)

        click(R.id.itvPowerSave)
        confirmDialog()
        val permission = next()
        assertEquals(PermissionActivity::class.java.name, permission.component!!.className)
        // The permission screen is told which permission it handles through the EXTRA_TYPE extra.
        assertEquals(259, permission.getIntExtra("EXTRA_TYPE", 0))
    }
}

/*
 * Tests PermissionActivity, which opens the system settings page for the permission type in
 * EXTRA_TYPE, waits for the grant and then closes itself, and also tests the MainActivity dialogs
 * that start it. Types 257, 258 and 259 lead to the usage-access, overlay and accessibility pages,
 * as open() asserts. The activity rechecks with posted delays, so the tests advance the main
 * looper clock with idleFor. On a grant it starts itself again, and the test passes that intent in
 * through newIntent so it can finish. The last test also checks the device admin request and the
 * receiver's manifest entry.
 */
package com.alvato.applock.ui.common.controller

import aaa.iqmor.service.QMAccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.broadcast.RequestPermission258
import com.alvato.applock.R
import com.alvato.applock.Steps
import com.alvato.applock.receiver.AppDeviceAdminReceiver
import com.alvato.applock.ui.main.controller.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.xmlpull.v1.XmlPullParser
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Opens PermissionActivity for [type] and checks it opened the system page [page]. */
    private fun open(type: Int, page: String): ActivityController<PermissionActivity> {
        val intent = Intent(app, PermissionActivity::class.java).putExtra("EXTRA_TYPE", type)
        val controller = Robolectric.buildActivity(PermissionActivity::class.java, intent).setup()
        // The settings page is started during setup, so the first recorded start is that page's
        // intent.
        assertEquals(page, shadowOf(controller.get()).nextStartedActivity.action)
        return controller
    }

    private fun assertWaits(controller: ActivityController<PermissionActivity>) {
        // With no grant for 1.5 s, nothing further is started and the activity stays open.
        idleFor(1500)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertFalse(controller.get().isFinishing)
    }

    /** Once granted it brings itself to the top again (singleTop) with EXTRA_VALUE and closes. */
    private fun assertClosesItself(controller: ActivityController<PermissionActivity>) {
        val again = shadowOf(controller.get()).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, again.component!!.className)
        // The restart is only recorded, so newIntent delivers it to the same instance, as
        // singleTop would.
        controller.newIntent(again)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun overlayAndUsagePagesCloseOncePollingSeesTheGrant() {
        ShadowSettings.setCanDrawOverlays(false)
        val overlay = open(258, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        assertWaits(overlay)
        ShadowSettings.setCanDrawOverlays(true)
        // 600 ms is enough for the next check after the grant to see it.
        idleFor(600)
        assertClosesItself(overlay)

        // The host's app-ops service reports usage access as allowed, so the first poll sees it.
        val usage = open(257, Settings.ACTION_USAGE_ACCESS_SETTINGS)
        idleFor(600)
        assertClosesItself(usage)
    }

    @Test
    fun accessibilityPageClosesWhenTheServiceIsSwitchedOn() {
        val controller = open(259, Settings.ACTION_ACCESSIBILITY_SETTINGS)
        assertWaits(controller)
        // The service is only created, not connected; its private onServiceConnected is invoked by
        // reflection below.
        val service = Robolectric.buildService(QMAccessibilityService::class.java).create().get()
        // Android calls this when the user switches the service on.
        QMAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // Steps.idle lets the service's notice reach the waiting activity.
        Steps.idle()
        assertClosesItself(controller)
    }

    @Test
    fun mainAsksForAccessibilityThenDeviceAdminAndEachDialogOpensItsPage() {
        // Usage access reads as allowed on the host.
        ShadowSettings.setCanDrawOverlays(true)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Steps.confirmDialog(first, R.id.txvConfirm)
        // Every recorded start is drained and the last one kept, since MainActivity may start
        // other activities before this one.
        val request = generateSequence { shadowOf(first).nextStartedActivity }.last()
        assertEquals(PermissionActivity::class.java.name, request.component!!.className)
        assertEquals(259, request.getIntExtra("EXTRA_TYPE", 0))
        // The overlay dialog asks the same way for the overlay page.
        DialogHelper.showOverlayPermissionDialog(first, first.supportFragmentManager, RequestPermission258(first))
        // Confirming passes the RequestPermission258 action, which starts PermissionActivity for
        // the overlay type.
        Steps.confirmDialog(first, R.id.txvConfirm)
        assertEquals(258, Steps.nextStarted(first).getIntExtra("EXTRA_TYPE", 0))

        // With the accessibility service on, the next day's check asks for device admin.
        val service = ComponentName(app, QMAccessibilityService::class.java)
        // The service is reported as enabled in both places, the manager's list and the secure
        // setting.
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(
            AccessibilityServiceInfo().apply {
                resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = service.className } }
            }))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service.flattenToString())
        // Setting the recommend time to 0 makes the permission check due again on the next
        // MainActivity.
        AppPreferences.setRecommendPmsTime(0)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Steps.confirmDialog(second, R.id.txvConfirm)
        val admin = generateSequence { shadowOf(second).nextStartedActivity }.last()
        // The request targets AppDeviceAdminReceiver through EXTRA_DEVICE_ADMIN.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.action)
        val receiver = ComponentName(app, AppDeviceAdminReceiver::class.java)
        @Suppress("DEPRECATION")
        assertEquals(receiver, admin.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        // The receiver is declared with its policy xml.
        val info = app.packageManager.getReceiverInfo(receiver, PackageManager.GET_META_DATA)
        assertEquals("android.permission.BIND_DEVICE_ADMIN", info.permission)
        val xml = app.resources.getXml(info.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
        // Events are skipped up to the first start tag, which must be the device-admin root.
        while (xml.next() != XmlPullParser.START_TAG) Unit
        assertEquals("device-admin", xml.name)
    }
}

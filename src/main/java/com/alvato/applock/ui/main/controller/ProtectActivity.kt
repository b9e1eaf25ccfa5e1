/*
 * Security settings screen made of switch rows for the lock password, fingerprint, screenshot
 * protection, accessibility service, device admin, usage access and auto lock. onCreate binds the
 * rows, registers a local broadcast receiver and reads the current states into the switches, and
 * onDestroy unregisters that receiver. The switches are updated from three sources: a full
 * refreshSwitches read, three broadcast actions handled in onContextIntent, and a handler message
 * that re-reads usage access shortly after each start. Rows tied to system permissions open
 * dialogs or system screens instead of flipping their switch, and they rely on a broadcast or a
 * later read to update it.
 */
package com.alvato.applock.ui.main.controller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import app.helper.AppKit
import app.lock.applist.AccessibilityChecker
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.util.PermissionChecker
import analytics.AnalyticsLogger
import fingerprint.lock.SecurityChecks
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.ui.breakin.controller.BreakinActivity
import com.alvato.applock.ui.common.controller.PermissionActivity
import com.alvato.applock.ui.secdoor.controller.SecdoorActivity
import com.alvato.applock.ui.settings.controller.SecuritySettingsActivity
import com.alvato.applock.ui.settings.controller.UnlockSettingActivity
import com.alvato.applock.widget.common.SettingsItemView
import com.alvato.support.core.exts.replaceDelayedMessage
import com.alvato.support.core.exts.showTextToast
import com.alvato.support.core.exts.showToast

class ProtectActivity : BaseActivity(), Marker {

    /**
     * Forwards each received broadcast to onContextIntent, which lets BaseActivity handle it first
     * and then updates the matching switch.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@ProtectActivity.onContextIntent(context, intent)
        }
    }

    /**
     * The views are looked up lazily on first use, so none may be touched before setContentView
     * runs in onCreate.
     */
    private val toolbar: Toolbar by lazy { findViewById(R.id.toolbar) }
    private val itvLockPwd: SettingsItemView by lazy { findViewById(R.id.itvLockPwd) }
    private val itvSecurity: SettingsItemView by lazy { findViewById(R.id.itvSecurity) }
    private val itvFingerprint: SettingsItemView by lazy { findViewById(R.id.itvFingerprint) }
    private val itvAppLockAdapter: SettingsItemView by lazy { findViewById(R.id.itvAppLockAdapter) }
    private val itvAppBreakin: SettingsItemView by lazy { findViewById(R.id.itvAppBreakin) }
    private val itvAppSecurity: SettingsItemView by lazy { findViewById(R.id.itvAppSecurity) }
    private val itvAppLockSet: SettingsItemView by lazy { findViewById(R.id.itvAppLockSet) }
    private val itvPowerSave: SettingsItemView by lazy { findViewById(R.id.itvPowerSave) }
    private val itvAutoSwitch: SettingsItemView by lazy { findViewById(R.id.itvAutoSwitch) }
    private val itvDrawOverlay: SettingsItemView by lazy { findViewById(R.id.itvDrawOverlay) }

    companion object {
        /**
         * Request codes passed to PermissionActivity, one for the usage access row and one for the
         * accessibility guide.
         */
        private const val REQUEST_USE_ACCESS = 0x102
        private const val REQUEST_ADAPT_ACCESS = 0x103
    }

    /**
     * Message 16 re-reads usage access into the itvDrawOverlay row; onStart queues it.
     */
    override fun onHandleMessage(msg: Message) {
        super.onHandleMessage(msg)
        when(msg.what) {
            16 -> {
                itvDrawOverlay.setSwitchChecked(PermissionChecker.isUsageAccessGranted(this))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the steps below, because each of them reaches the lazily
        // found views.
        setContentView(R.layout.activity_protect)
        setupToolbar()
        bindClickListeners()
        registerStateReceiver()
        trackPageView()
        refreshSwitches()
    }

    /**
     * Undoes the registration made in onCreate, so the destroyed activity no longer receives these
     * broadcasts.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcaster.unregisterReceiver2(stateReceiver)
    }

    override fun onStart() {
        super.onStart()

        itvDrawOverlay.setSwitchChecked(PermissionChecker.isUsageAccessGranted(this))
        // Besides the immediate read above, queues message 16 for 1500 ms later, so usage access
        // is read a second time about 1.5 seconds after each start.
        handler.replaceDelayedMessage(16, 1500L)
    }

    override fun onContextIntent(context: Context, intent: Intent) {
        super.onContextIntent(context, intent)
        when (intent.action) {
            "com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED" -> refreshSwitches()
            "com.alvato.applock.ACTION_POWER_SAVE_CHANGED" -> {
                // A missing EXTRA_VALUE counts as false, so the switch turns off and the disabled
                // toast is shown.
                val isEnabled = intent.getBooleanExtra("EXTRA_VALUE", false)
                itvPowerSave.setSwitchChecked(isEnabled)
                if (isEnabled) {
                    showToast(R.string.power_save_mode_success)
                } else {
                    // The disabled message is a format string filled with the protect string.
                    val ctx = getString(R.string.power_save_mode_disabled)
                    val name = getString(R.string.protect)
                    showTextToast(String.format(ctx, name))
                }
            }
            "com.alvato.applock.ACTION_DEVICE_ADMIN_CHANGED" -> {
                // As above, a missing extra leaves the device admin switch off.
                val isEnabled = intent.getBooleanExtra("EXTRA_VALUE", false)
                itvAppSecurity.setSwitchChecked(isEnabled)
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun bindClickListeners() {
        itvLockPwd.setOnClickListener { UnlockSettingActivity.start(this) }
        itvSecurity.setOnClickListener { SecuritySettingsActivity.start(this) }
        itvFingerprint.setOnClickListener { onFingerprintClick() }
        itvAutoSwitch.setOnClickListener { onAutoSwitchClick() }
        itvAppBreakin.setOnClickListener { BreakinActivity.start(this) }
        itvAppSecurity.setOnClickListener { onLockSwitchClick() }
        itvDrawOverlay.setOnClickListener { onPermissionClick() }
        itvAppLockAdapter.setOnClickListener { SecdoorActivity.start(this) }
        itvPowerSave.setOnClickListener { onOverlayClick() }
        // The usage access row is shown only on API 23 (M) and later; below that it is gone,
        // though its click listener is still bound.
        itvDrawOverlay.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.VISIBLE else View.GONE
        itvAppLockSet.setOnClickListener { onSecurityClick() }
    }

    private fun refreshSwitches() {
        // The summary names the number lock when a number password exists and the image lock
        // otherwise.
        if (AppPreferences.hasNumberLockPassword()) {
            itvLockPwd.setDesc(getString(R.string.security_password_summary, getString(R.string.number_lock)))
        } else {
            itvLockPwd.setDesc(getString(R.string.security_password_summary, getString(R.string.image_lock)))
        }
        // The fingerprint row is hidden unless SecurityChecks.isLockEnabled is true, but its
        // switch is still set from the stored preference.
        itvFingerprint.visibility = if (SecurityChecks.isLockEnabled(this)) View.VISIBLE else View.GONE
        itvFingerprint.setSwitchChecked(AppPreferences.getFingerprintAuthEnabled())
        itvAppLockSet.setSwitchChecked(AppPreferences.getScreenshotProtection())
        // The itvPowerSave switch reflects whether the accessibility service is enabled, not a
        // stored preference.
        itvPowerSave.setSwitchChecked(AccessibilityChecker.isAccessibilityServiceEnabled(this))
        itvAppSecurity.setSwitchChecked(AppKit.isDeviceAdminActive(this))
        itvDrawOverlay.setSwitchChecked(PermissionChecker.isUsageAccessGranted(this))
        itvAutoSwitch.setSwitchChecked(AppPreferences.getAutoLockSettings())
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "protect_pv")
    }

    private fun registerStateReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED")
        filter.addAction("com.alvato.applock.ACTION_POWER_SAVE_CHANGED")
        filter.addAction("com.alvato.applock.ACTION_DEVICE_ADMIN_CHANGED")
        LocalBroadcaster.registerReceiver2(stateReceiver, filter)
    }

    /**
     * Neither branch changes the switch here; it is updated by the ACTION_DEVICE_ADMIN_CHANGED
     * broadcast or by a later refreshSwitches call.
     */
    private fun onLockSwitchClick() {
        if (AppKit.isDeviceAdminActive(this)) {
            DialogHelper.showDeviceAdminDisabledWarning(this, supportFragmentManager) {
                AppKit.removeDeviceAdmin(this)
            }
        } else {
            DialogHelper.showDeviceAdminActivate(this, supportFragmentManager) {
                // enterOfflineMode is called just before opening a system screen, here and in the
                // usage access and accessibility rows.
                GlobalApp.getInstance().enterOfflineMode()
                AppKit.launchDeviceAdminSettings(this)
            }
        }
    }

    private fun onPermissionClick() {
        // Usage access that is already granted opens the system screen directly; otherwise the
        // user is sent through PermissionActivity with REQUEST_USE_ACCESS.
        if (PermissionChecker.isUsageAccessGranted(this)) {
            GlobalApp.getInstance().enterOfflineMode()
            PermissionChecker.requestUsageAccess(this)
        } else {
            PermissionActivity.start(this, REQUEST_USE_ACCESS)
        }
    }

    private fun onFingerprintClick() {
        // Turning the switch off needs no check. Turning it on requires
        // SecurityChecks.isLockAvailable, and without it a dialog asks the user to enroll and the
        // switch stays off.
        if (itvFingerprint.isSwitchChecked()) {
            itvFingerprint.setSwitchChecked(false)
            AppPreferences.setFingerprintAuthEnabled(false)
        } else {
            if (SecurityChecks.isLockAvailable(this)) {
                itvFingerprint.setSwitchChecked(true)
                AppPreferences.setFingerprintAuthEnabled(true)
            } else {
                DialogHelper.showFingerprintEnrollRequired(this, supportFragmentManager)
            }
        }
    }

    private fun onOverlayClick() {
        // A running service gets a warning and then the accessibility settings; otherwise a guide
        // dialog leads to PermissionActivity with REQUEST_ADAPT_ACCESS, and the switch waits for
        // ACTION_POWER_SAVE_CHANGED.
        if (AccessibilityChecker.isServiceRunning(this)) {
            DialogHelper.showPowerSaveDisableWarning(this, supportFragmentManager) {
                GlobalApp.getInstance().enterOfflineMode()
                PermissionChecker.openAccessibilitySettings(this)
            }
        } else {
            DialogHelper.showAccessibilityServiceGuide(this, supportFragmentManager) {
                PermissionActivity.start(this, REQUEST_ADAPT_ACCESS)
            }
        }
    }

    private fun onAutoSwitchClick() {
        // The toggle reads the stored preference, not the switch, so the switch and the preference
        // always end up equal, even if they differed before the click.
        if (AppPreferences.getAutoLockSettings()) {
            itvAutoSwitch.setSwitchChecked(false)
            AppPreferences.setAutoLockSettings(false)
        } else {
            itvAutoSwitch.setSwitchChecked(true)
            AppPreferences.setAutoLockSettings(true)
        }
    }

    private fun onSecurityClick() {
        // Like auto lock, this toggles from the stored value. Turning it off also calls
        // notifyActivitiesResumed, and turning it on calls notifyActivitiesPaused on GlobalApp.
        if (AppPreferences.getScreenshotProtection()) {
            itvAppLockSet.setSwitchChecked(false)
            AppPreferences.setScreenshotProtection(false)
            GlobalApp.getInstance().notifyActivitiesResumed()
        } else {
            itvAppLockSet.setSwitchChecked(true)
            AppPreferences.setScreenshotProtection(true)
            GlobalApp.getInstance().notifyActivitiesPaused()
        }
    }
}

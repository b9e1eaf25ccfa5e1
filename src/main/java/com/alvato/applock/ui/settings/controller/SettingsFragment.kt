/*
 * Shows the app-lock settings screen and keeps its switches and summaries in step with stored
 * preferences and the device's permission state. Views are wired in onViewCreated: click listeners
 * are bound, a local broadcast receiver is registered, then the security rows and user header are
 * filled. Each toggle updates its row, writes the preference and, for some rows, notifies
 * GlobalApp or SecurityManager or starts or stops LockService. Broadcasts and a delayed handler
 * message refresh rows whose state changes outside the screen; the receiver stays registered until
 * onDestroy.
 */
package com.alvato.applock.ui.settings.controller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.app.SecurityManager
import com.alvato.applock.service.LockService
import com.alvato.applock.ui.breakin.controller.BreakinActivity
import com.alvato.applock.ui.common.controller.PermissionActivity
import com.alvato.applock.ui.main.controller.MainBaseFragment
import com.alvato.applock.ui.secdoor.controller.SecdoorActivity
import com.alvato.applock.widget.common.SettingsItemView
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.isDetach
import com.alvato.support.core.exts.keepContext
import com.alvato.support.core.exts.obtainString
import com.alvato.support.core.exts.replaceDelayedMessage
import com.alvato.support.core.exts.setSupportActionBar
import com.alvato.support.core.exts.showToast

import com.alvato.applock.R.id as ViewIds
import app.helper.AppKit
import app.lock.applist.AccessibilityChecker
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import fingerprint.lock.SecurityChecks
import app.util.PermissionChecker
import app.util.SystemInfoUtils
import app.storage.PathHelper
import analytics.AnalyticsLogger

class SettingsFragment : MainBaseFragment() {
    companion object {
        fun newInstance(): SettingsFragment {
            val fragment = SettingsFragment()
            // The fragment is given an empty arguments bundle, so no caller-supplied options are
            // read from it.
            fragment.arguments = Bundle.EMPTY
            return fragment
        }
    }

    /**
     * Forwards every broadcast to onReceiveIntent. It is registered with LocalBroadcaster in
     * onViewCreated and released only in onDestroy, so it outlives each view instance.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onReceiveIntent(context, intent)
        }
    }

    /**
     * Rebuilds every preference-backed or permission-backed row from current state rather than
     * from what the switches already show. It is called once the view exists and again on a
     * lock-password-changed broadcast.
     */
    private fun refreshSecurityItems() {
        val context = attachContext()

        // The summary names the lock type in use: the number-lock string when a number password is
        // stored, otherwise the image-lock string.
        if (AppPreferences.hasNumberLockPassword()) {
            requireView().findViewById<SettingsItemView>(ViewIds.itvUnlockSetting)
                .setDesc(getString(R.string.security_password_summary, getString(R.string.number_lock)))
        } else {
            requireView().findViewById<SettingsItemView>(ViewIds.itvUnlockSetting)
                .setDesc(getString(R.string.security_password_summary, getString(R.string.image_lock)))
        }
        // The fingerprint row appears only when SecurityChecks.isLockEnabled reports true;
        // otherwise it is GONE and cannot be toggled.
        requireView().findViewById<SettingsItemView>(ViewIds.itvFingerprint).visibility = if (SecurityChecks.isLockEnabled(context)) View.VISIBLE else View.GONE
        requireView().findViewById<SettingsItemView>(ViewIds.itvFingerprint).setSwitchChecked(AppPreferences.getFingerprintAuthEnabled())
        requireView().findViewById<SettingsItemView>(ViewIds.itvScreenshotProtection).setSwitchChecked(AppPreferences.getScreenshotProtection())
        requireView().findViewById<SettingsItemView>(ViewIds.itvPowerSave).setSwitchChecked(AccessibilityChecker.isAccessibilityServiceEnabled(context))
        requireView().findViewById<SettingsItemView>(ViewIds.itvDeviceAdmin).setSwitchChecked(AppKit.isDeviceAdminActive(context))
        requireView().findViewById<SettingsItemView>(ViewIds.itvDrawOverlay).setSwitchChecked(PermissionChecker.isPermissionGranted(context))
        // The protect row's summary and its switch both come from the same enable-applock
        // preference, so they always agree after a refresh.
        if (AppPreferences.getEnableApplock()) {
            requireView().findViewById<SettingsItemView>(ViewIds.itvProtect).setDesc(obtainString(R.string.protect_startup_success))
        } else {
            requireView().findViewById<SettingsItemView>(ViewIds.itvProtect).setDesc(obtainString(R.string.protect_stop_success))
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvProtect).setSwitchChecked(AppPreferences.getEnableApplock())
        requireView().findViewById<SettingsItemView>(ViewIds.itvShortExit).setSwitchChecked(AppPreferences.getShortExit())
        // Shows the version code with a "v" prefix; for example, a version code of 42 displays as
        // "v42".
        requireView().findViewById<SettingsItemView>(ViewIds.itvAbout).setDesc("v${SystemInfoUtils.getVersionCode(context)}")
    }

    /**
     * Fills the header with the stored e-mail and avatar. It runs after view creation and on a
     * user-info-changed broadcast.
     */
    private fun refreshUserInfo() {
        val context = keepContext()

        requireView().findViewById<TextView>(ViewIds.txvEmail).text = AppPreferences.getUserEmail()
        // With no stored avatar the app icon is shown and Glide is skipped entirely.
        if (AppPreferences.getUserAvatar().isEmpty()) {
            requireView().findViewById<ImageView>(ViewIds.imvAvatar).setImageDrawable(SystemInfoUtils.getAppIcon(context))
            return
        }

        // The avatar is center-cropped and then circle-cropped, cached on disk for both source and
        // result, and shows the logo while loading or on failure.
        Glide.with(context).load(AppPreferences.getUserAvatar())
            .transform(MultiTransformation(CenterCrop(), CircleCrop()))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.logo)
            .error(R.drawable.logo)
            .into(requireView().findViewById<ImageView>(ViewIds.imvAvatar))
    }

    //<editor-fold desc="Private Method">
    private fun showPermissionDialog() {
        val context = attachContext()

        // Chooses the dialog by the current device-admin state. When admin is active, confirming
        // removes it; when inactive, confirming enters offline mode before opening the system
        // device-admin screen. The switch itself is not changed here; it follows the
        // device-admin-changed broadcast.
        if (AppKit.isDeviceAdminActive(context)) {
            DialogHelper.showDeviceAdminDisabledWarning(context, childFragmentManager) {
                AppKit.removeDeviceAdmin(context)
            }
        } else {
            DialogHelper.showDeviceAdminActivate(context, childFragmentManager) {
                GlobalApp.getInstance().enterOfflineMode()
                AppKit.launchDeviceAdminSettings(context)
            }
        }
    }

    private fun requestUsageAccess() {
        val context = attachContext()

        // When the permission check passes, the app enters offline mode and opens the system
        // usage-access settings. Otherwise PermissionActivity is started with request code 258.
        if (PermissionChecker.isPermissionGranted(context)) {
            GlobalApp.getInstance().enterOfflineMode()
            PermissionChecker.openUsageAccessSettings(context)
        } else {
            PermissionActivity.start(context, 258)
        }
    }

    private fun toggleFingerprint() {
        val context = attachContext()

        // The current state is read from the switch, not from the preference. Turning off always
        // succeeds, but turning on first requires SecurityChecks.isLockAvailable.
        if (requireView().findViewById<SettingsItemView>(ViewIds.itvFingerprint).isSwitchChecked()) {
            requireView().findViewById<SettingsItemView>(ViewIds.itvFingerprint).setSwitchChecked(false)
            AppPreferences.setFingerprintAuthEnabled(false)
        } else {
            if (!SecurityChecks.isLockAvailable(context)) {
                // Without an available fingerprint lock, an enrollment dialog is shown and both
                // the switch and the preference stay off.
                DialogHelper.showFingerprintEnrollRequired(context, childFragmentManager)
                return
            }
            requireView().findViewById<SettingsItemView>(ViewIds.itvFingerprint).setSwitchChecked(true)
            AppPreferences.setFingerprintAuthEnabled(true)
        }
    }

    private fun toggleProtectionService() {
        // Without a host activity the method returns before anything changes, so the UI, the
        // preference and the service stay consistent.
        val activity = getHostActivity() ?: return

        // Each branch runs in the same order: notify SecurityManager, update the row's switch and
        // summary, persist the preference, then stop or start LockService with the host activity.
        if (AppPreferences.getEnableApplock()) {
            SecurityManager.getInstance().notifyLockChanged(false)

            requireView().findViewById<SettingsItemView>(ViewIds.itvProtect).setSwitchChecked(false)
            requireView().findViewById<SettingsItemView>(ViewIds.itvProtect).setDesc(obtainString(R.string.protect_stop_success))
            AppPreferences.setEnableApplock(false)

            LockService.stop(activity)
        } else {
            SecurityManager.getInstance().notifyLockChanged(true)

            requireView().findViewById<SettingsItemView>(ViewIds.itvProtect).setSwitchChecked(true)
            requireView().findViewById<SettingsItemView>(ViewIds.itvProtect).setDesc(obtainString(R.string.protect_startup_success))
            AppPreferences.setEnableApplock(true)
            LockService.start(activity)
        }
    }

    private fun toggleOverlayPermission() {
        val context = attachContext()

        // The choice depends on whether the accessibility service is running. When it is, a
        // warning dialog leads to the accessibility settings after offline mode is entered. When
        // it is not, a guide dialog leads to PermissionActivity with request code 259.
        if (AccessibilityChecker.isServiceRunning(context)) {
            DialogHelper.showPowerSaveDisableWarning(context, childFragmentManager) {
                GlobalApp.getInstance().enterOfflineMode()
                PermissionChecker.openAccessibilitySettings(context)
            }
        } else {
            DialogHelper.showAccessibilityServiceGuide(context, childFragmentManager) {
                PermissionActivity.start(context, 259)
            }
        }
    }

    /**
     * Offline mode is entered before the store page is opened through PathHelper.
     */
    private fun onResetClick() {
        GlobalApp.getInstance().enterOfflineMode()
        PathHelper.openStorePage(attachContext())
    }

    private fun toggleLockMode() {
        // Flips screenshot protection based on the stored preference. Switching it off calls
        // notifyActivitiesResumed; switching it on calls notifyActivitiesPaused.
        if (AppPreferences.getScreenshotProtection()) {
            requireView().findViewById<SettingsItemView>(ViewIds.itvScreenshotProtection).setSwitchChecked(false)
            AppPreferences.setScreenshotProtection(false)
            GlobalApp.getInstance().notifyActivitiesResumed()
        } else {
            requireView().findViewById<SettingsItemView>(ViewIds.itvScreenshotProtection).setSwitchChecked(true)
            AppPreferences.setScreenshotProtection(true)
            GlobalApp.getInstance().notifyActivitiesPaused()
        }
    }

    private fun togglePatternSetting() {
        // Flips the short-exit preference and mirrors the new value on its switch.
        if (AppPreferences.getShortExit()) {
            requireView().findViewById<SettingsItemView>(ViewIds.itvShortExit).setSwitchChecked(false)
            AppPreferences.setShortExit(false)
        } else {
            requireView().findViewById<SettingsItemView>(ViewIds.itvShortExit).setSwitchChecked(true)
            AppPreferences.setShortExit(true)
        }
    }

    private fun openSettingsSubpage() {
        // Logs the "main_subpage_settings" event once, from initData.
        AnalyticsLogger.logStringEvent(attachContext(), "main_subpage_settings")
    }
    //</editor-fold>

    override fun onReceiveIntent(context: Context, intent: Intent) {
        // The base class handles the intent first. The detach check then stops any view lookups
        // after the fragment has left its host, where requireView would throw.
        super.onReceiveIntent(context, intent)
        if (isDetach()) {
            return
        }

        when(intent.action) {
            "com.alvato.applock.ACTION_USER_INFO_CHANGED" -> refreshUserInfo()
            "com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED" -> refreshSecurityItems()
            "com.alvato.applock.ACTION_DEVICE_ADMIN_CHANGED" -> {
                // A missing "EXTRA_VALUE" extra reads as false, so the device-admin switch is
                // shown off.
                val isActive = intent.getBooleanExtra("EXTRA_VALUE", false)
                requireView().findViewById<SettingsItemView>(ViewIds.itvDeviceAdmin).setSwitchChecked(isActive)
            }
            "com.alvato.applock.ACTION_POWER_SAVE_CHANGED" -> {
                // The same default applies here. A false value also shows the disabled toast, with
                // the protect string substituted into its format.
                val isActive = intent.getBooleanExtra("EXTRA_VALUE", false)
                requireView().findViewById<SettingsItemView>(ViewIds.itvPowerSave).setSwitchChecked(isActive)
                if (isActive) {
                    showToast(R.string.power_save_mode_success)
                } else {
                    showToast(String.format(getString(R.string.power_save_mode_disabled), getString(R.string.protect)))
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        // prepareDataLoad has an empty body, so this step only logs the subpage event.
        prepareDataLoad()
        openSettingsSubpage()
    }

    override fun initToolbar() {
        super.initToolbar()
        // The toolbar from this layout becomes the support action bar, which lets the options menu
        // below attach to it.
        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
    }

    private fun prepareDataLoad() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first ensures that only this screen's menu resource is shown.
        menu.clear()
        inflater.inflate(R.menu.menu_settings_key, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings_key, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcaster.unregisterReceiver2(receiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is reported as handled without any action being taken.
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)

        // Delayed re-check of the overlay permission switch
        if (msg.what == 16) {
            // Re-reads the permission for message code 16, which onStart posts.
            requireView().findViewById<SettingsItemView>(ViewIds.itvDrawOverlay).setSwitchChecked(PermissionChecker.isPermissionGranted(attachContext()))
        }
    }

    override fun onStart() {
        super.onStart()

        // The overlay switch is checked immediately and again 1500 ms later through handler
        // message 16. This picks up a permission granted in system settings just before returning.
        requireView().findViewById<SettingsItemView>(ViewIds.itvDrawOverlay).setSwitchChecked(PermissionChecker.isPermissionGranted(attachContext()))
        obtainHandler().replaceDelayedMessage(16, 1500L)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters: listeners and row visibility come first, then the receiver is registered,
        // and then the refreshes run, which set fingerprint visibility and all switch states.
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
        registerReceiver()

        refreshSecurityItems()
        refreshUserInfo()
    }

    private fun registerReceiver() {
        // Only these four actions reach the receiver; onReceiveIntent handles exactly this set.
        val filter = IntentFilter().apply {
            addAction("com.alvato.applock.ACTION_USER_INFO_CHANGED")
            addAction("com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED")
            addAction("com.alvato.applock.ACTION_DEVICE_ADMIN_CHANGED")
            addAction("com.alvato.applock.ACTION_POWER_SAVE_CHANGED")
        }

        LocalBroadcaster.registerReceiver2(receiver, filter)
    }

    private fun bindClickListeners() {
        // The usage-access row is shown only on API 23 and above; below that it is GONE.
        requireView().findViewById<SettingsItemView>(ViewIds.itvDrawOverlay).visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.VISIBLE else View.GONE
        // The language row is always hidden here, so its listener below cannot be triggered from
        // this screen.
        requireView().findViewById<SettingsItemView>(ViewIds.itvLanguage).visibility = View.GONE

        // Rows that lead to another screen start that activity with the context. Toggle rows call
        // the private handlers above, which read and write preferences themselves.
        requireView().findViewById<SettingsItemView>(ViewIds.itvUnlockSetting).setOnClickListener {
            UnlockSettingActivity.start(attachContext())
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvSecuritySettings).setOnClickListener {
            SecuritySettingsActivity.start(attachContext())
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvFingerprint).setOnClickListener {
            toggleFingerprint()
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvBreakin).setOnClickListener {
            BreakinActivity.start(attachContext())
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvSecdoor).setOnClickListener {
            SecdoorActivity.start(attachContext())
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvPowerSave).setOnClickListener {
            toggleOverlayPermission()
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvDeviceAdmin).setOnClickListener {
            showPermissionDialog()
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvDrawOverlay).setOnClickListener {
            requestUsageAccess()
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvProtect).setOnClickListener {
            toggleProtectionService()
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvShortExit).setOnClickListener {
            togglePatternSetting()
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvScreenshotProtection).setOnClickListener {
            toggleLockMode()
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvStorePage).setOnClickListener {
            onResetClick()
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvLanguage).setOnClickListener {
            LanguagesActivity.start(attachContext())
        }
        requireView().findViewById<SettingsItemView>(ViewIds.itvAbout).setOnClickListener {
            AboutActivity.start(attachContext())
        }
    }
}

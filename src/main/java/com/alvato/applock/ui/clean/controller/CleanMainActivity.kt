/*
 * Hub of the clean feature. Each inherited callback first runs its parent logic, then opens one
 * sub-screen for a result with its own request code: 16 for junk after permission is granted, up
 * to 21 for boost. Distinct codes let returned results be told apart.
 */
package com.alvato.applock.ui.clean.controller

import android.os.Bundle
import com.alvato.applock.ui.boost.controller.SBoostFlowActivity
import analytics.AnalyticsLogger
import app.ui.base.Marker

class CleanMainActivity : CleanMainActivity2(), Marker {

    override fun onPermissionGranted() {
        super.onPermissionGranted()

        CleanJunkActivity.start(this, 16)
    }

    override fun onAppDatumsClicked() {
        super.onAppDatumsClicked()
        // Only the app data screen receives input from here, the viewModel's list passed through
        // AppDatumsActivity.start.
        AppDatumsActivity.start(this, 17, viewModel.getAppDatums())
    }

    override fun onBigFilesClicked() {
        super.onBigFilesClicked()
        BigFilesActivity.start(this, 18)
    }

    override fun onVideoListClicked() {
        super.onVideoListClicked()
        VideoListActivity.start(this, 19)
    }

    override fun onApkListClicked() {
        super.onApkListClicked()
        ApkListActivity.start(this, 20)
    }

    override fun onBoostClicked() {
        super.onBoostClicked()
        SBoostFlowActivity.startForResult(this, 21)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.logEvent(this, "clean_main_pv")
    }

}

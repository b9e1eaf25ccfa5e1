/*
 * Routes each entry on the main cleaning screen to its own screen and logs a page-view event on
 * creation. Every handler lets the parent's version run before it launches anything.
 */
package com.alvato.applock.ui.clean.controller.open

import android.os.Bundle
import analytics.AnalyticsLogger
import app.ui.base.FadeThemed
import com.alvato.applock.ui.boost.controller.RBoostFlowActivity
import com.alvato.applock.ui.clean.controller.CleanMainActivity2

class CleanMainActivity : CleanMainActivity2(), FadeThemed {
    /**
     * Each handler launches its screen for a result with its own request code: 21 boost, 18 big
     * files, 20 APKs, 19 videos, 17 app data and 16 junk.
     */
    override fun onBoostClicked() {
        super.onBoostClicked()

        RBoostFlowActivity.startForResult(this, 21)
    }

    override fun onBigFilesClicked() {
        super.onBigFilesClicked()

        BigFilesActivity.start(this, 18)
    }

    override fun onApkListClicked() {
        super.onApkListClicked()

        ApkListActivity.start(this, 20)
    }

    override fun onVideoListClicked() {
        super.onVideoListClicked()

        VideoListActivity.start(this, 19)
    }

    override fun onAppDatumsClicked() {
        super.onAppDatumsClicked()

        // Only this launch carries data: the view model's app data list goes to
        // AppDatumsActivity.start, which puts it in GlobalApp.shared.
        AppDatumsActivity.start(this, 17, viewModel.getAppDatums())
    }

    /**
     * The junk screen opens only after the parent reports that permission was granted, not
     * directly from a click.
     */
    override fun onPermissionGranted() {
        super.onPermissionGranted()

        CleanJunkActivity.start(this, 16)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsLogger.logEvent(this, "clean_main2_pv")
    }

}

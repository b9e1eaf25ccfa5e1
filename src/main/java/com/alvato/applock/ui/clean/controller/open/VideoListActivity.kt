/*
 * Opens the video cleaning screen for a result and logs a page-view event on creation. When
 * cleaning is confirmed, it passes the selected names to CleanFlowActivity.
 */
package com.alvato.applock.ui.clean.controller.open

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import analytics.AnalyticsLogger
import app.ui.base.FadeThemed
import com.alvato.applock.ui.clean.controller.CleanVideoListActivity

class VideoListActivity : CleanVideoListActivity(), FadeThemed {
    companion object {
        fun start(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, VideoListActivity::class.java), requestCode)
        }
    }

    /**
     * Uses this package's CleanFlowActivity with request code 16, which stores the names in
     * GlobalApp.shared before launching.
     */
    override fun onCleanConfirmed() {
        CleanFlowActivity.start(this, 16, adapter.getSelectedNames())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsLogger.logEvent(this, "clean_videos2_pv")
    }

}

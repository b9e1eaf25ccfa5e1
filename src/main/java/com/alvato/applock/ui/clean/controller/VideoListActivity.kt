/*
 * Lists video files for cleaning. It is opened for a result from an activity or a fragment, and a
 * confirmed clean passes the adapter's selected names to CleanFlowActivity. onCreate logs a page
 * view.
 */
package com.alvato.applock.ui.clean.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import analytics.AnalyticsLogger
import app.ui.base.Marker

class VideoListActivity : CleanVideoListActivity(), Marker {
    override fun onCleanConfirmed() {
        // The selected names serve as the path list for the clean flow, whose result returns here
        // with request code 16.
        val list = adapter.getSelectedNames()
        CleanFlowActivity.start(this, 16, list)
    }

    companion object Launcher {

        fun start(act: Activity, requestCode: Int) {
            val intent = Intent(act, VideoListActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }

        fun startFromFragment(ctx: Context, fragment: Fragment, requestCode: Int) {
            val intent = Intent(ctx, VideoListActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.logEvent(this, "clean_videos_pv")
    }
}

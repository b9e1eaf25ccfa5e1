/*
 * Junk scan screen that is opened for a result from an activity or a fragment. When a clean
 * session starts, it hands the adapter's selected paths on to CleanFlowActivity. onCreate logs a
 * page view.
 */
package com.alvato.applock.ui.clean.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import analytics.AnalyticsLogger
import app.ui.base.Marker

class CleanJunkActivity : CleanJunkActivity2(), Marker {

    override fun startCleanSession() {
        // The parent's session setup runs first, then the selected paths are forwarded to
        // CleanFlowActivity with request code 16.
        super.startCleanSession()

        val list = adapter.getSelectedPaths()
        CleanFlowActivity.start(this, 16, list)
    }

    companion object Launcher {
        fun start(act: Activity, requestCode: Int) {
            val intent = Intent(act, CleanJunkActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }

        fun startFromFragment(ctx: Context, fragment: Fragment, requestCode: Int) {
            val intent = Intent(ctx, CleanJunkActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.logEvent(this, "clean_junk_pv")
    }
}

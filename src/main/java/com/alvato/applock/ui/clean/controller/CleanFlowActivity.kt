/*
 * Entry point for the clean process. start puts the path list into GlobalApp.store under
 * EXTRA_PATHS and then opens the screen for a result; the work itself is inherited from
 * CleanFlowActivity2, and onCreate logs a page view.
 */
package com.alvato.applock.ui.clean.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import analytics.AnalyticsLogger
import app.ui.base.Marker
import com.alvato.applock.app.GlobalApp

class CleanFlowActivity : CleanFlowActivity2(), Marker {

    companion object Launcher {
        fun start(act: Activity, requestCode: Int, paths: List<String>) {
            val intent = Intent(act, CleanFlowActivity::class.java)
            GlobalApp.store.put("EXTRA_PATHS", paths)
            act.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.logEvent(this, "clean_flow_pv")
    }
}

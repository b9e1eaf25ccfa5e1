/*
 * Starts the clean flow screen for a result with a list of paths and logs a page-view event once
 * it is created.
 */
package com.alvato.applock.ui.clean.controller.open

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import analytics.AnalyticsLogger
import app.ui.base.FadeThemed
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.ui.clean.controller.CleanFlowActivity2

class CleanFlowActivity: CleanFlowActivity2(), FadeThemed {
    companion object {
        fun start(act: Activity, requestCode: Int, paths: List<String>) {
            // Paths go into GlobalApp.shared under EXTRA_PATHS before the launch, because the
            // Intent itself carries no extras.
            GlobalApp.shared.put("EXTRA_PATHS", paths)
            act.startActivityForResult(Intent(act, CleanFlowActivity::class.java), requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsLogger.logEvent(this, "clean_flow2_pv")
    }
}

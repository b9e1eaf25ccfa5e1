/*
 * Opens the junk cleaning screen for a result and logs a page-view event on creation. When a clean
 * session starts, the selected paths are handed to a clean flow.
 */
package com.alvato.applock.ui.clean.controller.open

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import analytics.AnalyticsLogger
import app.ui.base.Marker
import com.alvato.applock.ui.clean.controller.CleanJunkActivity2

class CleanJunkActivity : CleanJunkActivity2(), Marker {
    companion object {
        fun start(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, CleanJunkActivity::class.java), requestCode)
        }
    }



    /**
     * Runs the parent's session start first, then opens the controller package's CleanFlowActivity
     * with the adapter's selected paths and request code 16.
     */
    override fun startCleanSession() {
        super.startCleanSession()

        com.alvato.applock.ui.clean.controller.CleanFlowActivity.start(this, 16, adapter.getSelectedPaths())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsLogger.logEvent(this, "clean_junk2_pv")
    }
}

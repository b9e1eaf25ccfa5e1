/*
 * Opens the big files cleaning screen for a result and logs a page-view event on creation. The
 * confirmed selection is forwarded to a clean flow.
 */
package com.alvato.applock.ui.clean.controller.open

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import analytics.AnalyticsLogger
import app.ui.base.FadeThemed
import com.alvato.applock.ui.clean.controller.BigFilesCleanController

class BigFilesActivity : BigFilesCleanController(), FadeThemed {
    companion object {
        fun start(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, BigFilesActivity::class.java), requestCode)
        }
    }

    override fun onCleanConfirmed() {
        // The name is fully qualified, so it resolves to CleanFlowActivity in the controller
        // package. The selected names go with request code 16.
        com.alvato.applock.ui.clean.controller.CleanFlowActivity.start(this, 16, adapter.getSelectedNames())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsLogger.logEvent(this, "clean_big_files2_pv")
    }
}

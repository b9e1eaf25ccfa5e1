/*
 * Opens the APK list cleaning screen for a result and logs a page-view event on creation. When
 * cleaning is confirmed, it hands the selected names on to CleanFlowActivity.
 */
package com.alvato.applock.ui.clean.controller.open

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import analytics.AnalyticsLogger
import app.ui.base.FadeThemed
import com.alvato.applock.ui.clean.controller.ApkCleanController

class ApkListActivity : ApkCleanController(), FadeThemed {
    companion object {
        fun start(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, ApkListActivity::class.java), requestCode)
        }
    }

    /**
     * Passes the adapter's selected names to the clean flow with request code 16.
     */
    override fun onCleanConfirmed() {
        CleanFlowActivity.start(this, 16, adapter.getSelectedNames())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsLogger.logEvent(this, "clean_apks2_pv")
    }

}

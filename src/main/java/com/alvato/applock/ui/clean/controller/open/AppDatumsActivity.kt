/*
 * Opens the app data cleaning screen for a result with a list of FileItem entries. It logs a
 * page-view event on creation and sends the confirmed selection to CleanFlowActivity.
 */
package com.alvato.applock.ui.clean.controller.open

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import analytics.AnalyticsLogger
import app.download.ui.FileItem
import app.ui.base.FadeThemed
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.ui.clean.controller.AppDatumsCleanController

class AppDatumsActivity : AppDatumsCleanController(), FadeThemed {
    companion object {
        fun start(act: Activity, requestCode: Int, list: List<FileItem>) {
            // The list is stored in GlobalApp.shared under EXTRA_FILES before the launch. The
            // Intent itself carries no extras, so the list reaches the screen only through that
            // store.
            GlobalApp.shared.put("EXTRA_FILES", list)

            act.startActivityForResult(Intent(act, AppDatumsActivity::class.java), requestCode)
        }
    }

    override fun onCleanConfirmed() {
        CleanFlowActivity.start(this, 16, adapter.getSelectedNames())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsLogger.logEvent(this, "clean_app_datums2_pv")
    }
}

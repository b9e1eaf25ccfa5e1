/*
 * Shows application data entries for cleaning. Its launchers put the caller's FileItem list into
 * GlobalApp.store under EXTRA_FILES instead of the Intent, then start the screen for a result. A
 * confirmed clean forwards the adapter's selected names to CleanFlowActivity with request code 16,
 * and onCreate logs a page view.
 */
package com.alvato.applock.ui.clean.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import analytics.AnalyticsLogger
import app.download.ui.FileItem
import app.ui.base.Marker
import com.alvato.applock.app.GlobalApp

class AppDatumsActivity : AppDatumsCleanController(), Marker {

    override fun onCleanConfirmed() {
        val list = adapter.getSelectedNames()
        CleanFlowActivity.start(this, 16, list)
    }

    companion object Launcher {

        fun start(act: Activity, requestCode: Int, list: List<FileItem>) {
            val intent = Intent(act, AppDatumsActivity::class.java)
            // The list is stored before the activity is started and travels outside the Intent
            // extras.
            GlobalApp.store.put("EXTRA_FILES", list)
            act.startActivityForResult(intent, requestCode)
        }

        fun startFromFragment(ctx: Context, fragment: Fragment, requestCode: Int, list: List<FileItem>) {
            val intent = Intent(ctx, AppDatumsActivity::class.java)
            GlobalApp.store.put("EXTRA_FILES", list)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.logEvent(this, "clean_app_datums_pv")
    }
}

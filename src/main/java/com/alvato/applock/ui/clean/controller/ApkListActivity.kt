/*
 * Lists APK files for cleaning. The launchers open it for a result from an activity or a fragment,
 * and once the inherited controller confirms a clean, the adapter's selected names go to
 * CleanFlowActivity under request code 16. onCreate logs a page view.
 */
package com.alvato.applock.ui.clean.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import analytics.AnalyticsLogger
import app.ui.base.Marker

class ApkListActivity : ApkCleanController(), Marker {

    override fun onCleanConfirmed() {
        val list = adapter.getSelectedNames()
        CleanFlowActivity.start(this, 16, list)
    }

    companion object Launcher {

        fun start(act: Activity, requestCode: Int) {
            val intent = Intent(act, ApkListActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }

        /**
         * The result returns to the fragment's onActivityResult; ctx is used only to build the
         * intent.
         */
        fun startFromFragment(ctx: Context, fragment: Fragment, requestCode: Int) {
            val intent = Intent(ctx, ApkListActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.logEvent(this, "clean_apks_pv")
    }
}

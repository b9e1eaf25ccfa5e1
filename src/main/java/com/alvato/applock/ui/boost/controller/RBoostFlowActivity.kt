/*
 * Boost flow that BoostActivity opens for a result; it adds only a page-view event to the shared
 * base flow.
 */
package com.alvato.applock.ui.boost.controller

import analytics.AnalyticsLogger
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.ui.base.FadeThemed

class RBoostFlowActivity : BoostFlowBaseActivity(), FadeThemed {
    companion object Launcher {
        fun startForResult(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, RBoostFlowActivity::class.java), requestCode)
        }
    }


    private fun trackFlowPageView() {
        AnalyticsLogger.instance.logStringEvent(this, "boost_out_flow_pv")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base setup runs first, so the event is logged after the layout is built and the flow
        // has begun.
        super.onCreate(savedInstanceState)
        trackFlowPageView()
    }
}

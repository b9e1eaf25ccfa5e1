/*
 * Boost flow with three launch paths: a plain start with no result, and two ways to start it for a
 * result. It adds only its own page-view event to the shared base flow.
 */
package com.alvato.applock.ui.boost.controller

import analytics.AnalyticsLogger
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.ui.base.Marker

class SBoostFlowActivity : BoostFlowBaseActivity(), Marker {
    companion object Launcher {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, SBoostFlowActivity::class.java))
        }

        fun startForResult(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, SBoostFlowActivity::class.java), requestCode)
        }

        /**
         * Started through the fragment, so the result is delivered to the fragment's
         * onActivityResult; ctx only builds the intent.
         */
        fun startForResultFromFragment(ctx: Context, fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(ctx, SBoostFlowActivity::class.java), requestCode)
        }
    }

    private fun trackFlowPageView() {
        AnalyticsLogger.instance.logStringEvent(this, "boost_in_flow_pv")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged after the base onCreate, once the layout and flow are set up.
        trackFlowPageView()
    }

}

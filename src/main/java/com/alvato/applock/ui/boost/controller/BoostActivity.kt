/*
 * Shows the boost screen: the clean button opens RBoostFlowActivity for a result, and a returning
 * result refreshes the memory gauge. onCreate sets the layout before wiring clicks, because the
 * listeners look views up by id.
 */
package com.alvato.applock.ui.boost.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import analytics.AnalyticsLogger
import app.ui.base.FadeThemed
import com.alvato.applock.R
import com.alvato.applock.modules.secdoor.view.SecdoorLogoView
import com.alvato.applock.ui.boost.view.BoostGaugeView
import com.alvato.applock.ui.secdoor.controller.SecdoorBaseActivity
import com.alvato.support.core.exts.setupStatusBar

class BoostActivity : SecdoorBaseActivity(), FadeThemed {

    companion object Launcher {
        /**
         * Request code sent to RBoostFlowActivity and matched in onActivityResult; the two uses
         * must stay equal, or the gauge refresh never runs.
         */
        private const val REQUEST_BOOST_FLOW = 16

        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, BoostActivity::class.java))
        }
    }

    private fun trackPageView() {
        AnalyticsLogger.instance.logStringEvent(this, "boost_pv")
    }

    private fun setupClickListeners() {
        findViewById<TextView>(R.id.btnClean).setOnClickListener {
            RBoostFlowActivity.startForResult(this, REQUEST_BOOST_FLOW)
            AnalyticsLogger.instance.logStringEvent(this, "boost_pc")
        }

        // The logo view's completion hands off to the inherited applyLock.
        findViewById<SecdoorLogoView>(R.id.logoView).setCompleteAction {
            applyLock()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so the gauge re-reads memory info even when the flow returns
        // RESULT_CANCELED.
        when (requestCode) {
            REQUEST_BOOST_FLOW -> {
               findViewById<BoostGaugeView>(R.id.gaugeView).updateMemoryInfo()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar is styled here only when canUseTranslucent returns false.
        if (!canUseTranslucent()) setupStatusBar()
        // Must come before setupViews and setupClickListeners, since findViewById returns null
        // until the layout is set.
        setContentView(R.layout.activity_boost)

        setupViews()
        setupClickListeners()
        trackPageView()
    }

    private fun setupViews() {
    }
}

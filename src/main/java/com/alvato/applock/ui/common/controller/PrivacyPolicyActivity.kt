/*
 * Shows the privacy policy page in a web view provided by SystemWebViewController, with a toolbar
 * for back navigation and a progress bar driven by page loading. onCreate inflates the layout
 * first because the toolbar and web setup look up views in it, and then records a page view.
 */
package com.alvato.applock.ui.common.controller

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R
import com.alvato.applock.R.id as ViewIds
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import web.view.controller.SystemWebViewController

class PrivacyPolicyActivity: BaseActivity(), Marker {
    companion object Launcher {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, PrivacyPolicyActivity::class.java))
        }
    }

    /**
     * Built lazily on its first use in initWebView, after the layout exists.
     */
    private val presenter: SystemWebViewController by lazy {
        SystemWebViewController(this)
    }

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "privacy_policy_pv")
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // Index 0 places the web content first in the frame, beneath any later children.
        findViewById<FrameLayout>(ViewIds.flWebContainer).addView(presenter.getContainer(), 0)

        presenter.setProgressListener {
            // Progress 100 hides the bar, and any other value shows it and sets its progress, so a
            // later load that restarts below 100 shows the bar again.
            if (it == 100) {
                findViewById<ProgressBar>(ViewIds.pbLoadProgress).visibility = View.GONE
            } else {
                findViewById<ProgressBar>(ViewIds.pbLoadProgress).visibility = View.VISIBLE
                findViewById<ProgressBar>(ViewIds.pbLoadProgress).progress = it
            }
        }

        presenter.loadUrl("https://vendor.example/privacy.html")
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        setupToolbar()
        initWebView()
        trackPageView()
    }

}

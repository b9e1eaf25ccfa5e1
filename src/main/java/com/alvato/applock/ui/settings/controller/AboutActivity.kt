/*
 * Shows the app's about screen. onCreate inflates the layout, makes the toolbar arrow act as back,
 * wires the feedback row to an email and the privacy link to its screen, sets the app icon, logs
 * an "about_pv" page view and fills in the version name. Other screens open it through
 * Launcher.start.
 */
package com.alvato.applock.ui.settings.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import analytics.AnalyticsLogger
import app.helper.AppKit
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.util.SystemInfoUtils
import com.alvato.applock.R
import com.alvato.applock.ui.common.controller.PrivacyPolicyActivity
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity(), Marker {

    companion object Launcher {

        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, AboutActivity::class.java))
        }
    }

    private fun setupVersion() {
        // A version name of 2.3.1 is shown as v2.3.1.
        val version = "v${SystemInfoUtils.getVersionName(this)}"
        txvVersion.text = version
    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "about_pv")
    }

    private fun bindClicks() {
        findViewById<LinearLayout>(R.id.wdgFeedback).setOnClickListener {
            AppKit.sendFeedbackEmail(this)
        }
        findViewById<TextView>(R.id.txvPrivacyPolicy).setOnClickListener {
            PrivacyPolicyActivity.start(this)
        }
        imvAppIcon.setImageDrawable(SystemInfoUtils.getAppIcon(this))
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the helpers run, because the synthetic view properties and
        // findViewById calls they use resolve against activity_about.
        setContentView(R.layout.activity_about)

        initToolbar()
        bindClicks()
        trackPageView()
        setupVersion()
    }
}

/*
 * Displays the user agreement URL from AppKit in a plain WebView with JavaScript on, under a
 * toolbar that navigates back. onCreate sets the layout before setupToolbar and initWebView look
 * up views, and then logs a page view.
 */
package com.alvato.applock.ui.common.controller

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R
import com.alvato.applock.R.id as ViewIds
import app.helper.AppKit
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger

class UserAgreementActivity: BaseActivity(), Marker {

    // returns null when the WebView cannot be created
    private fun createWebView(): WebView? {
        var web: WebView? = null
        // Any Throwable from the constructor is swallowed so the screen can still open.
        try {
            web = WebView(this)
        } catch (e: Throwable) {}
        return web
    }

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "user_agreement_pv")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // Without a WebView the container stays empty, while the toolbar and page-view tracking
        // still work.
        val webView = createWebView() ?: return

        findViewById<FrameLayout>(ViewIds.flWebContainer).addView(webView, 0)

        val settings = webView.settings
        // A default WebViewClient keeps link navigation inside this view rather than handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        settings.javaScriptEnabled = true
        webView.loadUrl(AppKit.getUserAgreementUrl(this))
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)
        setupToolbar()
        initWebView()
        trackPageView()
    }

}

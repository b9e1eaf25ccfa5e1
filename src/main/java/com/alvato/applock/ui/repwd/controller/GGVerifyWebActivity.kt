/*
 * Shows a verification web page and confines its navigation to a small set of domains. start
 * launches it for a result. onCreate builds the toolbar, adds the controller's view, ties load
 * progress to a progress bar, installs a URL interceptor and loads the page named in string
 * resources, then logs a page view. The interceptor stops any load whose URL isAllowedUrl rejects.
 * This activity sets no result, so the caller always receives RESULT_CANCELED.
 */
package com.alvato.applock.ui.repwd.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.blankj.utilcode.util.LogUtils
import com.alvato.applock.R
import java.util.Locale
import app.ui.base.BaseActivity
import app.ui.base.FadeThemed
import app.auth.google.GoogleVerifyWebController
import analytics.AnalyticsLogger

class GGVerifyWebActivity : BaseActivity(), FadeThemed {
    companion object {
        fun start(act: Activity, requestCode: Int) {
            val intent = Intent(act, GGVerifyWebActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }
    }
    private val webController by lazy {
        GoogleVerifyWebController(this)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gg_verify_web)

        setupToolbar()
        setupWebView()
        setupOptional()
        trackPageView()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolBar))
        findViewById<Toolbar>(R.id.toolBar).setNavigationOnClickListener { finish() }
    }

    private fun setupWebView() {
        // Index 0 keeps the web view beneath the progress bar.
        findViewById<FrameLayout>(R.id.webContainer).addView(webController.contentView, 0)
        webController.setProgressListener { progress ->
            if (progress == 100) {
                findViewById<ProgressBar>(R.id.pbLoadProgress).visibility = View.GONE
            } else {
                findViewById<ProgressBar>(R.id.pbLoadProgress).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.pbLoadProgress).progress = progress
            }
        }

        // This runs for each URL the controller passes in, including later navigations.
        webController.setUrlInterceptor { view, url ->
            if (!isAllowedUrl(url)) {
                view.stopLoading()
            }
        }

        // The verify page is a setting: the vendor's sign-in page is not part of this build.
        webController.loadUrl(getString(R.string.verify_page_url))
    }
    private fun setupOptional() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webController.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        if (webController.handleBackPressed()) return
        super.onBackPressed()
    }

    private fun isAllowedUrl(url: String): Boolean {
        try {
            // An empty URL or about:blank skips the host check and is allowed.
            if (url.isNotEmpty() && "about:blank" != url.lowercase(Locale.getDefault())) {
                run {
                    val uri = Uri.parse(url)

                    // A URL with no host skips the domain test and is allowed.
                    uri.host?.let { host ->
                        LogUtils.e("GGVerifyWebActivity", "host:$host")
                        // A host is rejected only when it belongs to neither domain, for example
                        // "example.org".
                        if (!isHostInDomain(host, "google.com") && !isHostInDomain(host, "vendor.example")) return false
                    }
                }
            }
            return true
        } catch (e: Exception) {
        }
        // Reached only when parsing throws, so a URL that cannot be parsed has its load stopped.
        return false
    }

    private fun isHostInDomain(host: String, domain: String): Boolean {
        // Matches the domain itself or any subdomain. "accounts.google.com" ends with
        // ".google.com" and passes. "evilgoogle.com" neither equals the domain nor ends with
        // ".google.com", so it fails.
        return host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)
    }

    private fun trackPageView() {
        AnalyticsLogger.instance.logPageView(this, "gmail_verify_pv")
    }
}

/*
 * Runs a sign-in web page for verification and returns RESULT_OK when that page reports
 * completion. start launches it for a result. onCreate adds the page's view, ties load progress to
 * a progress bar, registers the completion block, calls load and then logs a page view. Results
 * and back presses go to the page object first.
 */
package com.alvato.applock.ui.repwd.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R
import app.broadcast.AppPreferences
import app.ui.base.BaseActivity
import app.ui.base.FadeThemed
import analytics.AnalyticsLogger
import signin.webview.SignInWebPage

class HWVerifyWebActivity : BaseActivity(), FadeThemed {

    companion object {
        fun start(act: Activity, requestCode: Int) {
            val intent = Intent(act, HWVerifyWebActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }
    }
    /**
     * Read once, from AppPreferences.getUserEmail(), on first access, and passed to SignInWebPage.
     */
    private val verifyUrl by lazy {
        AppPreferences.getUserEmail()
    }
    /**
     * Created lazily, when setupWebView first reads contentView, so verifyUrl is read at that
     * point too.
     */
    private val webController by lazy {
        SignInWebPage(this, verifyUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_hw_verify_web)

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
        findViewById<FrameLayout>(R.id.webContainer).addView(webController.contentView, 0)

        webController.setProgressListener { progress ->
            if (progress == 100) {
                findViewById<ProgressBar>(R.id.pbLoadProgress).visibility = View.GONE
            } else {
                findViewById<ProgressBar>(R.id.pbLoadProgress).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.pbLoadProgress).progress = progress
            }

        }
        // Only this block sets RESULT_OK. Leaving by the toolbar or the back key gives the caller
        // RESULT_CANCELED.
        webController.runBlock {
            setResult(Activity.RESULT_OK)
            finish()
        }
        // load comes after both callbacks are registered, so no progress update or completion
        // signal is missed.
        webController.load()
    }

    private fun setupOptional() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webController.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // A true return means the page handled the press, for example by going back in its own
        // history.
        if (webController.handleBackPressed()) return
        super.onBackPressed()
    }

    private fun trackPageView() {
        AnalyticsLogger.instance.logPageView(this, "huawei_verify_pv")
    }
}

/*
 * Hosts a Google sign-in web flow and returns the signed-in user's email to the activity that
 * started it. onCreate adds the controller's web view, registers this activity as its listener,
 * ties page-load progress to a progress bar and loads the auth URL. When the controller reports an
 * access token, onAccessToken fetches the user info. On success it finishes with RESULT_OK and the
 * email under EXTRA_EMAIL. On failure it only finishes. Activity results and back presses go to
 * the controller first.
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
import app.ui.base.BaseActivity
import app.ui.base.FadeThemed
import app.auth.google.GoogleAuthWebController
import app.account.UserInfoFetcher
import app.log.AppLogger

class GGAuthWebActivity : BaseActivity(), FadeThemed, GoogleAuthWebController.AuthListener {
    private val webController: GoogleAuthWebController by lazy {
        GoogleAuthWebController(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gg_auth_web)

        setupToolbar()
        setupWebView()
        setupOptional()
        setupDefaults()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolBar))
        findViewById<Toolbar>(R.id.toolBar).setNavigationOnClickListener { finish() }
    }

    private fun setupWebView() {
        // Index 0 puts the web view beneath the container's other children; -1 is MATCH_PARENT for
        // both width and height.
        findViewById<FrameLayout>(R.id.webContainer).addView(webController.contentView, 0, FrameLayout.LayoutParams(-1, -1))

        // The listener and the progress callback are registered before loadUrl, so both are in
        // place when loading starts.
        webController.setListener(this)

        webController.setProgressListener { progress ->
            if (progress == 100) {
                findViewById<ProgressBar>(R.id.pbLoadProgress).visibility = View.GONE
            } else {
                findViewById<ProgressBar>(R.id.pbLoadProgress).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.pbLoadProgress).progress = progress
            }
        }

        webController.loadUrl(UserInfoFetcher.getAuthUrl())
    }

    private fun setupOptional() {}
    private fun setupDefaults() {}

    private fun finishWithEmail(email: String) {
        AppLogger.log("GGAuthWebActivity", "Email:$email")
        // The email goes back under the "EXTRA_EMAIL" key, so callers must read that exact key.
        val intent = Intent()
        intent.putExtra("EXTRA_EMAIL", email)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webController.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // A true return means the controller consumed the press, and the activity stays open.
        if (webController.handleBackPressed()) return
        super.onBackPressed()
    }


    override fun onAccessToken(token: String) {
        AppLogger.log("GGAuthWebActivity", "onAuthSucceed")
        showLoading(false)
        // The first lambda receives the email and the second runs on failure. Both close the
        // loading indicator before finishing. The failure path sets no result, so the caller sees
        // RESULT_CANCELED.
        UserInfoFetcher.fetchUserInfo(token, {
            closeLoading()
            finishWithEmail(it)
        }, {
            closeLoading()
            finish()
        })
    }
}

/*
 * Offers three ways to prove identity before the lock is reset: typing the stored security answer,
 * a web account check started for a result, or a biometric prompt. Every success path ends in
 * onVerifySucceeded, which opens the pattern setup screen and finishes this one. onCreate must set
 * the layout before the helpers run, because each of them finds views by id. The answer field's
 * watcher keeps the verify button enabled only while text is present, and the biometric callback
 * moves back to the main thread before touching the UI.
 */
package com.alvato.applock.ui.repwd.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricPrompt
import androidx.core.view.isVisible
import com.blankj.utilcode.util.KeyboardUtils
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.ui.lock.controller.PatternSettingActivity
import com.alvato.support.core.exts.getTextSafe
import com.alvato.support.core.exts.showToast
import app.helper.AppKit
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.ui.base.BaseActivity
import app.ui.base.FadeThemed
import analytics.AnalyticsLogger
import app.log.Logger
import fingerprint.lock.SecurityChecks

class ResetPwdActivity : BaseActivity(), FadeThemed, TextWatcher {
    companion object Launcher {
        fun start(ctx: Context) {
            val intent = Intent(ctx, ResetPwdActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    /**
     * The stored answer is read only once, on the first comparison in checkAnswer, through
     * AnswerSupplier. A change to the preference while this screen is open is not seen.
     */
    private val securityAnswer: String by lazy(AnswerSupplier.instance)

    private fun bindAccountInfo() {
        findViewById<TextView>(R.id.txvAccount).text = AppPreferences.getUserEmail()
        findViewById<TextView>(R.id.txvQuestion).text = AppPreferences.getSecurityQuestion()
        // The question row shows only when an answer was saved. The fingerprint row below needs
        // both the lock to be enabled and the preference that allows a fingerprint reset.
        findViewById<LinearLayout>(R.id.itvQuestion).isVisible = AppPreferences.hasSecurityAnswer()

        findViewById<LinearLayout>(R.id.fingerprintView).isVisible =
            SecurityChecks.isLockEnabled(this) && AppPreferences.getFingerprintRepwd()
    }

    private fun verifyFingerprint() {
        // When no biometric is available, a dialog asks the user to enroll instead of showing a
        // prompt.
        if (!SecurityChecks.isLockAvailable(this)) {
            DialogHelper.showFingerprintEnrollRequired(this, supportFragmentManager)
        } else {
            val executor = GlobalApp.getInstance().getExecutor()
            val authCallback = AuthCallback()
            // Callbacks arrive on the app executor, which is why AuthCallback posts its UI work
            // through runOnUiThread.
            val biometricPrompt = BiometricPrompt(this, executor, authCallback)
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.fingerprint_verify))
                .setNegativeButtonText(getString(android.R.string.cancel))
                .build()

            biometricPrompt.authenticate(promptInfo)

            // This event is logged when the prompt is shown, not when authentication succeeds.
            AnalyticsLogger.logEvent(this, "forgot_verify_fp")
        }
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "forget_pwd_pv")
    }

    private fun setupListeners() {
        // The activity is its own TextWatcher; only afterTextChanged does any work.
        findViewById<EditText>(R.id.edtAnswer).addTextChangedListener(this)

        findViewById<TextView>(R.id.txvQuestionVerify).setOnClickListener {
            checkAnswer()
        }

        // 17: Google account verification, 18: Huawei account verification
        findViewById<TextView>(R.id.txvAccountVerify).setOnClickListener {
            // The flavor picks which web verification screen is launched. onActivityResult treats
            // both request codes the same way.
            if (AppKit.isGoogleFlavor()) {
                GGVerifyWebActivity.start(this, 17)
            } else {
                HWVerifyWebActivity.start(this, 18)
            }
        }

        findViewById<LinearLayout>(R.id.fingerprintView).setOnClickListener {
            verifyFingerprint()
        }

        // The title and hint follow the same flavor check as the click handler above, so the label
        // matches the screen that is launched.
        if (AppKit.isGoogleFlavor()) {
            findViewById<TextView>(R.id.txvAccountTitle).setText(R.string.google_account)
            findViewById<TextView>(R.id.txvAccountHint).text =
                getString(R.string.account_verify_desc, getString(R.string.google_account))
        } else {
            findViewById<TextView>(R.id.txvAccountTitle).setText(R.string.huawei_account_title)
            findViewById<TextView>(R.id.txvAccountHint).text =
                getString(R.string.account_verify_desc, getString(R.string.huawei_account_title))
        }

        findViewById<EditText>(R.id.edtAnswer).hint = getString(R.string.please_enter, getString(R.string.security_answer))
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener {
                onBackPressed()
            }
        }
    }

    private fun checkAnswer() {
        KeyboardUtils.hideSoftInput(findViewById<EditText>(R.id.edtAnswer))
        val answer = findViewById<EditText>(R.id.edtAnswer).getTextSafe()

        // An empty entry is rejected even when the stored answer is empty too. The match is exact
        // and case-sensitive, so "Abc" fails against "abc".
        if (answer.isNotEmpty() && answer == securityAnswer) {
            onVerifySucceeded()

            AnalyticsLogger.logEvent(this, "qa_verify_succeed")
        } else {
            showToast(R.string.security_answer_error)
        }
    }

    private fun onVerifySucceeded() {
        showToast(R.string.account_verify_succeed)
        PatternSettingActivity.start(this, 16)
        // Finishing right after starting the next screen removes this one from the back stack, so
        // going back from pattern setup does not return here.
        finish()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // This reads the field itself rather than s. Typing "a" enables the button, and clearing
        // the field disables it again.
        findViewById<TextView>(R.id.txvQuestionVerify).isEnabled =
            findViewById<EditText>(R.id.edtAnswer).getTextSafe().isNotEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored. Any result other than RESULT_OK, including a cancel,
        // shows the failure toast.
        if (requestCode == 17 || requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                onVerifySucceeded()

                AnalyticsLogger.logEvent(this, "gmail_verify_succeed")
            } else {
                showToast(R.string.account_verify_failed)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)

        setupToolbar()
        setupListeners()
        bindAccountInfo()

        trackPageView()
    }

    /**
     * This is a function object passed to lazy. The single shared instance reads the preference
     * only when it is invoked.
     */
    private class AnswerSupplier : () -> String {
        companion object {
            val instance = AnswerSupplier()
        }

        override fun invoke(): String {
            return AppPreferences.getSecurityAnswer()
        }
    }

    private inner class AuthCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            Logger.log("ResetPwdActivity", "onAuthenticationError errString:${errString}")
            // Only ERROR_LOCKOUT is shown to the user. Cancellation and every other error code are
            // only logged.
            when (errorCode) {
                BiometricPrompt.ERROR_LOCKOUT -> {
                    runOnUiThread(ErrorRunnable(errString))
                }
            }
        }

        /**
         * A rejected finger does not close the prompt, so this only logs and the user can try
         * again.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            Logger.log("ResetPwdActivity", "onAuthenticationFailed")
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            // Success is posted to the main thread because onVerifySucceeded shows a toast, starts
            // an activity and calls finish.
            runOnUiThread(SuccessRunnable())
        }

        /**
         * Holds the error text so it can be shown later on the UI thread.
         */
        private inner class ErrorRunnable(val error: CharSequence) : Runnable {
            override fun run() {
                showToast(error)
            }
        }

        private inner class SuccessRunnable : Runnable {
            override fun run() {
                onVerifySucceeded()
            }
        }
    }
}

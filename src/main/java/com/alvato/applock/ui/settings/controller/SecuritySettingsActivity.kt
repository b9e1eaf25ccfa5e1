/*
 * Lets the user edit a security question and answer and toggle a fingerprint preference, all
 * stored through AppPreferences. onCreate wires the text watcher and click handlers before
 * updateViews fills the fields, so the watcher already runs while the stored values are loaded.
 * Because both fields then match the saved pair, Save stays disabled until the user changes
 * something. Saving writes both strings and closes the screen, while each tap on the fingerprint
 * row writes its flag at once.
 */
package com.alvato.applock.ui.settings.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.broadcast.AppPreferences
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import com.blankj.utilcode.util.KeyboardUtils
import com.alvato.applock.R
import com.alvato.support.core.exts.showToast
import fingerprint.lock.SecurityChecks
import kotlinx.android.synthetic.main.activity_security_settings.*

class SecuritySettingsActivity : BaseActivity(), Marker, TextWatcher {

    // Read lazily, once, and kept for the screen's lifetime; afterTextChanged compares the user's
    // edits against these cached values rather than rereading the preferences.
    private val answer by lazy { AppPreferences.getSecurityAnswer() }
    private val question by lazy { AppPreferences.getSecurityQuestion() }

    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx, SecuritySettingsActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_settings)
        setupToolbar()
        setupViews()
        trackPageView()

        updateViews()
    }

    private fun updateViews() {
        edtQuestion.setText(question)
        edtAnswer.setText(answer)
        // The fingerprint row is shown only when SecurityChecks.isLockEnabled returns true; while
        // hidden, its stored flag is neither shown nor changed.
        if (SecurityChecks.isLockEnabled(this)) {
            itvFingerprint.visibility = View.VISIBLE
            itvFingerprint.setSwitchChecked(AppPreferences.getFingerprintRepwd())
        } else {
            itvFingerprint.visibility = View.GONE
        }
    }

    private fun setupToolbar() {
        action_bar.also { toolbar ->
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener { onBackPressed() }
        }
    }

    private fun setupViews() {
        edtQuestion.addTextChangedListener(this)
        edtAnswer.addTextChangedListener(this)
        txvQASave.setOnClickListener { saveSecurityQuestion() }
        itvFingerprint.setOnClickListener { toggleFingerprint() }

        // Starts disabled; afterTextChanged is the only place that can enable it.
        txvQASave.isEnabled = false
        txvQAHint.text = getString(R.string.account_verify_explain, getString(R.string.security_question))
        itvFingerprint.setDesc(
            getString(
                R.string.account_verify_explain,
                getString(R.string.fingerprint_verify)
            )
        )
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "security_settings_pv")
    }

    private fun saveSecurityQuestion() {
        KeyboardUtils.hideSoftInput(this)
        showToast(R.string.save_done)

        // Null text becomes an empty string, so both preferences always receive a non-null value.
        val question = edtQuestion.text?.toString() ?: ""
        val answer = edtAnswer.text?.toString() ?: ""
        AppPreferences.setSecurityQuestion(question)
        AppPreferences.setSecurityAnswer(answer)
        AnalyticsLogger.logEvent(this, "security_settings_saved")
        finish()
    }

    private fun toggleFingerprint() {
        // The new state is the negation of the stored flag, not of the switch, and the switch is
        // set to match before the flag is persisted.
        if (AppPreferences.getFingerprintRepwd()) {
            itvFingerprint.setSwitchChecked(false)
            AppPreferences.setFingerprintRepwd(false)
        } else {
            itvFingerprint.setSwitchChecked(true)
            AppPreferences.setFingerprintRepwd(true)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val question = edtQuestion.text?.toString() ?: ""
        val answer = edtAnswer.text?.toString() ?: ""
        // For example, with a saved question "pet" and answer "cat", changing the answer to "dog"
        // enables Save, and changing it back to "cat" disables it again. Clearing either field
        // disables Save whatever the other field holds.
        if (question.isNotEmpty() && answer.isNotEmpty()) {
            txvQASave.isEnabled = question != this.question || answer != this.answer
        } else {
            txvQASave.isEnabled = false
        }
    }
}

/*
 * Runs a three-step first-run setup: the user draws an unlock pattern, draws it again to confirm
 * it, then picks an account and saves. PatternView callbacks move the flow forward through
 * goToStep, which keeps currentStep, the step badges and the visible panel matching each other.
 * recordedPattern holds the first drawing and is the reference for the confirmation. completeSetup
 * stores the account name and the pattern, opens MainActivity and closes this screen, while Back
 * moves one step down until step 1, where it leaves.
 */
package com.alvato.applock.ui.settings.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.IntRange
import com.alvato.applock.R
import com.alvato.applock.modules.lock.core.PatternCell
import com.alvato.applock.modules.lock.core.PatternHasher
import com.alvato.applock.modules.lock.core.PatternView
import com.alvato.applock.ui.main.controller.MainActivity
import com.alvato.support.core.exts.enterAlpha
import com.alvato.support.core.exts.exitAlpha
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.setFakeBoldText
import com.alvato.support.core.exts.showToast
import app.helper.AppKit
import app.qualeza.CoverStyle
import app.broadcast.AppPreferences
import app.ui.base.BaseActivity
import app.ui.base.FadeThemed
import analytics.AnalyticsLogger
import kotlinx.android.synthetic.main.activity_guide_flow.*

class GuideFlowActivity : BaseActivity(), FadeThemed, PatternView.PatternListener {
    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx, GuideFlowActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    // Empty means the first drawing is still expected and non-empty means a confirmation is
    // expected; onPatternUpdated branches on this, not on currentStep.
    private val recordedPattern = arrayListOf<PatternCell>()
    // Kept within 1..3 by goToStep and onBackPressed; it starts at 1 without goToStep being
    // called, so the first screen comes from the layout itself.
    private var currentStep = 1
    // Stays empty until onAccountChosen gets a non-empty name, and is written to preferences only
    // in completeSetup.
    private var accountName = ""

    // currentStep is set before the views are redrawn, so onBackPressed always reads the step that
    // is on screen.
    private fun goToStep(@IntRange(from = 1, to = 3) step: Int) {
        this.currentStep = step
        updateStepIndicator(step)
        updateStepContent(step)
    }

    // Fills every badge up to and including the given step and outlines the rest, e.g. step 2
    // fills badges 1 and 2 and outlines badge 3; a value outside 1..3 matches no branch and
    // changes nothing.
    private fun updateStepIndicator(@IntRange(from = 1, to = 3) step: Int) {
        when (step) {
            1 -> {
                txvStep1.setBackgroundResource(R.drawable.bg_guide_step_fill)
                txvStep1.setTextColor(getColorCompat(R.color.textColorWhite))
                txvStep1.setFakeBoldText(true)

                txvStep2.setBackgroundResource(R.drawable.bg_guide_step_stroke)
                txvStep2.setTextColor(getColorCompat(R.color.colorSecondary))
                txvStep2.setFakeBoldText(false)

                txvStep3.setBackgroundResource(R.drawable.bg_guide_step_stroke)
                txvStep3.setTextColor(getColorCompat(R.color.colorSecondary))
                txvStep3.setFakeBoldText(false)
            }
            2 -> {
                txvStep1.setBackgroundResource(R.drawable.bg_guide_step_fill)
                txvStep1.setTextColor(getColorCompat(R.color.textColorWhite))
                txvStep1.setFakeBoldText(true)

                txvStep2.setBackgroundResource(R.drawable.bg_guide_step_fill)
                txvStep2.setTextColor(getColorCompat(R.color.textColorWhite))
                txvStep2.setFakeBoldText(true)

                txvStep3.setBackgroundResource(R.drawable.bg_guide_step_stroke)
                txvStep3.setTextColor(getColorCompat(R.color.colorSecondary))
                txvStep3.setFakeBoldText(false)
            }
            3 -> {
                txvStep1.setBackgroundResource(R.drawable.bg_guide_step_fill)
                txvStep1.setTextColor(getColorCompat(R.color.textColorWhite))
                txvStep1.setFakeBoldText(true)

                txvStep2.setBackgroundResource(R.drawable.bg_guide_step_fill)
                txvStep2.setTextColor(getColorCompat(R.color.textColorWhite))
                txvStep2.setFakeBoldText(true)

                txvStep3.setBackgroundResource(R.drawable.bg_guide_step_fill)
                txvStep3.setTextColor(getColorCompat(R.color.textColorWhite))
                txvStep3.setFakeBoldText(true)
            }
        }
    }

    private fun updateStepContent(@IntRange(from = 1, to = 3) step: Int) {
        when (step) {
            1 -> {
                // Clearing here means going back from step 2 to step 1 discards the first drawing,
                // so the next drawing is taken as a new pattern rather than a confirmation.
                recordedPattern.clear()
                txvHint.setTextColor(getColorCompat(R.color.textColorWhite))
                txvHint.text = getString(R.string.lockpattern_recording_intro_header)
                boardView.postClearPattern(300L)
                boardView.visibility = View.VISIBLE
                accountView.visibility = View.GONE

                AnalyticsLogger.logStringEvent(this, "guide_flow_step1")
            }
            2 -> {
                txvHint.setTextColor(getColorCompat(R.color.textColorWhite))
                txvHint.setText(R.string.lockpattern_need_to_confirm)
                boardView.postClearPattern(300L)
                boardView.visibility = View.VISIBLE
                accountView.visibility = View.GONE

                AnalyticsLogger.logStringEvent(this, "guide_flow_step2")
            }
            // Step 3 leaves recordedPattern as it is, so going back to step 2 still compares the
            // next drawing with the first one; INVISIBLE keeps the board's layout space while the
            // account panel shows.
            3 -> {
                if (AppKit.isHuaweiFlavor()) {
                    txvHint.text = getString(R.string.account_signin_msg, getString(R.string.huawei_account_title))
                } else {
                    txvHint.text = getString(R.string.account_signin_msg, getString(R.string.google_account))
                }

                boardView.visibility = View.INVISIBLE
                accountView.visibility = View.VISIBLE

                AnalyticsLogger.logStringEvent(this, "guide_flow_step3")
            }
        }
    }

    // Saves the pattern as recorded in step 1; reached only from txvAccountSave, which
    // onAccountChosen enables after a non-empty name arrives.
    private fun completeSetup() {
        showToast(R.string.setting_success)
        AppPreferences.setUserEmail(accountName)
        PatternHasher.savePattern(this, recordedPattern)
        MainActivity.start(this)

        AnalyticsLogger.logStringEvent(this, "guide_flow_success")

        finish()
    }

    // Huawei builds pass the Huawei account type, other builds use chooseAccount's default; the
    // outcome comes back through onAccountChosen or onChooseAccountFailed.
    private fun pickAccount() {
        if (AppKit.isHuaweiFlavor()) {
            chooseAccount(accountType = "com.huawei.hwid")
        } else {
            chooseAccount()
        }
    }

    override fun getThemeType(): CoverStyle {
        return CoverStyle.COMMON_FADE
    }

    private fun logPageView() {
        AnalyticsLogger.logStringEvent(this, "guide_flow_pv")
    }

    private fun setupListeners() {
        boardView.setTactileFeedback(true)
        boardView.listener = this

        // The account panel stays hidden until step 3 shows it.
        accountView.visibility = View.GONE

        if (AppKit.isHuaweiFlavor()) {
            txvAccountTips.text = getString(R.string.account_verify_explain, getString(R.string.huawei_account_title))
            txvAccount.setHint(R.string.huawei_account_title)
        } else {
            txvAccountTips.text = getString(R.string.account_verify_explain, getString(R.string.google_account))
            this.txvAccount.setHint(R.string.google_account)
        }
        this.txvAccount.setOnClickListener {
            pickAccount()
        }
        this.btnAccount.setOnClickListener {
            pickAccount()
        }
        this.txvAccountSave.setOnClickListener {
            completeSetup()
        }
    }

    private fun setupToolbar() {
        this.toolbar.setContentInsetStartWithNavigation(0)
        this.setSupportActionBar(toolbar)
        this.toolbar.title = null
        this.toolbar.setNavigationOnClickListener { }
    }

    override fun onPatternChanged(patterns: List<PatternCell>) {}

    override fun onPatternDetected() {}

    // Worked case: a first drawing of 3 cells is refused with the warning and nothing is stored;
    // one of 5 cells is stored and step 2 begins. Any later drawing is checked against that stored
    // list.
    override fun onPatternUpdated(pattern: List<PatternCell>) {
        if (recordedPattern.isEmpty()) {
            if (pattern.size < 4) {
                // display mode 1 marks the drawn pattern as wrong
                boardView.displayMode = 1
                txvHint.setTextColor(getColorCompat(R.color.commColorWarning))
                txvHint.text = getString(R.string.lockpattern_recording_incorrect_too_short, 4)
                boardView.postClearPattern()
            } else {
                boardView.postClearPattern(300L)
                txvHint.setText(R.string.lockpattern_need_to_confirm)
                recordedPattern.addAll(pattern)
                goToStep(2)
            }
        } else {
            // List equality compares cells in order, so the same cells drawn in a different order
            // count as a mismatch and the user stays on step 2.
            if (recordedPattern == pattern) {
                goToStep(3)
            } else {
                boardView.displayMode = 1
                txvHint.setTextColor(getColorCompat(R.color.commColorWarning))
                txvHint.setText(R.string.lockpattern_need_to_unlock_wrong)
                boardView.postClearPattern()
            }
        }
    }

    // Resets the hint colour, which a rejected drawing may have turned to the warning colour.
    override fun onPatternCancelled() {
        txvHint.setTextColor(getColorCompat(R.color.textColorWhite))
        txvHint.text = getString(R.string.lockpattern_recording_inprogress)
    }

    override fun onAccountChosen(name: String, type: String) {
        super.onAccountChosen(name, type)
        // An empty name is ignored, so any earlier choice and the enabled save button stay as they
        // were.
        if (name.isEmpty()) return
        this.accountName = name
        txvAccount.text = name
        txvAccountSave.isEnabled = true
    }

    override fun onChooseAccountFailed(account: String, type: String) {
        super.onChooseAccountFailed(account, type)
    }

    // exitAlpha runs on every close, including the one at the end of completeSetup.
    override fun finish() {
        super.finish()
        exitAlpha()
    }

    // From step 3 Back returns to step 2 with the first drawing kept; from step 2 it returns to
    // step 1, which clears it.
    override fun onBackPressed() {
        if (currentStep == 1) {
            super.onBackPressed()
        } else {
            goToStep(currentStep - 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_guide_flow)

        // Both setup calls touch views from the layout, so they must follow setContentView.
        this.setupToolbar()
        this.setupListeners()
        this.logPageView()
    }

    override fun onResume() {
        super.onResume()
        enterAlpha()
    }
}

/*
 * Shows which unlock method is active, pattern or number password, and lets the user set either
 * one or flip three lock switches stored in AppPreferences. Each set or change row opens
 * PatternSettingActivity or NumberSettingActivity for a result. onActivityResult reruns
 * refreshUnlockMode only when that screen returns RESULT_OK, so a cancelled setup leaves the
 * display as it was. refreshUnlockMode derives the highlighted mode and the visible rows from
 * hasNumberLockPassword, then copies the three switch states from the preferences. Toggling a
 * switch inverts its stored flag, shows the new value and persists it without a full refresh.
 */
package com.alvato.applock.ui.settings.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.broadcast.AppPreferences
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.ui.lock.controller.NumberSettingActivity
import com.alvato.applock.ui.lock.controller.PatternSettingActivity
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.setFakeBoldText
import com.alvato.support.core.exts.setTintColor
import kotlinx.android.synthetic.main.activity_unlock_settings.*

class UnlockSettingActivity : BaseActivity(), Marker {

    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx, UnlockSettingActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unlock_settings)
        setupToolbar()
        bindClickListeners()
        trackPageView()

        // Runs after the listeners are bound, so the first display reflects the stored
        // preferences. refreshUnlockMode is the only method that sets row visibility.
        refreshUnlockMode()
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "unlock_settings_pv")
    }

    private fun bindClickListeners() {
        // Request codes: 16 = pattern, 17 = number password (see onActivityResult)
        activity_unlock_settings_pattern_option.setOnClickListener {
            // The option row and the change row for the same mode open the same screen with the
            // same request code, so onActivityResult cannot tell which row was tapped.
            PatternSettingActivity.start(this, 16)
        }
        activity_unlock_settings_number_option.setOnClickListener {
            NumberSettingActivity.start(this, 17)
        }
        itvChangePattern.setOnClickListener {
            PatternSettingActivity.start(this, 16)
        }
        itvChangeNum.setOnClickListener {
            NumberSettingActivity.start(this, 17)
        }
        itvVisiblePattern.setOnClickListener { toggleVisiblePattern() }
        activity_unlock_settings_second_option_item.setOnClickListener { toggleSecondOption() }
        itvRandomBoard.setOnClickListener { toggleRandomBoard() }
    }

    private fun setupToolbar() {
        action_bar.also { toolbar ->
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener { onBackPressed() }
        }
    }

    // A number password takes precedence: if one is set, number mode is highlighted in colorAccent
    // and only its rows (change number, random board) are shown. Otherwise pattern is treated as
    // current, with change pattern and visible pattern shown and number in the theme's secondary text colour.
    private fun refreshUnlockMode() {
        if (AppPreferences.hasNumberLockPassword()) {
            imvPasswordSelect.setTintColor(getColorOfAttr(R.attr.colorAccent))
            txvPasswordTitle.setFakeBoldText(true)
            txvPasswordTitle.setTextColor(getColorOfAttr(R.attr.colorAccent))
            imvPatternSelect.setTintColor(getColorOfAttr(android.R.attr.textColorSecondary))
            txvPatternTitle.setFakeBoldText(false)
            txvPatternTitle.setTextColor(getColorOfAttr(android.R.attr.textColorSecondary))
            itvChangePattern.visibility = View.GONE
            itvVisiblePattern.visibility = View.GONE
            itvChangeNum.visibility = View.VISIBLE
            itvRandomBoard.visibility = View.VISIBLE
        } else {
            imvPatternSelect.setTintColor(getColorOfAttr(R.attr.colorAccent))
            txvPatternTitle.setFakeBoldText(true)
            txvPatternTitle.setTextColor(getColorOfAttr(R.attr.colorAccent))
            imvPasswordSelect.setTintColor(getColorOfAttr(android.R.attr.textColorSecondary))
            txvPasswordTitle.setFakeBoldText(false)
            txvPasswordTitle.setTextColor(getColorOfAttr(android.R.attr.textColorSecondary))
            itvChangePattern.visibility = View.VISIBLE
            itvVisiblePattern.visibility = View.VISIBLE
            itvChangeNum.visibility = View.GONE
            itvRandomBoard.visibility = View.GONE
        }
        // All three switches are synced, including those in rows hidden above, so a row already
        // shows its stored value when a later refresh makes it visible.
        itvVisiblePattern.setSwitchChecked(AppPreferences.getEnableVisiblePattern())
        activity_unlock_settings_second_option_item.setSwitchChecked(AppPreferences.getVibratePatternLock())
        itvRandomBoard.setSwitchChecked(AppPreferences.getNumberRandomBoard())
    }

    private fun toggleVisiblePattern() {
        // The new value comes from the stored flag rather than the switch. For example, a stored
        // false makes both the switch and the preference true.
        val status = !AppPreferences.getEnableVisiblePattern()
        itvVisiblePattern.setSwitchChecked(status)
        AppPreferences.setEnableVisiblePattern(status)
    }

    private fun toggleSecondOption() {
        // This row's switch is backed by getVibratePatternLock and setVibratePatternLock, and it
        // is the only toggle here whose row refreshUnlockMode never hides.
        val status = !AppPreferences.getVibratePatternLock()
        activity_unlock_settings_second_option_item.setSwitchChecked(status)
        AppPreferences.setVibratePatternLock(status)
    }

    private fun toggleRandomBoard() {
        // This row can only be tapped while number mode is shown, because refreshUnlockMode hides
        // it otherwise.
        val status = !AppPreferences.getNumberRandomBoard()
        itvRandomBoard.setSwitchChecked(status)
        AppPreferences.setNumberRandomBoard(status)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, including a cancel, is ignored here. Other request
        // codes are ignored as well, though super still receives them.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    // Both codes lead to the same full refresh. The mode is re-derived from
                    // hasNumberLockPassword rather than from which screen returned.
                    16, 17 -> {
                        refreshUnlockMode()
                    }
                }
            }
        }

    }
}

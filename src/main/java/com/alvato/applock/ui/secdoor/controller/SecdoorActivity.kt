/*
 * Settings screen where the user picks at most one of three disguise entries (calculator, boost,
 * flashlight) as the secret door, shown as three switches that are never checked together. The
 * chosen key is stored in AppPreferences; selectedApp caches it and updateSwitches mirrors that
 * cache onto the views. Picking a new entry changes nothing here directly: it opens
 * SecdoorGuideActivity for a result, and onActivityResult rereads the preference and redraws.
 * Tapping the entry that is already selected clears the cached key, redraws and calls disableAll.
 */
package com.alvato.applock.ui.secdoor.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R.id as ViewIds
import app.broadcast.AppPreferences
import app.torvabex.ShortcutController
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.ui.secdoor.view.SecdoorItemView

class SecdoorActivity : BaseActivity(), Marker {
    /**
     * Cached copy of the stored key; an empty or unrecognised value leaves every switch unchecked.
     */
    private var selectedApp: String = ""

    companion object {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, SecdoorActivity::class.java))
        }
    }

    /**
     * A different entry defers the change to the guide screen, so selectedApp stays as it was
     * until onActivityResult reloads it. For example, with calculator active, tapping boost opens
     * the guide for boost, while tapping calculator turns it off at once.
     */
    private fun toggleApp(app: String) {
        if (selectedApp != app) {
            SecdoorGuideActivity.start(this, SecdoorGuideActivity.REQ_CODE, app)
        } else {
            selectedApp = ""
            updateSwitches()
            ShortcutController.disableAll(this)
        }
    }

    private fun updateSwitches() {
        // A known key checks exactly its own switch and unchecks the other two; any other value,
        // including empty, unchecks all three.
        when(selectedApp) {
            "com.alvato.applock.calculator" -> {
                findViewById<SecdoorItemView>(ViewIds.secdoorCalculator).setSwitchChecked(true)
                findViewById<SecdoorItemView>(ViewIds.secdoorBoost).setSwitchChecked(false)
                findViewById<SecdoorItemView>(ViewIds.secdoorFlashlight).setSwitchChecked(false)
            }
            "com.alvato.applock.boost" -> {
                findViewById<SecdoorItemView>(ViewIds.secdoorCalculator).setSwitchChecked(false)
                findViewById<SecdoorItemView>(ViewIds.secdoorBoost).setSwitchChecked(true)
                findViewById<SecdoorItemView>(ViewIds.secdoorFlashlight).setSwitchChecked(false)
            }
            "com.alvato.applock.flashlight" -> {
                findViewById<SecdoorItemView>(ViewIds.secdoorCalculator).setSwitchChecked(false)
                findViewById<SecdoorItemView>(ViewIds.secdoorBoost).setSwitchChecked(false)
                findViewById<SecdoorItemView>(ViewIds.secdoorFlashlight).setSwitchChecked(true)
            }
            else -> {
                findViewById<SecdoorItemView>(ViewIds.secdoorCalculator).setSwitchChecked(false)
                findViewById<SecdoorItemView>(ViewIds.secdoorBoost).setSwitchChecked(false)
                findViewById<SecdoorItemView>(ViewIds.secdoorFlashlight).setSwitchChecked(false)
            }
        }
    }

    private fun loadSelectedApp() {
        selectedApp = AppPreferences.getSecdoorApp()
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "secdoor_pv")
    }

    private fun bindClickListeners() {
        findViewById<SecdoorItemView>(ViewIds.secdoorCalculator).setOnClickListener { toggleApp("com.alvato.applock.calculator") }
        findViewById<SecdoorItemView>(ViewIds.secdoorBoost).setOnClickListener { toggleApp("com.alvato.applock.boost") }
        findViewById<SecdoorItemView>(ViewIds.secdoorFlashlight).setOnClickListener { toggleApp("com.alvato.applock.flashlight") }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Reloads on every REQ_CODE result whatever the resultCode, so whatever the guide left in the
     * stored key is what the switches show.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode) {
            SecdoorGuideActivity.REQ_CODE -> {
                loadSelectedApp()
                updateSwitches()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secdoor)
        setupToolbar()
        bindClickListeners()
        // The stored key must be loaded before updateSwitches, which reads only selectedApp.
        loadSelectedApp()
        updateSwitches()

        trackPageView()
    }
}

/*
 * Walkthrough screen shown for one disguise entry before it becomes the secret door. The entry key
 * arrives in the EXTRA_VALUE extra, is read into targetApp, and decides which disguise layout is
 * inflated as a preview inside the guide container. When SecdoorGuideView signals its end, a
 * confirm dialog either enables the entry through ShortcutController, shows a toast and finishes,
 * or plays the guide again. It is started for a result so that SecdoorActivity can refresh its
 * switches when it closes.
 */
package com.alvato.applock.ui.secdoor.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.alvato.applock.R.id as ViewIds
import app.broadcast.DialogHelper
import app.torvabex.ShortcutController
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.ui.secdoor.view.SecdoorGuideView
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.lightStatusBar
import com.alvato.support.core.exts.showToast

class SecdoorGuideActivity: BaseActivity(), Marker {
    private var targetApp: String = ""

    companion object {
        /**
         * Request code shared with SecdoorActivity, which matches it in onActivityResult.
         */
        const val REQ_CODE = 16

        fun start(act: Activity, requestCode: Int, app: String) {
            val intent = Intent(act, SecdoorGuideActivity::class.java)
            intent.putExtra("EXTRA_VALUE", app)
            act.startActivityForResult(intent, requestCode)
        }
    }

    private fun enableSecdoor() {
        ShortcutController.enableOnly(this, targetApp)
        showToast(R.string.secret_door_enabled_toast)
        // Finishing returns control to SecdoorActivity, which reloads the stored key in
        // onActivityResult.
        finish()
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "secdoor_guide_pv")
    }

    private fun setupToolbar() {

    }

    private fun readTargetApp() {
        // A missing extra becomes empty, which matches no case in setupGuide, so no preview is
        // added.
        targetApp = intent.getStringExtra("EXTRA_VALUE") ?: ""
    }

    private fun setupGuide() {
        val parent = findViewById<FrameLayout>(ViewIds.guideContainer)
        parent.removeAllViews()

        when(targetApp) {
            "com.alvato.applock.calculator" -> {
                val rootView = View.inflate(this, R.layout.activity_calculator, null)
                parent.addView(rootView)
                val imv = rootView.findViewById<ImageView>(R.id.imvLogo)
                // The preview hides the disguise layout's logo, but INVISIBLE keeps its space, so
                // the rest of the layout does not shift.
                imv.visibility = View.INVISIBLE
            }
            "com.alvato.applock.boost" -> {
                val rootView = View.inflate(this, R.layout.activity_boost, null)
                parent.addView(rootView)
                val imv = rootView.findViewById<ImageView>(R.id.imvLogo)
                imv.visibility = View.INVISIBLE
            }
            "com.alvato.applock.flashlight" -> {
                val rootView = View.inflate(this, R.layout.activity_flashlight, null)
                parent.addView(rootView)
                val imv = rootView.findViewById<ImageView>(R.id.imvLogo)
                imv.visibility = View.INVISIBLE
            }
            else -> {}
        }

        findViewById<SecdoorGuideView>(ViewIds.guideView).setEndCallback {
            // The first callback confirms and runs enableSecdoor; the second shows the guide again
            // so the user can go through it once more.
            DialogHelper.showSecretDoorConfirm(this, supportFragmentManager, {
                enableSecdoor()
            }, {
                findViewById<SecdoorGuideView>(ViewIds.guideView).show()
            })
        }
        findViewById<SecdoorGuideView>(ViewIds.guideView).show()
    }

    private fun setupOverlay() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar is tinted with the secret-door colour only when the translucent mode is
        // not available.
        if (!this.canUseTranslucent()) {
            lightStatusBar(getColorCompat(R.color.secdoor_color1))
        }
        setContentView(R.layout.activity_secdoor_guide)
        readTargetApp()

        setupToolbar()
        setupGuide()
        setupOverlay()

        trackPageView()
    }
}

/*
 * Screen with a torch button and an animated logo. The torch is a FlashlightController made lazily
 * on first use in onCreate, and the logo's completion action calls applyLock from the base class.
 * onDestroy unhooks and releases the controller.
 */
package com.alvato.applock.ui.flashlight.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import analytics.AnalyticsLogger
import app.flashlight.FlashlightController
import app.ui.base.FadeThemed
import com.alvato.applock.R
import com.alvato.applock.modules.secdoor.view.SecdoorLogoView
import com.alvato.applock.ui.secdoor.controller.SecdoorBaseActivity

/**
 * The flashlight disguise: the button switches the torch. Holding the logo opens the real app.
 */
class FlashlightActivity : SecdoorBaseActivity(), FadeThemed {

    companion object {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, FlashlightActivity::class.java))
        }
    }

    private val flashlight by lazy { FlashlightController.create(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flashlight)

        val btnSwitch = findViewById<ImageButton>(R.id.btnSwitch)
        // The button shows the torch state the controller reports.
        flashlight.stateCallback = { isOn -> runOnUiThread { btnSwitch.isSelected = isOn } }
        // A click only asks the controller to toggle. The button changes when the controller
        // reports back through the callback above, which moves to the main thread with
        // runOnUiThread.
        btnSwitch.setOnClickListener { flashlight.toggle() }

        findViewById<SecdoorLogoView>(R.id.vAnimLogo).setCompleteAction {
            applyLock()
        }
        AnalyticsLogger.logEvent(this, "flashlight_pv")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared first so that turning the torch off below cannot update the button of a screen
        // being destroyed.
        flashlight.stateCallback = null
        if (flashlight.isEnabled()) flashlight.turnOff()
        // The torch is switched off before release2, so closing the screen puts the light out.
        flashlight.release2()
    }
}

/*
 * Activity that shows the scene list layout, installs its toolbar as the action bar and logs one
 * page-view event each time it is created. onCreate sets the content view before the setup steps
 * because each of them looks up views in that layout.
 */
package com.alvato.applock.ui.scene.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R.id as ViewIds
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import com.alvato.applock.R

class SceneListActivity: BaseActivity(), Marker {

    companion object {
        /**
         * Launched with a plain explicit intent that carries no extras.
         */
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, SceneListActivity::class.java))
        }
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "scene_list_pv")
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        // A tap on the toolbar's navigation icon gets the same handling as the system Back button.
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setupContent() {

    }

    private fun setupExtras() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_list)
        setupToolbar()
        setupContent()
        setupExtras()

        trackPageView()
    }
}

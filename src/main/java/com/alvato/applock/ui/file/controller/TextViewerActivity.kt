/*
 * Viewer that shows the text loaded for one vault file path. launch puts a title and a path into
 * the intent. onCreate reads them, sets the toolbar title, starts a load through the view model
 * and logs a page view. The view model's LiveData result then replaces the loading view with the
 * text.
 */
package com.alvato.applock.ui.file.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.alvato.applock.R
import app.vault.browse.VaultBrowseViewModel
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger

class TextViewerActivity : BaseActivity(), Marker {
    companion object Launcher {
        fun launch(ctx: Context, title: String, path: String) {
            Intent(ctx, TextViewerActivity::class.java).apply {
                putExtra("EXTRA_TITLE", title)
                putExtra("EXTRA_PATH", path)
            }.run {
                ctx.startActivity(this)
            }
        }
    }

    private val viewModel by lazy { ViewModelProvider(this)[VaultBrowseViewModel::class.java] }

    private var filePath = ""
    private var fileTitle = ""

    private fun loadContent() {
        findViewById<LinearLayout>(R.id.loadingView).visibility = View.VISIBLE
        // The loading view stays visible until the observer in observeContent receives a value.
        viewModel.loadMediaName(filePath)
    }

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "text_viewer_pv")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_viewer)
        // Extras must be read first, because the toolbar needs fileTitle and the load needs
        // filePath.
        readIntentExtras()
        setupToolbar()
        // The observer is attached before the load starts and is bound to this activity's
        // lifecycle.
        observeContent()
        loadContent()
        trackPageView()
    }

    private fun readIntentExtras() {
        // Missing extras become empty strings, so the title and path are never null.
        filePath = intent.getStringExtra("EXTRA_PATH") ?: ""
        fileTitle = intent.getStringExtra("EXTRA_TITLE") ?: ""
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).title = fileTitle
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun observeContent() {
        viewModel.getMediaName().observe(this, object : Observer<String?> {
            override fun onChanged(value: String?) {
                findViewById<LinearLayout>(R.id.loadingView).visibility = View.GONE
                // A null result is shown as empty text; the content view is not hidden.
                findViewById<TextView>(R.id.txvContent).text = value ?: ""
            }
        })
    }
}

/*
 * Shows a fixed result page. start packs three strings into the intent, and onCreate puts them
 * into the toolbar and two text views once the layout is set.
 */
package com.alvato.applock.ui.common.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alvato.applock.R
import com.alvato.applock.R.id as ViewIds
import app.ui.base.BaseActivity
import app.ui.base.Marker

/**
 * The result page shown after an import, unhide or delete run: the operation as the toolbar title,
 * then a header (success or failure) and a message.
 */
class CompleteActivity : BaseActivity(), Marker {

    companion object {
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_HEADER = "EXTRA_HEADER"
        private const val EXTRA_CONTENT = "EXTRA_CONTENT"

        /**
         * No NEW_TASK flag is added, so ctx must be able to start an activity by itself, as an
         * Activity can.
         */
        fun start(ctx: Context, title: String, headerTitle: String, content: String) {
            val intent = Intent(ctx, CompleteActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_HEADER, headerTitle)
            intent.putExtra(EXTRA_CONTENT, content)
            ctx.startActivity(intent)
        }
    }

    /**
     * Runs after setContentView in onCreate, since it looks the toolbar up in that layout.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        // A missing extra gives an empty title rather than null; the header and message below are
        // handled the same way.
        toolbar.title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            // The toolbar's navigation icon acts as the back button.
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete)

        setupToolbar()
        findViewById<TextView>(ViewIds.txvHeader).text = intent.getStringExtra(EXTRA_HEADER) ?: ""
        findViewById<TextView>(ViewIds.txvContent).text = intent.getStringExtra(EXTRA_CONTENT) ?: ""
    }
}

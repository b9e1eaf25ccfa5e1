/*
 * Theme settings screen with a theme grid, links to the cover and keypad color screens, and a
 * night-mode switch. onCreate wires the views, marks the saved theme index in the adapter and
 * matches the switch to the stored dark-mode flag. Picking a theme or toggling night mode writes
 * preferences and then restarts MainActivity.
 */
package com.alvato.applock.ui.theme.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alvato.applock.R
import com.alvato.applock.ui.main.controller.MainActivity
import com.alvato.support.core.widget.recyclerview.CustomGridLayoutManager
import kotlinx.android.synthetic.main.activity_theme.*
import app.broadcast.AppPreferences
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.ui.cover.adapter.ThemeListAdapter
import analytics.AnalyticsLogger

class ThemeActivity : BaseActivity(), Marker, ThemeListAdapter.ThemeListener {
    private val themeAdapter by lazy {
        ThemeListAdapter(this)
    }

    companion object Factory {
        fun start(ctx: Context) {
            Intent(ctx, ThemeActivity::class.java)
                .apply {
                    ctx.startActivity(this)
                }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme)

        setupToolbar()
        setupListeners()
        // Runs after setupListeners so the adapter is already attached when its selection is set.
        loadThemeSelection()
        syncSwitch()

        trackPageView()
    }

    /**
     * Highlights the theme, saves its index and restarts MainActivity, in that order.
     */
    override fun onThemeClick(position: Int) {
        themeAdapter.selected = position
        AppPreferences.setThemeSelectIndex(position)
        MainActivity.restart(this)
    }

    private fun syncSwitch() {
        sw_night_mode.setSwitchChecked(AppPreferences.getThemeDarkMode())
    }

    private fun loadThemeSelection() {
        themeAdapter.selected = AppPreferences.getThemeSelectIndex()
    }

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "theme_pv")
    }

    private fun setupListeners() {
        siv_cover.setOnClickListener {
            QualeZaActivity.start(this)
        }
        siv_check_color.setOnClickListener {
            BoardColorActivity.start(this)
        }
        sw_night_mode.setOnClickListener {
            toggleTheme()
        }
        rlvThemeList.setHasFixedSize(true)
        rlvThemeList.layoutManager = CustomGridLayoutManager(this, 4)
        rlvThemeList.adapter = themeAdapter
        // Theme clicks in the grid go to onThemeClick.
        themeAdapter.listener = this
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Flips the stored flag and the switch together so they always match; e.g. stored true becomes
     * false with the switch unchecked, then MainActivity restarts.
     */
    private fun toggleTheme() {
        // Поменяли на противоположное значение
        if (AppPreferences.getThemeDarkMode()) {
            AppPreferences.setThemeDarkMode(false)
            sw_night_mode.setSwitchChecked(false)
        } else {
            AppPreferences.setThemeDarkMode(true)
            sw_night_mode.setSwitchChecked(true)
        }
        MainActivity.restart(this)
    }
}

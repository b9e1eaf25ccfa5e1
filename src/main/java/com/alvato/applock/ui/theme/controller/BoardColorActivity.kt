/*
 * Lets the user pick a keypad color from a palette, previewing it on the number view and saving
 * the chosen palette index in preferences. onCreate restores the saved index into the picker, then
 * tints the preview from it. Later picks arrive in onColorSelected, which tints and saves.
 * Transparent palette entries are skipped on both paths.
 */
package com.alvato.applock.ui.theme.controller

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.alvato.applock.R
import com.alvato.applock.ui.theme.view.BoardColorPickerView
import kotlinx.android.synthetic.main.activity_board_color.*
import app.broadcast.AppPreferences
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger

class BoardColorActivity : BaseActivity(), Marker, BoardColorPickerView.OnColorSelectListener {

    companion object Factory {
        fun start(ctx: Context) {
            Intent(ctx, BoardColorActivity::class.java)
                .apply {
                    ctx.startActivity(this)
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board_color)

        setupToolbar()
        // Must run before updateTintColor, which reads the selectIndex restored here.
        setupPicker()
        updateTintColor()

        trackPageView()
    }

    private fun updateTintColor() {
        // Transparent from getColorAt is treated as no color, so the keypad keeps its current
        // tint.
        val color = cpv_board_color.getColorAt(cpv_board_color.selectIndex)
        if (color == Color.TRANSPARENT) { return }

        nwv_number.setTintColor(color)
    }

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "board_color_pv")
    }

    private fun setupPicker() {
        cpv_board_color.selectIndex = AppPreferences.getLockBoardColor()
        cpv_board_color.listener = this
        overlay_frame.setInterceptTouch(true)
        // The preview keypad has its done button hidden, so it only shows the tint.
        nwv_number.setDoneButtonVisible(false)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onColorSelected(index: Int) {
        val color = cpv_board_color.getColorAt(index)
        // On transparent nothing is saved either, so the stored index always has a color in the palette.
        if (color == Color.TRANSPARENT) { return }

        nwv_number.setTintColor(color)
        // The palette position is stored rather than the color, so the saved choice follows the
        // palette's order.
        AppPreferences.setLockBoardColor(index)
    }
}

/*
 * Collects a PIN in two passes on a number pad and stores it. onInputChanged sees every change but
 * acts only once six digits are in: the first entry is kept in firstPin, and the second is
 * compared with it. On a match, savePin stores the PIN, broadcasts the change, sets RESULT_OK and
 * closes.
 */
package com.alvato.applock.ui.lock.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.ui.base.BaseActivity
import app.ui.base.Marker
import com.alvato.applock.R
import com.alvato.applock.modules.lock.core.NumberWidgetView
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.showToast

/**
 * Sets a 6-digit PIN: it is typed, typed again to confirm, then saved; from then on the lock
 * screen asks for the PIN. The caller gets RESULT_OK once it is saved.
 */
class NumberSettingActivity : BaseActivity(), Marker, NumberWidgetView.NumberWidgetListener {

    companion object {
        /**
         * The entry length that triggers each step; shorter input is ignored.
         */
        private const val PIN_LENGTH = 6

        /**
         * The result comes back to act's onActivityResult under requestCode.
         */
        fun start(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, NumberSettingActivity::class.java), requestCode)
        }
    }

    /** The first entry; empty until 6 digits are typed. */
    private var firstPin = ""

    /**
     * Looked up on every access, so these work only after setContentView.
     */
    private val numberWidget: NumberWidgetView get() = findViewById(R.id.numberWidget)
    private val txvHint: TextView get() = findViewById(R.id.txvHint)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_setting)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // There is no done button because reaching six digits moves to the next step by itself,
        // which is why onDoneClick does nothing.
        numberWidget.setDoneButtonVisible(false)
        numberWidget.setTactileFeedback(AppPreferences.getVibratePatternLock())
        numberWidget.listener = this
        showHint(R.string.pin_enter_new, false)
    }

    private fun showHint(textRes: Int, isError: Boolean) {
        txvHint.setTextColor(getColorCompat(if (isError) R.color.commColorWarning else R.color.textColorWhite))
        txvHint.setText(textRes)
    }

    override fun onInputChanged(pwd: String) {
        if (pwd.length < PIN_LENGTH) return
        if (firstPin.isEmpty()) {
            firstPin = pwd
            showHint(R.string.pin_confirm, false)
            numberWidget.scheduleClear()
        } else if (firstPin == pwd) {
            savePin(pwd)
        } else {
            // firstPin stays set, so the next six digits are compared with the first entry again
            // rather than starting over.
            showHint(R.string.pin_mismatch, true)
            numberWidget.scheduleClear()
        }
    }

    override fun onDoneClick() {
    }

    private fun savePin(pin: String) {
        AppPreferences.setNumberLockPassword(pin)
        // Sent after the PIN is stored, so anything reacting to it reads the new value.
        LocalBroadcaster.sendAction("com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED")
        showToast(R.string.setting_success)
        setResult(Activity.RESULT_OK)
        finish()
    }
}

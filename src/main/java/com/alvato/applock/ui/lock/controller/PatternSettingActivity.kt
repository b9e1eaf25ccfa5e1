/*
 * Records an unlock pattern in two passes on a pattern board and stores it. Only onPatternUpdated,
 * which receives the finished drawing, drives the steps. A first drawing of four dots or more is
 * copied into firstPattern and the board resets. The next drawing must equal it before savePattern
 * stores it, clears the PIN, broadcasts the change and closes with RESULT_OK.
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
import com.alvato.applock.modules.lock.core.PatternBoardView
import com.alvato.applock.modules.lock.core.PatternCell
import com.alvato.applock.modules.lock.core.PatternHasher
import com.alvato.applock.modules.lock.core.PatternView
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.showToast

/**
 * Sets a new unlock pattern: it is drawn (4 dots or more), drawn again to confirm, then saved in
 * place of any PIN. The caller gets RESULT_OK once it is saved.
 */
class PatternSettingActivity : BaseActivity(), Marker, PatternView.PatternListener {

    companion object {
        fun start(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, PatternSettingActivity::class.java), requestCode)
        }
    }

    /** The first drawing; empty until one of at least 4 dots is drawn. */
    private val firstPattern = arrayListOf<PatternCell>()

    /**
     * Looked up on each access, so these work only after setContentView.
     */
    private val boardView: PatternBoardView get() = findViewById(R.id.boardView)
    private val txvHint: TextView get() = findViewById(R.id.txvHint)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pattern_setting)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        boardView.listener = this
        boardView.setTactileFeedback(AppPreferences.getVibratePatternLock())
        showHint(R.string.lockpattern_recording_intro_header, false)
    }

    private fun showHint(textRes: Int, isError: Boolean) {
        txvHint.setTextColor(getColorCompat(if (isError) R.color.commColorWarning else R.color.textColorWhite))
        txvHint.setText(textRes)
    }

    /**
     * Drawings in progress need no handling here; only the finished one counts.
     */
    override fun onPatternChanged(patterns: List<PatternCell>) {
    }

    override fun onPatternDetected() {
    }

    override fun onPatternCancelled() {
        showHint(R.string.lockpattern_recording_inprogress, false)
    }

    override fun onPatternUpdated(patterns: List<PatternCell>) {
        if (firstPattern.isEmpty()) {
            // A first drawing under four dots, say three, gets a warning and is cleared.
            // firstPattern stays empty, so the next drawing is again treated as a first one. The 4
            // also fills the count in the hint.
            if (patterns.size < 4) {
                boardView.displayMode = 1
                txvHint.setTextColor(getColorCompat(R.color.commColorWarning))
                txvHint.text = getString(R.string.lockpattern_recording_incorrect_too_short, 4)
                boardView.postClearPattern()
            } else {
                // Copies the cells into the activity's own list instead of keeping the caller's.
                firstPattern.addAll(patterns)
                showHint(R.string.lockpattern_need_to_confirm, false)
                boardView.resetPattern(300L)
            }
        } else if (firstPattern == patterns) {
            // Reached only when both lists hold equal cells in the same order; the same dots drawn
            // in another order fall to the mismatch branch.
            savePattern()
        } else {
            // firstPattern is kept, so the next confirmation is compared with the first drawing
            // again instead of restarting.
            boardView.displayMode = 1
            showHint(R.string.lockpattern_need_to_unlock_wrong, true)
            boardView.postClearPattern()
        }
    }

    /** The pattern replaces the PIN, so the lock screen asks for the pattern from now on. */
    private fun savePattern() {
        PatternHasher.savePattern(this, firstPattern)
        AppPreferences.clearNumberLockPassword()
        // Sent after both writes, so listeners find the pattern in place and no PIN.
        LocalBroadcaster.sendAction("com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED")
        showToast(R.string.setting_success)
        setResult(Activity.RESULT_OK)
        finish()
    }
}

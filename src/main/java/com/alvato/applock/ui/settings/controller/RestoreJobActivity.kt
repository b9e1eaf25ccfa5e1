/*
 * Runs a RestoreJob and shows its progress as a bar, a byte counter and an item counter, receiving
 * updates through the TransferListener callbacks. If AppPreferences already reports the restore as
 * complete, the activity finishes without starting the job. The activity registers itself as the
 * job's listener before autoStart, so the callbacks can find the views set in onCreate. It
 * finishes after a completion dialog or after an error report.
 */
package com.alvato.applock.ui.settings.controller

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.keep.KeepUtils
import app.keep.RestoreJob
import app.keep.TransferListener
import app.qualeza.CoverStyle
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.ui.settings.view.BackupProgressView
import com.alvato.support.core.exts.showToast

class RestoreJobActivity : BaseActivity(), Marker, TransferListener {

    companion object Starter {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, RestoreJobActivity::class.java))
        }
    }

    /**
     * Created lazily, on first use in startRestore or onBackPressed.
     */
    private val jobController: RestoreJob by lazy { RestoreJob() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_restore_job)

        setupToolbar()
        setupViews()
        // Runs after setContentView, so the progress views exist before any callback looks them
        // up.
        startRestore()

        sendPageView()
    }

    private fun sendPageView() {
        AnalyticsLogger.logStringEvent(this, "restore_job_pv")
    }

    private fun startRestore() {
        // Finishing here leaves the job never created, because jobController is still untouched at
        // this point.
        if (AppPreferences.getRestoreComplete()) {
            finish()
            return
        }

        // The listener is set before autoStart, so callbacks sent as soon as the job starts still
        // reach this activity.
        jobController.listener = this
        jobController.autoStart()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }

    private fun setupViews() {

    }

    override fun getThemeType(): CoverStyle {
        return CoverStyle.COMMON_FADE
    }

    @SuppressLint("SetTextI18n")
    override fun onBytesUpdate(totalCount: Int, totalBytes: Long) {
        val current = Formatter.formatFileSize(this, 0)
        val total = Formatter.formatFileSize(this, totalBytes)

        findViewById<BackupProgressView>(R.id.fvProgress).percent = 0f
        findViewById<TextView>(R.id.txvProgress1).text = "${current}/${total}"
        findViewById<TextView>(R.id.txvProgress2).text = "0/${totalCount}"
    }

    @SuppressLint("SetTextI18n")
    override fun onSizeUpdate(totalBytes: Long, flowBytes: Long) {
        val current = Formatter.formatFileSize(this, flowBytes)
        val total = Formatter.formatFileSize(this, totalBytes)

        // Computed in float, so 512 of 2048 bytes gives 25.0.
        findViewById<BackupProgressView>(R.id.fvProgress).percent = flowBytes.toFloat() * 100 / totalBytes
        findViewById<TextView>(R.id.txvProgress1).text = "${current}/${total}"
    }

    @SuppressLint("SetTextI18n")
    override fun onRangeChanged(totalCount: Int, flowCount: Int) {
        findViewById<TextView>(R.id.txvProgress2).text = "${flowCount}/${totalCount}"
    }

    override fun onFinished() {
        findViewById<BackupProgressView>(R.id.fvProgress).percent = 100f
        // Sets the final state before showing the dialog, whose callback finishes the activity.
        findViewById<TextView>(R.id.txvOperation).setText(R.string.data_revert_complete)

        dismissLoadingDialog()

        DialogHelper.showRevertCompleteDialog(this, supportFragmentManager) { finish() }

        AnalyticsLogger.logStringEvent(this, "restore_completed")
    }

    /**
     * Finishes the activity whatever the code. The toast and the "restore_failed" event appear
     * only when getRestoreErrorMessage returns text.
     */
    override fun onItemStart(retCode: Int) {
        val message = KeepUtils.getRestoreErrorMessage(this, retCode)
        if (message.isNotEmpty()) {
            this.showToast(message)

            AnalyticsLogger.logStringEvent(this, "restore_failed")
        }
        finish()
    }

    override fun onBackPressed() {
        // The job decides whether Back is consumed; otherwise the default Back handling runs.
        if (jobController.handleBackPressed()) {
            return
        }
        super.onBackPressed()
    }
}

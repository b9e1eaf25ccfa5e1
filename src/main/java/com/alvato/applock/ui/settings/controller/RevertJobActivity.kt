/*
 * Shows progress for the shared RevertJob singleton, reached through RestoreProgressListener
 * callbacks. onCreate attaches the activity as the job's listener before asking PermissionHelper
 * for storage access. A grant starts the job from the request callback, and onStorageGranted also
 * calls start. Progress callbacks update a bar, a byte counter and an item counter; errors,
 * refused access and success all end in finish. Because the job is a singleton, the listener is
 * cleared in onDestroy, and Back while it runs asks for confirmation and cancels it.
 */
package com.alvato.applock.ui.settings.controller

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.broadcast.DialogHelper
import app.broadcast.PermissionHelper
import app.qualeza.CoverStyle
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.vault.backup.BackupConfig
import app.vault.backup.RestoreProgressListener
import app.vault.backup.RevertJob
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.ui.settings.view.BackupProgressView
import com.alvato.support.core.exts.showToast

class RevertJobActivity : BaseActivity(), Marker, RestoreProgressListener {

    companion object Starter {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, RevertJobActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_revert_job)

        setupToolbar()
        // Attached before the permission request, so a job started by a grant reports to this
        // activity from its first callback.
        attachJobCallback()
        setupCallback()

        sendPageView()
    }

    private fun sendPageView() {
        AnalyticsLogger.logStringEvent(this, "revert_job_pv")
    }

    private fun setupCallback() {
        PermissionHelper.requestStoragePermissionWithResult(this) {
            RevertJob.instance.start()
        }
    }

    private fun attachJobCallback() {
        // The singleton keeps this reference until onDestroy replaces it with null.
        RevertJob.instance.listener = this
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    override fun getThemeType(): CoverStyle {
        return CoverStyle.COMMON_FADE
    }

    @SuppressLint("SetTextI18n")
    override fun onRestoreCount(totalCount: Int, flowCount: Int) {
        // Calls super first to keep the listener's inherited handling, then updates the item
        // counter.
        super.onRestoreCount(totalCount, flowCount)

        findViewById<TextView>(R.id.txvProgress2).text = "${flowCount}/${totalCount}"
    }

    override fun onFileAccessDenied() {
        super.onFileAccessDenied()

        finish()
    }

    @SuppressLint("SetTextI18n")
    override fun onRestoreBytes(totalBytes: Long, flowBytes: Long) {
        super.onRestoreBytes(totalBytes, flowBytes)

        val current = Formatter.formatFileSize(this, flowBytes)
        val total = Formatter.formatFileSize(this, totalBytes)

        // Computed in float, so 3 of 12 bytes gives 25.0.
        findViewById<BackupProgressView>(R.id.fvProgress).percent = flowBytes.toFloat() * 100 / totalBytes
        findViewById<TextView>(R.id.txvProgress1).text = "${current}/${total}"
    }

    override fun onRestoreError(retCode: Int) {
        super.onRestoreError(retCode)

        // Finishes for every code, but shows the toast and logs "revert_failed" only when
        // BackupConfig returns text.
        val message = BackupConfig.getResultMessage(this, retCode)
        if (message.isNotEmpty()) {
            this.showToast(message)

            AnalyticsLogger.logStringEvent(this, "revert_failed")
        }
        finish()
    }

    @SuppressLint("SetTextI18n")
    override fun onRestorePrepared(totalCount: Int, totalBytes: Long) {
        super.onRestorePrepared(totalCount, totalBytes)

        // Resets the display to zero progress: the bar at 0, "0 B/total size" and "0/totalCount".
        val current = Formatter.formatFileSize(this, 0)
        val total = Formatter.formatFileSize(this, totalBytes)

        findViewById<BackupProgressView>(R.id.fvProgress).percent = 0f
        findViewById<TextView>(R.id.txvProgress1).text = "${current}/${total}"
        findViewById<TextView>(R.id.txvProgress2).text = "0/${totalCount}"
    }

    override fun onRestoreSuccess() {
        super.onRestoreSuccess()

       findViewById<BackupProgressView>(R.id.fvProgress).percent = 100f
       findViewById<TextView>(R.id.txvOperation).setText(R.string.data_revert_complete)

        // Closes any dialog held through setLoadingDialog before the completion dialog opens; that
        // dialog's callback finishes the activity.
        dismissLoadingDialog()

        DialogHelper.showRevertCompleteSimple(this, supportFragmentManager) { finish() }

        AnalyticsLogger.logStringEvent(this, "revert_completed")
    }

    override fun onBackPressed() {
        // While the job runs, Back only opens the confirmation; cancel and finish happen in its
        // callback.
        if (RevertJob.instance.isRunning()) {
            // The confirmation dialog is passed to setLoadingDialog, the same base-class holder
            // that onRestoreSuccess clears with dismissLoadingDialog.
            setLoadingDialog(DialogHelper.showStopTasksConfirm(this, supportFragmentManager) {
                RevertJob.instance.cancel()

                finish()
            })
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches from the singleton so later job callbacks no longer reach this destroyed
        // activity.
        RevertJob.instance.listener = null
    }

    override fun onStorageDenied() {
        super.onStorageDenied()

        finish()
    }

    override fun onStorageGranted() {
        super.onStorageGranted()

        // Starts the job after a grant reported through this callback, alongside the start in the
        // setupCallback lambda.
        RevertJob.instance.start()
    }
}

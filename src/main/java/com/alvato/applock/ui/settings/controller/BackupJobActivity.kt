/*
 * Runs a backup and shows its progress. onCreate first makes this activity the listener of the
 * BackupJob singleton and then requests storage permission. The job is started from the permission
 * callback or from onStorageGranted. The job then reports through the BackupProgressListener
 * callbacks: onPrepared resets the bar and counters, onBytesProgress and onProgressCount update
 * them, and onSuccess or onError end the run. onDestroy detaches the listener, and a back press
 * during a running job needs a confirmation before the job is cancelled.
 */
package com.alvato.applock.ui.settings.controller

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import analytics.AnalyticsLogger
import app.broadcast.DialogHelper
import app.broadcast.PermissionHelper
import app.qualeza.CoverStyle
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.vault.backup.BackupConfig
import app.vault.backup.BackupJob
import app.vault.backup.BackupProgressListener
import com.alvato.applock.R
import com.alvato.applock.ui.settings.view.BackupProgressView
import com.alvato.support.core.exts.showToast
import kotlinx.android.synthetic.main.activity_backup_job.*

class BackupJobActivity : BaseActivity(), Marker, BackupProgressListener {

    companion object Launcher {

        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, BackupJobActivity::class.java))
        }
    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "backup_job_pv")
    }

    private fun registerStopAction() {
        PermissionHelper.requestStoragePermissionWithResult(this) {
            BackupJob.getInstance().start()
        }
    }

    private fun bindJobService() {
        BackupJob.getInstance().listener = this
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onPrepared(totalCount: Int, totalBytes: Long) {
        super.onPrepared(totalCount, totalBytes)

        // Both labels start from zero: the bytes label shows zero out of the formatted total, and
        // the count label shows 0 out of totalCount.
        val doneSize = Formatter.formatFileSize(this, 0)
        val totalSize = Formatter.formatFileSize(this, totalBytes)
        wdgProgress.percent = 0f
        txvProgress1.text = "$doneSize/$totalSize"
        txvProgress2.text = "0/$totalCount"
    }

    override fun onStorageGranted() {
        super.onStorageGranted()

        BackupJob.getInstance().start()
    }

    override fun onError(retCode: Int) {
        super.onError(retCode)

        val msg = BackupConfig.getResultMessage(this, retCode)
        // An empty message skips the toast and the failure event, but the screen still finishes
        // for every error code.
        if (msg.isNotEmpty()) {
            showToast(msg)
            AnalyticsLogger.logStringEvent(this, "backup_failed")
        }

        finish()
    }


    override fun onSuccess() {
        super.onSuccess()

        wdgProgress.percent = 100f
        txvProgressDesc.setText(R.string.data_backup_complete)

        // This pairs with setLoadingDialog in onBackPressed, so a stop confirmation still open
        // when the job completes can be closed before the completion dialog appears.
        dismissLoadingDialog()
        DialogHelper.showBackupCompleteDialog(this, supportFragmentManager) {
            finish()
        }

        AnalyticsLogger.logStringEvent(this, "backup_completed")
    }

    override fun onFileAccessDenied() {
        super.onFileAccessDenied()

        finish()
    }

    override fun onStorageDenied() {
        super.onStorageDenied()

        finish()
    }

    @SuppressLint("SetTextI18n")
    override fun onProgressCount(totalCount: Int, flowCount: Int) {
        super.onProgressCount(totalCount, flowCount)
        txvProgress2.text = "$flowCount/$totalCount"
    }

    @SuppressLint("SetTextI18n")
    override fun onBytesProgress(totalBytes: Long, flowBytes: Long) {
        super.onBytesProgress(totalBytes, flowBytes)

        val flowSize = Formatter.formatFileSize(this, flowBytes)
        val totalSize = Formatter.formatFileSize(this, totalBytes)
        // The 100f makes the division floating point, so 512 of 2048 bytes gives 25f instead of an
        // integer result truncated to 0.
        wdgProgress.percent = 100f * flowBytes / totalBytes
        txvProgress1.text = "$flowSize/$totalSize"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_job)

        initToolbar()
        // The listener is attached before the permission request so that callbacks fired once the
        // job starts reach this screen.
        bindJobService()
        registerStopAction()
        trackPageView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the singleton's listener keeps it from holding or calling into a destroyed
        // activity.
        BackupJob.getInstance().listener = null
    }

    override fun getThemeType(): CoverStyle {
        return CoverStyle.COMMON_FADE
    }


    override fun onBackPressed() {
        // A running backup is only cancelled after the user confirms
        if (BackupJob.getInstance().isRunning()) {
            // The confirmation dialog is stored with setLoadingDialog. Only its confirm action
            // cancels the job and closes the screen.
            setLoadingDialog(DialogHelper.showStopTasksConfirm(this, supportFragmentManager) {
                BackupJob.getInstance().cancel()
                finish()
            })
        } else {
            super.onBackPressed()
        }
    }
}

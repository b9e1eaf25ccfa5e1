/*
 * Presents the backup and restore choices. bindViews puts the backup file name from PathHelper
 * into both descriptions and routes the two rows to openBackup and openRevert. Each of those asks
 * for confirmation through DialogHelper before launching BackupJobActivity or RevertJobActivity.
 * The restore path also checks BackupConfig.hasBackupFile, so with no file the user only sees a
 * failure toast and no job screen opens.
 */
package com.alvato.applock.ui.settings.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import analytics.AnalyticsLogger
import app.broadcast.DialogHelper
import app.storage.PathHelper
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.vault.backup.BackupConfig
import com.alvato.applock.R
import com.alvato.support.core.exts.showToast
import kotlinx.android.synthetic.main.activity_backup.*

class BackupActivity : BaseActivity(), Marker {

    companion object Launcher {

        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, BackupActivity::class.java))
        }
    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "backup_pv")
    }

    private fun bindViews() {
        val fileName = PathHelper.getBackupFileName()
        // The same file name is formatted into both strings, so both descriptions name one file.
        txvBackupDesc.text = getString(R.string.data_backup_details, fileName)
        txvRevertDesc.text = getString(R.string.data_revert_details, fileName)
        findViewById<LinearLayout>(R.id.wdgBackup).setOnClickListener {
            openBackup()
        }
        findViewById<LinearLayout>(R.id.wdgRevert).setOnClickListener {
            openRevert()
        }
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun openBackup() {
        DialogHelper.showDataBackupConfirm(this, supportFragmentManager) {
            // The job screen is started only from the confirm callback, so dismissing the dialog
            // starts nothing.
            BackupJobActivity.start(this)
        }
    }

    private fun openRevert() {
        DialogHelper.showDataRevertConfirm(this, supportFragmentManager) {
            // This check runs only after the user confirms, so it reads the file's presence at
            // that moment rather than when the screen opened.
            if (BackupConfig.hasBackupFile()) {
                RevertJobActivity.start(this)
            } else {
                showToast(R.string.data_revert_fail_msg)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        initToolbar()
        bindViews()
        trackPageView()
    }
}

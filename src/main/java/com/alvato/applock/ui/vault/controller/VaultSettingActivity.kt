/*
 * Shows the vault settings screen, where the cloud sync entry opens CloudSyncActivity and the
 * backup entry opens BackupActivity. The cloud sync entry's description follows
 * CloudPrefs.isAutoSync. onCreate sets it, and onResumed sets it again each time the screen
 * returns.
 */
package com.alvato.applock.ui.vault.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.cloud.CloudPrefs
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.applock.ui.settings.controller.BackupActivity
import com.alvato.applock.widget.common.SettingsItemView

class VaultSettingActivity : BaseActivity(), Marker {

    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx, VaultSettingActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    override fun onResumed() {
        super.onResumed()

        // Refreshing on resume makes the description show the current setting after a return from
        // CloudSyncActivity.
        refreshCloudSyncDesc()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vault_settings)

        setupToolbar()
        bindClickListeners()
        trackPageView()
        refreshCloudSyncDesc()
    }

    /**
     * Picks the on or off text from the stored auto-sync flag and re-reads it on every call.
     */
    private fun refreshCloudSyncDesc() {
        findViewById<SettingsItemView>(R.id.cloudSyncSiv).let {
            if (CloudPrefs.isAutoSync(this)) {
                it.setDesc(getString(R.string.cloud_sync_desc_on))
            } else {
                it.setDesc(getString(R.string.cloud_sync_desc_off))
            }
        }
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "vault_setting_pv")
    }

    private fun bindClickListeners() {
        findViewById<SettingsItemView>(R.id.cloudSyncSiv).setOnClickListener {
            CloudSyncActivity.start(this)
        }
        findViewById<SettingsItemView>(R.id.backupSiv).setOnClickListener {
            BackupActivity.start(this)
        }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).let {
            this.setSupportActionBar(it)
            // The navigation button runs onBackPressed, which leaves the screen.
            it.setNavigationOnClickListener { onBackPressed() }
        }
    }

}

/*
 * Shows the media VaultDeleter is deleting and follows its progress until the run ends. onCreate
 * registers this activity as the delete listener and fills the list, and only the first resume
 * then calls onRelease. Each onMediaDeleted refreshes one row. A complete or failed run hands off
 * to CompleteActivity and closes the page, and onDestroy detaches the listener before calling
 * onPrepare.
 */
package com.alvato.applock.ui.move.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsLogger
import app.broadcast.DialogHelper
import app.media.adapter2.MediaAdapter
import app.ui.base.BaseActivity
import app.ui.base.Marker
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultDeleter
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.applock.ui.common.controller.CompleteActivity
import kotlinx.android.synthetic.main.activity_file_move_del.*

class FileMoveDelActivity : BaseActivity(), Marker,
    VaultDeleter.DeleteListener {

    // Keeps the Lazy itself, so the MediaAdapter is built, bound to this activity, on the first
    // use of adapter.
    private val adapterLazy = lazy { MediaAdapter(this) }
    private val adapter by adapterLazy

    // Page

    override fun onFirstResumed() {
        super.onFirstResumed()
        // Runs after onCreate has registered the listener and loaded the list, so progress
        // callbacks find both in place.
        VaultDeleter.getInstance().onRelease()
        afterLoad()
    }

    private fun afterLoad() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_move_del)
        
        registerListener()
        setupToolbar()
        setupRecyclerView()
        trackPageView()
        loadDeleteList()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Detaching first stops later VaultDeleter callbacks from reaching a destroyed activity;
        // this runs on every destroy, whether the delete finished, failed or was cancelled.
        VaultDeleter.getInstance().removeListener(this)
        VaultDeleter.getInstance().onPrepare()
    }

    // Analytics

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "file_movedel_pv")
    }

    // data list

    private fun loadDeleteList() {
        // The list is taken once here; later changes reach the screen one row at a time through
        // onMediaDeleted.
        adapter.items = VaultDeleter.getInstance().getMediaSnapshot()
    }

    // Register

    private fun registerListener() {
        VaultDeleter.getInstance().addListener(this)
    }

    // UI

    private fun setupRecyclerView() {
        rlvFileList.setHasFixedSize(true)
        rlvFileList.layoutManager = LinearLayoutManager(this)
        rlvFileList.setAdapter(adapter)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onMediaDeleted(media: SMedia) {
        adapter.refreshItem(media)
    }

    override fun onDeleteFinished(isComplete: Boolean) {
        // An incomplete finish leaves the page open; only a complete run shows the success screen,
        // returns RESULT_OK and closes.
        if (!isComplete) return

        val operation = getString(R.string.delete)
        val title = getString(R.string.operation_success)
        val content = getString(R.string.be_success, operation)
        CompleteActivity.start(this, operation, title, content)
        setResult(Activity.RESULT_OK)
        finish()
    }

    // No result is set here, so the caller gets the default RESULT_CANCELED; the message text is
    // looked up from errCode.
    override fun onDeleteError(errCode: Int) {
        val operation = getString(R.string.delete)
        val title = getString(R.string.operation_failed)
        val content = VaultMediaHelper.getErrorMessage(this, errCode)
        CompleteActivity.start(this, operation, title, content)
        finish()
    }

    override fun onDeleteCancelled() {}

    // super is not called, so Back and the toolbar arrow leave only after the user confirms, and
    // confirming cancels the delete before finishing.
    override fun onBackPressed() {
        DialogHelper.showStopMediasConfirm(this, supportFragmentManager) {
            VaultDeleter.getInstance().cancel()
            finish()
        }
    }

    companion object Launcher {

        fun start(ctx: Context) {
            val intent = Intent(ctx, FileMoveDelActivity::class.java)
            ctx.startActivity(intent)
        }
    }

}

/*
 * Shows the media VaultMoveManager is importing into the vault and tracks the import until it
 * ends. onCreate registers this activity as the move callback and copies the manager's media into
 * a MoveAdapter, and the first resume then calls onRelease. Callbacks refresh single rows, reset
 * the first row on start, or hand off to CompleteActivity on completion or error. onDestroy
 * detaches the callback, calls onPrepare and broadcasts that the move-in page is done.
 */
package com.alvato.applock.ui.move.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsLogger
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import app.media.adapter2.MoveAdapter
import app.media.info.MediaInfo
import app.ui.base.BaseActivity
import app.ui.base.Marker
import com.alvato.applock.R
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.applock.modules.vault.VaultMoveManager
import com.alvato.applock.ui.common.controller.CompleteActivity
import kotlinx.android.synthetic.main.activity_file_move_in.*

class FileMoveInActivity : BaseActivity(), Marker, VaultMoveManager.MoveCallback {

    // Keeps the Lazy itself, so the MoveAdapter is built, bound to this activity, on the first use
    // of adapter.
    private val adapterLazy = lazy { MoveAdapter(this) }
    private val adapter by adapterLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_move_in)
        
        registerListener()
        setupToolbar()
        setupRecyclerView()
        trackPageView()
        loadVaultList()
    }

    override fun onFirstResumed() {
        super.onFirstResumed()
        // Deferred to the first resume so it follows the callback registration and list load in
        // onCreate.
        VaultMoveManager.getInstance().onRelease()
        afterLoad()
    }

    private fun afterLoad() {

    }
    
    override fun onDestroy() {
        super.onDestroy()
        VaultMoveManager.getInstance().removeCallback(this)
        VaultMoveManager.getInstance().onPrepare()
        // Sent on every destroy, so listeners hear it after success, error and cancel alike.
        LocalBroadcaster.sendMoveInFinish()
    }

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "file_movein_pv")
    }

    // data list

    private fun loadVaultList() {
        val medias = VaultMoveManager.getInstance().copyMedias()
        // The list is filled once here; later progress arrives per item through onMediaMoved and
        // onMoveStarted.
        adapter.items = medias
    }

    // Register

    private fun registerListener() {
        VaultMoveManager.getInstance().addCallback(this)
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
    
    override fun onAllMovedChanged(isComplete: Boolean) {
        // Only a complete import shows the success screen and returns RESULT_OK; an incomplete one
        // keeps the page open.
        if (!isComplete) return

        val operation = getString(R.string.import_)
        val title = getString(R.string.operation_success)
        val content = getString(R.string.docs_intro_step_04_body)
        CompleteActivity.start(this, operation, title, content)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onMediaMoved(media: MediaInfo) {
        adapter.refreshItem(media)
    }

    // No setResult here, so the caller sees the default RESULT_CANCELED; the error text comes from
    // errCode.
    override fun onMoveError(errCode: Int) {
        val operation = getString(R.string.import_)
        val title = getString(R.string.operation_failed)
        val content = VaultMediaHelper.getErrorMessage(this, errCode)
        CompleteActivity.start(this, operation, title, content)
        finish()
    }

    override fun onMoveStarted() {
        // Resets the first row's scale to 0 and redraws it; nothing happens when the adapter has
        // no items.
        adapter.getFirstItem()?.apply {
            scale = 0F
            adapter.refreshItem(this)
        }
    }

    // super is not called, so leaving needs the user's confirmation, which cancels the import and
    // then finishes.
    override fun onBackPressed() {
        DialogHelper.showCancelImportWarning(this, supportFragmentManager) {
            VaultMoveManager.getInstance().cancel()
            finish()
        }
    }

    companion object Launcher {

        fun start(ctx: Context) {
            val intent = Intent(ctx, FileMoveInActivity::class.java)
            ctx.startActivity(intent)
        }

        fun startNewTask(ctx: Context) {
            val intent = Intent(ctx, FileMoveInActivity::class.java).apply {
                // NEW_TASK lets a non-activity Context start this, and CLEAR_TASK removes the
                // task's existing activities so this page becomes its root.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        }
    }

}

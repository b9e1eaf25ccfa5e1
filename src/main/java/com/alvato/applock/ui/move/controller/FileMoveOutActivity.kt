/*
 * Shows the media VaultMoveOutManager is moving out of the vault and follows that move until it
 * ends. onCreate registers this activity as the manager's callback, loads a copy of its media
 * snapshot, and asks for storage permission. onRelease runs only from the permission result or
 * onStorageGranted, and a denial closes the page. Callbacks refresh rows, reset the first row's
 * progress, or hand off to CompleteActivity on finish or failure. onDestroy unregisters the
 * callback and then calls onPrepare.
 */
package com.alvato.applock.ui.move.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsLogger
import app.broadcast.DialogHelper
import app.broadcast.PermissionHelper
import app.media.adapter2.MoveOutAdapter
import app.ui.base.BaseActivity
import app.ui.base.Marker
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.applock.modules.vault.VaultMoveOutManager
import com.alvato.applock.ui.common.controller.CompleteActivity
import kotlinx.android.synthetic.main.activity_file_move_out.*

class FileMoveOutActivity : BaseActivity(), Marker,
    VaultMoveOutManager.Callback {

    // Keeps the Lazy itself, so the MoveOutAdapter is built, bound to this activity, on the first
    // use of adapter.
    private val adapterLazy = lazy { MoveOutAdapter(this) }
    private val adapter by adapterLazy

    // Page

    override fun onFirstResumed() {
        super.onFirstResumed()
        afterLoad()
    }

    private fun afterLoad() {

    }

    // Ask for storage access again whenever the page comes back
    override fun onResumedAgain() {
        super.onResumedAgain()
        // Each request can lead to onRelease again, through the permission callback or
        // onStorageGranted.
        registerCallbacks()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_move_out)

        registerListener()
        setupToolbar()
        setupRecyclerView()
        trackPageView()
        loadOutList()
        // Called last, so the callback and list are ready before any onRelease the permission
        // result triggers.
        registerCallbacks()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering before onPrepare keeps later manager callbacks away from this destroyed
        // activity.
        VaultMoveOutManager.getInstance().unregisterCallback(this)
        VaultMoveOutManager.getInstance().onPrepare()
    }

    // Analytics

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "file_moveout_pv")
    }

    // data list

    private fun loadOutList() {
        // toMutableList makes a new list, so changes the adapter makes do not touch the manager's
        // snapshot.
        adapter.setItems(VaultMoveOutManager.getInstance().getMediaSnapshot().toMutableList())
    }

    // Register

    private fun registerCallbacks() {
        // onRelease waits for the storage permission result, since the move writes outside the
        // vault only once access exists.
        PermissionHelper.requestStoragePermissionWithResult(this) {
            VaultMoveOutManager.getInstance().onRelease()
        }
    }

    private fun registerListener() {
        VaultMoveOutManager.getInstance().registerCallback(this)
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

    override fun onMoveFinished(isComplete: Boolean) {
        // An incomplete finish leaves the page open; a complete one shows success, returns
        // RESULT_OK and closes.
        if (!isComplete) return

        val operation = getString(R.string.unhide)
        val title = getString(R.string.operation_success)
        val content = getString(R.string.be_success, operation)
        CompleteActivity.start(this, operation, title, content)
        setResult(Activity.RESULT_OK)
        finish()
    }

    // No result is set, so the caller gets the default RESULT_CANCELED, with the message looked up
    // from errCode.
    override fun onMoveFailed(errCode: Int) {
        val operation = getString(R.string.unhide)
        val title = getString(R.string.operation_failed)
        val content = VaultMediaHelper.getErrorMessage(this, errCode)

        CompleteActivity.start(this, operation, title, content)
        finish()
    }

    override fun onMediaUpdated(media: SMedia) {
        adapter.refreshItem(media)
    }

    override fun onCancelled() {
        // Resets the first row's progress to 0 and redraws it; this is skipped when the list is
        // empty.
        adapter.firstItem()?.apply {
            aptProgress = 0F
            adapter.refreshItem(this)
        }
    }

    // Without storage access the move cannot go on, so the page closes after the base handling.
    override fun onStorageDenied() {
        super.onStorageDenied()
        finish()
    }

    // This path also calls onRelease, so a grant can start the manager here as well as in
    // registerCallbacks.
    override fun onStorageGranted() {
        super.onStorageGranted()
        VaultMoveOutManager.getInstance().onRelease()
    }

    // super is not called, so Back and the toolbar arrow leave only after confirmation, which
    // cancels the move before finishing.
    override fun onBackPressed() {
        DialogHelper.showStopMediasConfirm(this, supportFragmentManager) {
            VaultMoveOutManager.getInstance().cancel()
            finish()
        }
    }

    companion object Launcher {

        fun start(ctx: Context) {
            val intent = Intent(ctx, FileMoveOutActivity::class.java)
            ctx.startActivity(intent)
        }
    }

}

/*
 * Shows a four-column grid of the media queued in the shared VaultMoveManager singleton and
 * follows that manager's progress through its callback interface. onCreate registers the callback,
 * then fills the adapter from copyMedias, and later callbacks redraw single cells, with
 * onMoveStarted also resetting the first item's scale. The first resume calls onRelease on the
 * manager, and onDestroy removes the callback, calls onPrepare and sends a move-in-finished local
 * broadcast. A completed or failed import opens CompleteActivity and closes this screen, and only
 * the completed case sets RESULT_OK.
 */
package com.alvato.applock.ui.move.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import app.media.adapter2.MoveInAdapter
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import app.media.info.MediaInfo
import com.alvato.applock.R
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.applock.modules.vault.VaultMoveManager
import com.alvato.applock.ui.common.controller.CompleteActivity
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.widget.recyclerview.GridSpacingDecoration
import kotlinx.android.synthetic.main.activity_media_move_in.*

class MediaMoveInActivity : BaseActivity(), Marker, VaultMoveManager.MoveCallback {

    // Built lazily on first use inside setupRecyclerView, so every callback works on the adapter
    // the grid shows.
    private val adapter: MoveInAdapter by lazy {
        MoveInAdapter(this)
    }

    private fun loadMediaList() {
        // The copy returned by the manager becomes a new mutable list owned by the adapter.
        adapter.setItems(VaultMoveManager.instance.copyMedias().toMutableList())
    }

    private fun prepareData() {

    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "media_movein_pv")
    }

    private fun registerListener() {
        VaultMoveManager.instance.addCallback(this)
    }

    private fun setupRecyclerView() {
        rlvMediaList.setHasFixedSize(true)
        rlvMediaList.layoutManager = GridLayoutManager(this, 4)
        rlvMediaList.adapter = adapter
        rlvMediaList.addItemDecoration(GridSpacingDecoration().apply {
            setIncludeEdge(true)
            setSpacing(getPixelSize(R.dimen.viewEdge3dp))
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            // The up arrow shares the back key's confirm dialog, so both ways out can cancel the
            // import.
            onBackPressed()
        }
    }

    private fun showSuccessAndFinish() {
        val title = getString(R.string.import_)
        val headerTitle = getString(R.string.operation_success)
        // Unlike the delete and unhide screens, the success text here is a fixed string and does
        // not name the operation.
        val content = getString(R.string.docs_intro_step_04_body)
        CompleteActivity.start(this, title, headerTitle, content)
        // Only success sets RESULT_OK; the failure path leaves the default result.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showFailureAndFinish(errCode: Int) {
        val title = getString(R.string.import_)
        val headerTitle = getString(R.string.operation_failed)
        // The message is chosen by the error code, so different failures show different text.
        val content = VaultMediaHelper.getErrorMessage(this, errCode)
        CompleteActivity.start(this, title, headerTitle, content)
        finish()
    }

    override fun onFirstResumed() {
        super.onFirstResumed()

        // Called once on first resume, after onCreate has registered the callback, so whatever
        // this call triggers is reported to this screen.
        VaultMoveManager.instance.onRelease()

        prepareData()
    }

    override fun onMoveError(errCode: Int) {
        // Any error code closes the screen right away through the failure page.
        showFailureAndFinish(errCode)
    }

    override fun onMediaMoved(media: MediaInfo) {
        // Redraws just the cell for the moved media.
        adapter.refreshItem(media)
    }

    override fun onMoveStarted() {
        // When the adapter is empty, firstItem gives null and nothing happens; otherwise the first
        // item's scale is set to 0 before its cell is redrawn, so the new value is what gets
        // drawn.
        adapter.firstItem()?.let {
            it.scale = 0F
            adapter.refreshItem(it)
        }
    }

    override fun onAllMovedChanged(isComplete: Boolean) {
        // A false flag keeps the screen open; only true shows the success page.
        if (!isComplete) return

        showSuccessAndFinish()
    }

    override fun onBackPressed() {
        // Back only shows a warning; the import is cancelled and the screen closed only if the
        // user confirms.
        DialogHelper.showCancelImportWarning(this, supportFragmentManager) {
            VaultMoveManager.instance.cancel()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_move_in)

        // The callback is registered before the list loads, so no update sent after loading is
        // lost.
        registerListener()
        setupToolbar()
        setupRecyclerView()
        trackPageView()
        loadMediaList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is removed before onPrepare runs so the singleton keeps no reference to
        // this destroyed screen.
        VaultMoveManager.instance.removeCallback(this)
        VaultMoveManager.instance.onPrepare()
        // The broadcast is sent on every destroy, whether the import succeeded, failed or was
        // cancelled.
        LocalBroadcaster.sendMoveInFinish()
    }

    companion object {
        fun startNewTask(ctx: Context) {
            val intent = Intent(ctx, MediaMoveInActivity::class.java)
            // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK empties that
            // task first, so this screen becomes its only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(intent)
        }
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, MediaMoveInActivity::class.java))
        }
    }

}

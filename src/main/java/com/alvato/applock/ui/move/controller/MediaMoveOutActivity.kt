/*
 * Shows a four-column grid of the media held by the shared VaultMoveOutManager singleton and
 * follows the unhide run through that manager's callback interface. onCreate registers the
 * callback, loads the manager's media snapshot and then asks for storage permission. The
 * permission result, a file-access-denied report and the base class's stop hook all call onRelease
 * on the manager. Per-item updates redraw single cells, a cancel resets the first item's progress,
 * and a finish or failure opens CompleteActivity and closes the screen. onDestroy unregisters the
 * callback and then calls onPrepare.
 */
package com.alvato.applock.ui.move.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import app.broadcast.DialogHelper
import app.broadcast.PermissionHelper
import app.media.adapter2.MoveMediaAdapter
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.applock.modules.vault.VaultMoveOutManager
import com.alvato.applock.ui.common.controller.CompleteActivity
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.widget.recyclerview.GridSpacingDecoration
import kotlinx.android.synthetic.main.activity_media_move_out.*

class MediaMoveOutActivity : BaseActivity(), Marker, VaultMoveOutManager.Callback {

    // Built lazily when setupRecyclerView first reads it, so callbacks update the same adapter the
    // grid shows.
    private val adapter: MoveMediaAdapter by lazy {
        MoveMediaAdapter(this)
    }

    private fun loadMediaList() {
        // The snapshot is passed to the adapter as returned, with no extra copy as in the other
        // move screens.
        adapter.setMediaList(VaultMoveOutManager.instance.getMediaSnapshot())
    }

    private fun prepareData() {

    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "media_moveout_pv")
    }

    private fun setupHelper() {
        // Whatever the permission result, the callback calls onRelease on the manager, so the run
        // is handed back once the request is answered.
        PermissionHelper.requestStoragePermissionWithResult(this) {
            VaultMoveOutManager.instance.onRelease()
        }
    }

    private fun registerListener() {
        VaultMoveOutManager.instance.registerCallback(this)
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
            // The up arrow uses the back key's confirm dialog instead of finishing directly.
            onBackPressed()
        }
    }

    private fun showSuccessAndFinish() {
        val title = getString(R.string.unhide)
        val headerTitle = getString(R.string.operation_success)
        // The unhide label fills the placeholder in the success text, so the message names the
        // operation.
        val content = getString(R.string.be_success, title)
        CompleteActivity.start(this, title, headerTitle, content)
        // RESULT_OK is set only here; the failure path leaves the default result for callers that
        // used startForResult.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showFailureAndFinish(errCode: Int) {
        val title = getString(R.string.unhide)
        val headerTitle = getString(R.string.operation_failed)
        // The text comes from the error code, so each failure kind shows its own message.
        val content = VaultMediaHelper.getErrorMessage(this, errCode)
        CompleteActivity.start(this, title, headerTitle, content)
        finish()
    }

    override fun onFirstResumed() {
        super.onFirstResumed()

        // Unlike the other move screens, first resume does not call onRelease; the permission
        // result and the stop hook call it instead.
        prepareData()
    }

    override fun onFileAccessDenied() {
        super.onFileAccessDenied()

        // Access denial asks for storage permission again, so onRelease is called once more after
        // the new answer.
        setupHelper()
    }

    override fun onStopped() {
        super.onStopped()

        // Each time the base class reports the screen stopped, onRelease is called on the manager.
        VaultMoveOutManager.instance.onRelease()
    }

    override fun onMediaUpdated(media: SMedia) {
        // Redraws only the changed media's cell.
        adapter.notifyMediaChanged(media)
    }

    override fun onCancelled() {
        // With an empty adapter getFirstMedia gives null and nothing changes; otherwise the first
        // item's progress goes back to 0 before its cell is redrawn.
        adapter.getFirstMedia()?.let {
            it.aptProgress = 0F
            adapter.notifyMediaChanged(it)
        }
    }

    override fun onMoveFinished(isComplete: Boolean) {
        // A false flag keeps the screen open; only true shows the success page.
        if (!isComplete) return

        showSuccessAndFinish()
    }

    override fun onMoveFailed(errCode: Int) {
        // Any error code closes the screen through the failure page.
        showFailureAndFinish(errCode)
    }

    override fun onExitRequested() {
        super.onExitRequested()
        // The base class's exit request closes the screen directly, with no confirm dialog and no
        // call to cancel.
        finish()
    }

    override fun onBackPressed() {
        // Confirming the dialog cancels the manager before finishing, so the run stops before
        // onDestroy removes the callback.
        DialogHelper.showStopMediasConfirm(this, supportFragmentManager) {
            VaultMoveOutManager.instance.cancel()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_move_out)

        registerListener()
        setupToolbar()
        setupRecyclerView()
        trackPageView()
        loadMediaList()

        // The permission request comes last, after the callback is registered and the list is
        // loaded, so whatever onRelease starts is reported to a ready screen.
        setupHelper()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The singleton outlives this screen, so the callback is unregistered here before
        // onPrepare runs.
        VaultMoveOutManager.instance.unregisterCallback(this)
        VaultMoveOutManager.instance.onPrepare()
    }

    companion object {
        fun start(ctx: Context) {
            // Starts without a result; use startForResult to receive RESULT_OK when the unhide
            // completes.
            ctx.startActivity(Intent(ctx, MediaMoveOutActivity::class.java))
        }
        fun startForResult(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, MediaMoveOutActivity::class.java), requestCode)
        }
    }

}

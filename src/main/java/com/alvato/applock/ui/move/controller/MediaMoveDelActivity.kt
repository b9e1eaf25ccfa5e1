/*
 * Shows a four-column grid of the media held by the shared VaultDeleter singleton and follows that
 * deleter's progress through listener callbacks. onCreate registers this activity as a listener,
 * then loads the deleter's media snapshot into the adapter, and each onMediaDeleted callback
 * redraws a single cell. The first resume calls onRelease on the deleter, and onDestroy removes
 * the listener and then calls onPrepare. A finished or failed run opens CompleteActivity and
 * closes this screen, and only the finished case sets RESULT_OK.
 */
package com.alvato.applock.ui.move.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import app.broadcast.DialogHelper
import app.media.adapter2.MoveDelAdapter
import app.ui.base.BaseActivity
import app.ui.base.Marker
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultDeleter
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.applock.ui.common.controller.CompleteActivity
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.widget.recyclerview.GridSpacingDecoration
import kotlinx.android.synthetic.main.activity_media_move_del.*

class MediaMoveDelActivity : BaseActivity(), Marker, VaultDeleter.DeleteListener {

    // Built lazily on first use inside setupRecyclerView, so the callbacks that follow update the
    // same adapter the grid shows.
    private val adapter: MoveDelAdapter by lazy {
        MoveDelAdapter(this)
    }

    private fun loadMediaList() {
        // toMutableList gives the adapter its own new list, so changes made through the adapter do
        // not touch the collection the deleter returned.
        adapter.setItems(VaultDeleter.instance.getMediaSnapshot().toMutableList())
    }

    private fun prepareData() {

    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "media_movedel_pv")
    }

    private fun registerListener() {
        VaultDeleter.instance.addListener(this)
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
            // The toolbar's up arrow goes through the same confirm dialog as the back key instead
            // of closing the screen directly.
            onBackPressed()
        }
    }

    private fun showSuccessAndFinish() {
        val title = getString(R.string.delete)
        val headerTitle = getString(R.string.operation_success)
        // The delete label fills the placeholder in the success text, so the message names the
        // operation.
        val content = getString(R.string.be_success, title)
        CompleteActivity.start(this, title, headerTitle, content)
        // Only the success path sets RESULT_OK, so a caller that used startForResult can tell
        // success from failure or cancel.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showFailureAndFinish(errCode: Int) {
        val title = getString(R.string.delete)
        val headerTitle = getString(R.string.operation_failed)
        // The text is looked up from the error code, so each kind of failure shows its own
        // message.
        val content = VaultMediaHelper.getErrorMessage(this, errCode)
        CompleteActivity.start(this, title, headerTitle, content)
        // No setResult here, so a caller started through startForResult gets the default
        // RESULT_CANCELED.
        finish()
    }

    override fun onFirstResumed() {
        super.onFirstResumed()

        // Runs once, after onCreate has registered the listener, so any callbacks this call leads
        // to already have a receiver.
        VaultDeleter.instance.onRelease()

        prepareData()
    }

    override fun onMediaDeleted(media: SMedia) {
        // Redraws only the cell for this media item instead of reloading the whole list.
        adapter.refreshItem(media)
    }

    override fun onDeleteCancelled() {

    }

    override fun onDeleteFinished(isComplete: Boolean) {
        // A false flag leaves the screen open; only true leads to the success page.
        if (!isComplete) return

        showSuccessAndFinish()
    }

    override fun onDeleteError(errCode: Int) {
        // Any error ends the screen at once, even when some items were already handled.
        showFailureAndFinish(errCode)
    }

    override fun onBackPressed() {
        // Back never closes the screen on its own; only confirming the dialog cancels the deleter
        // and then finishes.
        DialogHelper.showStopMediasConfirm(this, supportFragmentManager) {
            VaultDeleter.instance.cancel()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_move_del)

        // The listener is added before the snapshot loads, so callbacks sent after the list
        // appears still reach this screen.
        registerListener()
        setupToolbar()
        setupRecyclerView()
        trackPageView()
        loadMediaList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The singleton outlives the activity, so the listener is removed here, before onPrepare
        // runs, to keep it from holding a destroyed screen.
        VaultDeleter.instance.removeListener(this)
        VaultDeleter.instance.onPrepare()
    }

    companion object {
        fun start(ctx: Context) {
            // Starts the screen without asking for a result; use startForResult to receive
            // RESULT_OK on success.
            ctx.startActivity(Intent(ctx, MediaMoveDelActivity::class.java))
        }
        fun startForResult(act: Activity, requestCode: Int) {
            act.startActivityForResult(Intent(act, MediaMoveDelActivity::class.java), requestCode)
        }
    }

}

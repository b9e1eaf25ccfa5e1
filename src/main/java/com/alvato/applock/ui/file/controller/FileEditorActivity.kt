/*
 * Provides the multi-select editing screen for an album's files, opened from FileDetailsActivity
 * with a scroll position. onCreate restores the album, wires the toolbar and bottom option bar to
 * the adapter, then loads the list once through onSelectionChanged. The adapter reports selection
 * events back here: the toolbar title shows the selected count, the select toggle follows
 * all-or-none, and the bar's buttons start move-out, delete, move-to-album and cloud-download
 * flows.
 */
package com.alvato.applock.ui.file.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.alvato.applock.R
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.widget.common.VaultBottomOptionsView
import com.alvato.applock.widget.list.FastRecyclerView
import com.alvato.support.core.exts.scrollToPositionWithOffset2
import com.alvato.support.core.exts.showToast
import com.alvato.support.core.exts.toBundle
import analytics.AnalyticsLogger
import app.ui.base.Marker
import app.vault.adapter.MediaEditorAdapter
import app.vault.adapter.DragSelectAdapter
import app.vault.dialog.FolderPickerDialog

class FileEditorActivity: MediaSelectActivity(), Marker {

    private fun trackPageView() {
        AnalyticsLogger.pv(this, "file_editor_pv")
    }

    private fun setupBottomOptions() {
        findViewById<VaultBottomOptionsView>(R.id.option_bar).apply {
            // The select toggle hands everything to the adapter; onAllSelected and onAllDeselected
            // set the button's state back.
            setSelectChangeListener { presenter.toggleSelectAll() }
            setRevertClickListener { confirmMoveOut() }
            setFirstClickListener { confirmDelete() }
            // The second button goes through onSelectionCleared, which here opens the folder
            // picker.
            setSecondClickListener { onSelectionCleared() }
            setDownloadClickListener { confirmCloudDownload() }
        }

        findViewById<FastRecyclerView>(R.id.rlvFileList).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@FileEditorActivity)
            adapter = presenter
        }

        presenter.listener = this
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        // The title starts at 0, and onSelectedCountChanged replaces it with each new count.
        findViewById<Toolbar>(R.id.toolbar).title = "0"
    }

    override fun createPresenter(): DragSelectAdapter {
        return MediaEditorAdapter(this)
    }

    /**
     * Loads the album's media straight from MediaDao (onCreate calls it once). It then scrolls
     * to position with zero offset, so the list starts where the details screen left it.
     */
    override fun onSelectionChanged() {
        super.onSelectionChanged()
        presenter.mediaList = MediaDao.getMediaByAlbum(album.uid).toMutableList()
        scrollToPositionWithOffset2(findViewById<FastRecyclerView>(R.id.rlvFileList), position, 0)
    }


    override fun onSelectionCleared() {
        super.onSelectionCleared()

        // When visibleCount is 0, only a toast is shown. Otherwise the picker gets this album's
        // uid, and the album chosen there is handed to moveToAlbum.
        val count = presenter.visibleCount
        if (count != 0) {
            FolderPickerDialog.show(supportFragmentManager, album.uid)
                .setOnAlbumSelected { moveToAlbum(it) }
        } else {
            showToast(R.string.select_one_limit)
        }
    }

    override fun onAllSelected() {
        findViewById<VaultBottomOptionsView>(R.id.option_bar).setSelect(true)
    }

    override fun onSelectedCountChanged(selectCount: Int) {
        findViewById<Toolbar>(R.id.toolbar).title = selectCount.toString()

        // The actions row is recomputed on every count change, so it follows hasPendingDownload as
        // the selection grows or shrinks.
        findViewById<VaultBottomOptionsView>(R.id.option_bar).setActionsVisible(presenter.hasPendingDownload(this))
    }

    override fun onAllDeselected() {
        findViewById<VaultBottomOptionsView>(R.id.option_bar).setSelect(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_file_editor)

        restoreArguments()
        setupToolbar()
        setupBottomOptions()
        trackPageView()
        // This runs last so the list is loaded and scrolled only after the recycler view has its
        // adapter and layout manager.
        onSelectionChanged()
    }

    companion object {

        fun start(ctx: Context, album: SAlbum, position: Int) {
            val intent = Intent(ctx, FileEditorActivity::class.java)
            intent.putExtra("EXTRA_BUNDLE", album.toBundle())
            // The position travels as a separate Int extra beside the album bundle, under the same
            // EXTRA_BUNDLE key that FileDetailsActivity.start uses.
            intent.putExtra("EXTRA_POSITION", position)

            ctx.startActivity(intent)
        }

    }
}

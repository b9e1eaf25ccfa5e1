/*
 * Shows one album's vault files as a list and sends each tap to the right opener. onCreate
 * restores the album, wires the toolbar and list, then calls onFilesChanged, which asks
 * VaultBrowseViewModel to load the album's media. The LiveData observer feeds each result to
 * submitMedias, which refreshes the adapter, the empty view and the options menu. Long presses
 * open an options dialog, and entering select mode hands off to FileEditorActivity at the first
 * fully visible row.
 */
package com.alvato.applock.ui.file.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.source.controller.FilePickerActivity
import com.alvato.applock.widget.common.DataEmptyView
import com.alvato.applock.widget.list.FastRecyclerView
import com.alvato.support.core.exts.toBundle
import analytics.AnalyticsLogger
import app.broadcast.DialogHelper
import app.ui.base.Marker
import app.vault.adapter.MediaAdapter
import app.vault.adapter.MediaListAdapter
import app.vault.browse.VaultBrowseViewModel
import app.vault.dialog.FileInfoDialog
import app.vault.dialog.FileOptionsDialog
import app.vault.dialog.FilePullDialog
import app.vault.viewmodel.VaultViewModel

class FileDetailsActivity: AlbumMediaActivity(), Marker {

    /**
     * ViewModelProvider returns the same instance across configuration changes, so the loaded list
     * survives a rotation.
     */
    private val viewModel: VaultBrowseViewModel by lazy {
        ViewModelProvider(this)[VaultBrowseViewModel::class.java]
    }

    override fun getSourceTag(): Int = 207

    /**
     * Gives the scroll anchor passed to the editor. It is 0 for any non-linear layout manager, and
     * findFirstCompletelyVisibleItemPosition yields -1 (RecyclerView.NO_POSITION) when no row is
     * fully shown, such as on an empty list.
     */
    private fun findFirstVisiblePosition(): Int {
        val layoutManager = findViewById<FastRecyclerView>(R.id.rlvFileList).layoutManager
        return if (layoutManager is LinearLayoutManager) {
            layoutManager.findFirstCompletelyVisibleItemPosition()
        } else {
            0
        }
    }

    private fun trackPageView() {
        AnalyticsLogger.pv(this, "file_details_pv")
    }

    private fun setupFileList() {
        findViewById<FloatingActionButton>(R.id.btn_add_files).setOnClickListener {
            FilePickerActivity.startForResult(this, 10)
        }
        findViewById<FastRecyclerView>(R.id.rlvFileList).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@FileDetailsActivity)
            adapter = presenter
        }
        presenter.listener = this
        // The observer is bound to this activity's lifecycle, so it stops on destroy; every list
        // that loadAlbumMedias produces passes through submitMedias.
        viewModel.getMedias().observe(this) { list ->
            submitMedias(list)
        }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).title = album.getName(this)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun updateEmptyView() {
        findViewById<DataEmptyView>(R.id.emptyView).isVisible = presenter.mediaList.isEmpty()
    }

    /**
     * Any switch into select mode leaves this screen for the editor, and fromUser is not
     * consulted.
     */
    override fun onSelectModeChanged(fromUser: Boolean) {
        FileEditorActivity.start(this, album, findFirstVisiblePosition())
    }

    /**
     * The checks run in order: a file missing locally goes to showActionDialog, then APKs, then
     * text files, and everything else goes to openFile. Each branch returns, so only one opener
     * runs, and each async opener dismisses its loading view in its callback.
     */
    override fun onMediaClick(position: Int, item: SMedia) {
        if (!item.isLocalExist(this)) {
            showActionDialog(item)
            return
        }
        if (item.isApkFile) {
            showLoading(false)
            viewModel.openApk(this, item) {
                dismissLoadingFragment()
            }
            return
        }
        if (item.isTextFile) {
            TextViewerActivity.launch(this, item.name, item.getMediaPath(this))
            return
        }
        showLoading(false)
        viewModel.openFile(this, item) {
            dismissLoadingFragment()
        }
    }

    override fun onMediaDeselected(media: SMedia) {
        presenter.refreshVisibleList()
    }

    override fun createPresenter(): MediaListAdapter {
        return MediaAdapter(this)
    }

    override fun submitMedias(list: List<SMedia>) {
        // super runs first so the adapter holds the new list before updateEmptyView reads
        // mediaList.
        super.submitMedias(list)
        updateEmptyView()
        invalidateOptionsMenu()
    }

    override fun onFilesChanged() {
        super.onFilesChanged()

        // The result does not come back here; it arrives through the observer set in
        // setupFileList.
        viewModel.loadAlbumMedias(album.uid)
    }

    override fun onAlbumChanged() {
        super.onAlbumChanged()
    }

    /**
     * Each option reuses a single-item path. Open acts like a tap; share hands a plain copy to
     * another app, or shows the action dialog when the file is not on this device. Unhide and
     * delete ask first, then pass a one-item list.
     */
    override fun onMediaLongClick(position: Int, item: SMedia) {
        val dialog = FileOptionsDialog.show(supportFragmentManager, item)
        dialog.setOpenAction { onMediaClick(position, item) }
        // VaultViewModel is fetched from the provider on each tap instead of being held in a
        // field, and the completion callback does nothing.
        dialog.setShareAction { if (item.isLocalExist(this)) ViewModelProvider(this)[VaultViewModel::class.java].shareMedia(this, item) {} else showActionDialog(item) }
        dialog.setRevertAction {
            DialogHelper.showUnhideConfirm(this, supportFragmentManager, 1) {
                moveOutMedias(mutableListOf(item))
            }
        }
        dialog.setDetailsAction {
            DialogHelper.showDeleteConfirmDialog(this, supportFragmentManager, getString(R.string.vault_file)) {
                deleteMedias(mutableListOf(item))
            }
        }
    }

    /**
     * Reached only for files not on this device: a file that can be pulled gets the download
     * dialog, any other gets the info dialog.
     */
    protected fun showActionDialog(item: SMedia) {
        if (item.isNeedDownload(this)) {
            FilePullDialog.show(supportFragmentManager, item)
        } else {
            FileInfoDialog.show(supportFragmentManager, item)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_file_details)

        // The order matters: restoreArguments fills album, which setupToolbar reads for the title
        // and onFilesChanged reads for the uid.
        restoreArguments()
        setupToolbar()
        setupFileList()
        registerMediaReceiver()
        trackPageView()

        onFilesChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_file_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        }
        return true
    }

    companion object {

        fun start(ctx: Context, album: SAlbum) {
            val intent = Intent(ctx, FileDetailsActivity::class.java)
            intent.putExtra("EXTRA_BUNDLE", album.toBundle())
            ctx.startActivity(intent)
        }

    }

    override fun onMediaAdded(media: SMedia) {
        // A single new item is merged into the adapter without reloading the whole album.
        presenter.updateMedia(media, true)
    }
}

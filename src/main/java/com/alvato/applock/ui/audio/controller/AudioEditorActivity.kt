/*
 * Lets the user select audio items of one album and act on them through the buttons of the bottom
 * options bar vbo. The album arrives as a bundle in the start intent. onCreate calls
 * restoreArguments before onSelectionChanged, which reads album.uid to reload the adapter's list
 * from MediaDao. The adapter reports back through the selection callbacks here, which update the
 * toolbar count and the bar's select state and actions.
 */
package com.alvato.applock.ui.audio.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsLogger
import app.media.adapter.AudioEditorAdapter
import app.ui.base.Marker
import app.ui.photo.AlbumPickerDialog
import app.vault.adapter.DragSelectAdapter
import com.alvato.applock.R
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.ui.file.controller.MediaSelectActivity
import com.alvato.support.core.exts.showToast
import com.alvato.support.core.exts.toBundle
import kotlinx.android.synthetic.main.activity_audio_editor.*

class AudioEditorActivity : MediaSelectActivity(), Marker {

    override fun createPresenter(): DragSelectAdapter {
        return AudioEditorAdapter(this)    }

    override fun onSelectionChanged() {
        super.onSelectionChanged()
        // Replaces the adapter's list with a fresh MediaDao query for this album's uid.
        presenter.mediaList = MediaDao.getMediaByAlbum(album.uid).toMutableList()
    }

    override fun onSelectionCleared() {
        // Refuses with a toast when the adapter reports zero visible items; otherwise the album id
        // chosen in the picker goes to moveToAlbum.
        if (presenter.visibleCount == 0) {
            showToast(R.string.select_one_limit)
            return
        }

        AlbumPickerDialog.show(supportFragmentManager, album.type, album.uid)
            .setOnSelectedListener { albumId -> moveToAlbum(albumId) }
    }

    override fun onAllSelected() {
        vbo.setSelect(true)
    }

    override fun onSelectedCountChanged(selectCount: Int) {
        toolbar.title = selectCount.toString()
        // The bar's actions are shown only while hasPendingDownload is true for the current
        // adapter state.
        vbo.setActionsVisible(presenter.hasPendingDownload(this))
    }

    override fun onAllDeselected() {
        vbo.setSelect(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_editor)
        restoreArguments()

        setupToolbar()
        setupBottomOptions()
        trackPageView()

        // The initial load relies on album having been set by the earlier restoreArguments call.
        onSelectionChanged()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.title = "0"
    }

    private fun setupBottomOptions() {
        vbo.setSelectChangeListener {
            presenter.toggleSelectAll()
        }

        vbo.setRevertClickListener {
            confirmMoveOut()
        }

        vbo.setFirstClickListener {
            confirmDelete()
        }

        // The second button reuses onSelectionCleared, so it gets the same empty check and album
        // picker.
        vbo.setSecondClickListener { onSelectionCleared() }

        vbo.setDownloadClickListener { confirmCloudDownload() }

        rlvAudioList.setHasFixedSize(true)
        rlvAudioList.setLayoutManager(LinearLayoutManager(this))
        rlvAudioList.adapter = presenter

        presenter.listener = this
    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "audio_editor_pv")
    }

    companion object {
        fun start(ctx: Context, album: SAlbum) {
            val intent = Intent(ctx, AudioEditorActivity::class.java)
            // The album travels as a bundle under the EXTRA_BUNDLE key.
            intent.putExtra("EXTRA_BUNDLE", album.toBundle())
            ctx.startActivity(intent)
        }
    }
}

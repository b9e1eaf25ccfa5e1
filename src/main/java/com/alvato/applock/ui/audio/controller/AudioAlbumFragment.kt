/*
 * Shows the vault's audio albums in a reorderable list and drives the flow of adding audio into
 * one of them. Albums come from VaultViewModel's LiveData, observed in setupRecyclerView, and each
 * emission replaces the adapter's list; onContentChanged triggers the reload. Adding media is a
 * chain of two results: the picker returns under request 17, which opens album selection under
 * request 20. That second result reads the chosen album and media from GlobalApp's shared store
 * and hands them to VaultMoveManager before FileMoveInActivity starts. Drag reordering is attached
 * through an ItemTouchHelper, and the new order is written back only in onStop.
 */
package com.alvato.applock.ui.audio.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsLogger
import app.media.adapter.AlbumAdapter
import app.ui.photo.CreateAlbumDialog
import app.vault.media.adapter.ItemDragCallback
import app.vault.media.adapter.SelectableAlbumAdapter
import app.vm.vault.VaultViewModel
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.SAlbum
import app.media.info.MediaInfo
import com.alvato.applock.modules.vault.VaultMoveManager
import com.alvato.applock.ui.move.controller.FileMoveInActivity
import com.alvato.applock.ui.source.controller.AudioPickerActivity
import com.alvato.applock.ui.vault.controller.AlbumSettingsActivity
import com.alvato.applock.ui.vault.controller.BaseAlbumFragment
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.getPixelSize
import d.a.b.b.n.decoration.HorizontalVerticalSpacingDecoration as SpacingDecoration
import kotlinx.android.synthetic.main.fragment_vault_audio.*

class AudioAlbumFragment : BaseAlbumFragment(), SelectableAlbumAdapter.AlbumSelectionListener {

    // Created lazily on first access and scoped to this fragment, so setupRecyclerView and
    // onContentChanged work on the same instance.
    private val viewModel: VaultViewModel by lazy {
        ViewModelProvider(this).get(VaultViewModel::class.java)
    }

    private val albumAdapter: AlbumAdapter by lazy { AlbumAdapter(attachContext) }
    // Shares albumAdapter, so drags move items inside it; its isMoved flag is what onStop checks.
    private val dragCallback: ItemDragCallback by lazy { ItemDragCallback(15, albumAdapter) }

    override fun getRequestTag(): Int =
        204

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_vault_audio, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
        registerAlbumReceiver()
        initEmptyState()

        // Requests the first album load once the list and its observer are set up.
        onContentChanged()
    }

    override fun onAlbumClick(item: SAlbum) {
        // The qualified super runs the AlbumSelectionListener implementation of this callback
        // first.
        super<SelectableAlbumAdapter.AlbumSelectionListener>.onAlbumClick(item)
        // Remembers the clicked album in the inherited album field before leaving the screen.
        album = item
        AudioDetailsActivity.start(attachContext, item)
    }

    override fun onAlbumLongClick(item: SAlbum) {
        super<SelectableAlbumAdapter.AlbumSelectionListener>.onAlbumLongClick(item)
        album = item
        AlbumSettingsActivity.start(attachContext, item.uid)
    }

    override fun onCreateAlbumRequested() {
        super.onCreateAlbumRequested()
        val dialog = CreateAlbumDialog.show(childFragmentManager)
        dialog.setOnConfirmListener { name ->
            createAlbum(name)
        }
        dialog.setOnDismissListener {}
    }

    override fun onAddMediaRequested() {
        super.onAddMediaRequested()
        AudioPickerActivity.launchFromFragment(attachContext, this, 17)
    }

    override fun onContentChanged() {
        viewModel.loadAlbums()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed result ends the chain here, whichever request code it carries.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            17 -> {
                // The picker finished, so the user is next asked which album the picked audio goes
                // into, answering under request 20.
                AudioAlbumSelActivity.start(attachContext, this, 20)
            }
            20 -> {
                // If no SAlbum was stored, the staged media list is removed from the shared store
                // so it does not linger, and nothing is moved.
                val album = GlobalApp.instance.get("EXTRA_ALBUM") as? SAlbum ?: kotlin.run {
                    GlobalApp.instance.remove("EXTRA_MEDIAS")
                    return
                }
                moveMediaToAlbum(album)
            }
            else -> {}
        }
    }

    override fun onStop() {
        super.onStop()

        // The order is persisted only after a drag actually moved items, followed by
        // notifyAlbumChanged.
        if (dragCallback.isMoved) {
            albumAdapter.persistAlbums()
            notifyAlbumChanged(100)
        }
    }

    private fun setupRecyclerView() {
        albumAdapter.listener = this

        rlvAlbumList.setHasFixedSize(true)
        rlvAlbumList.layoutManager = LinearLayoutManager(attachContext)
        rlvAlbumList.adapter = albumAdapter
        rlvAlbumList.addItemDecoration(SpacingDecoration().apply { setVerticalSpacing(getPixelSize(R.dimen.viewEdge4dp)).setHorizontalSpacing(getPixelSize(R.dimen.viewEdge4dp)) })
        ItemTouchHelper(dragCallback).attachToRecyclerView(rlvAlbumList)

        // Observes with viewLifecycleOwner so the observer is tied to the view's lifecycle rather
        // than the fragment's.
        viewModel.getAlbums().observe(viewLifecycleOwner, Observer { updateAlbums(it) })
    }

    private fun updateAlbums(albums: List<SAlbum>) {
        // Gives the adapter its own mutable copy, so adapter edits such as drags or addAlbum do
        // not alter the list held by the LiveData.
        albumAdapter.albums = albums.toMutableList()
    }

    private fun initEmptyState() {

    }

    protected fun createAlbum(name: String) {
        // The album is created through AlbumHelper, shown in the list at once, then reported with
        // its uid.
        val album = AlbumHelper.createMusicAlbum(name)
        albumAdapter.addAlbum(album)
        notifyAlbumChanged(101, album.uid)

        AnalyticsLogger.logStringEvent(attachContext, "audio_album_created")
    }

    protected fun moveMediaToAlbum(album: SAlbum) {
        // Returns without moving anything when no media list is staged under EXTRA_MEDIAS.
        val medias = GlobalApp.instance.get("EXTRA_MEDIAS") as List<MediaInfo>? ?: return

        // Album and media are staged in the shared VaultMoveManager, because FileMoveInActivity is
        // started with no extras.
        VaultMoveManager.instance.setAlbumWithMedias(album, medias)
        FileMoveInActivity.start(attachContext)
    }

    companion object {
        fun newInstance(): AudioAlbumFragment {
            return AudioAlbumFragment().apply {
                arguments = Bundle.EMPTY
            }
        }
    }
}

/*
 * Shows the vault's albums in a two-column grid that can be reordered by dragging, and sends album
 * taps, long presses and empty-area taps to the gallery, settings and cloud-sync screens. Album
 * lists flow from the albums LiveData of VaultViewModel into the adapter; onContentChanged, called
 * at view creation and by the base-class broadcasts, asks the view model to reload. Its broadcasts
 * carry tag 202, which the base onReceive compares with EXTRA_TAG to skip its own events. Adding
 * media chains two activity results: the picker (request 16) leads to album selection (request
 * 19), and the chosen album and media are read from GlobalApp extras and handed to
 * VaultMoveManager.
 */
package com.alvato.applock.ui.vault.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R.id as ViewIds
import app.cloud.CloudPrefs
import app.keep.KeepUtils
import app.vault.media.adapter.AlbumListAdapter
import app.vault.media.adapter.ItemDragCallback
import app.vault.media.adapter.SelectableAlbumAdapter
import app.ui.photo.CreateAlbumDialog
import app.vault.viewmodel.VaultViewModel
import analytics.AnalyticsLogger
import d.a.b.b.n.decoration.GridSpacingDecoration as SpaceDecoration
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.SAlbum
import app.media.info.MediaInfo
import com.alvato.applock.modules.vault.VaultMoveManager
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.applock.ui.move.controller.MediaMoveInActivity
import com.alvato.applock.ui.source.controller.MediaPickerActivity
import com.alvato.support.core.exts.attachContext2
import com.alvato.support.core.exts.getPixelSize

class VaultMediaFragment : BaseAlbumFragment(), SelectableAlbumAdapter.AlbumSelectionListener {

    /**
     * ViewModelProvider(this) scopes the view model to this fragment, not to its activity.
     */
    private val albumViewModel by lazy {
        ViewModelProvider(this).get(VaultViewModel::class.java)
    }

    private val albumAdapter by lazy {
        AlbumListAdapter(this.attachContext2)
    }

    /**
     * Drags are allowed in all four directions, and the callback's isMoved flag is what onStop
     * checks before saving.
     */
    private val dragCallback by lazy {
        ItemDragCallback(ItemTouchHelper.DOWN or ItemTouchHelper.UP or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, this.albumAdapter)
    }

    companion object {
        fun create(): VaultMediaFragment {
            val fragment = VaultMediaFragment()
            fragment.arguments = Bundle.EMPTY
            return fragment
        }
    }

    override fun getRequestTag(): Int {
        return 202
    }


    override fun onAlbumClick(item: SAlbum) {
        super.onAlbumClick(item)
        // The tapped album is stored first, so later notifyAlbumChanged calls default to its uid.
        this.album = item
        MediaGalleryActivity.launch(this.attachContext2, item.uid)
    }

    override fun onAlbumLongClick(item: SAlbum) {
        super.onAlbumLongClick(item)
        this.album = item
        AlbumSettingsActivity.start(this.attachContext2, item.uid)
    }

    override fun onEmptyAreaClick() {
        super.onEmptyAreaClick()
        CloudSyncActivity.start(this.attachContext2, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_vault_media, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        registerAlbumReceiver()
        initAlbumData()
        // This direct call does the first load; the receiver registered just before it only covers
        // later changes.
        onContentChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onStop() {
        super.onStop()
        // The order is saved and broadcast only when a drag moved something, and the broadcast
        // uses type 100 with the current album's uid as its id.
        if (this.dragCallback.isMoved) {
            this.albumAdapter.persistAlbums()
            this.notifyAlbumChanged(type = 100)
        }
    }

    private fun setupRecyclerView() {
        this.albumAdapter.listener = this
        this.requireView().findViewById<RecyclerView>(ViewIds.rlvAlbumList).setHasFixedSize(true)
        this.requireView().findViewById<RecyclerView>(ViewIds.rlvAlbumList).layoutManager = GridLayoutManager(this.attachContext2, 2)
        this.requireView().findViewById<RecyclerView>(ViewIds.rlvAlbumList).adapter = this.albumAdapter
        this.requireView().findViewById<RecyclerView>(ViewIds.rlvAlbumList).addItemDecoration(SpaceDecoration().apply { setSpacing(getPixelSize(R.dimen.viewEdge4dp)) })

        ItemTouchHelper(this.dragCallback).attachToRecyclerView(this.requireView().findViewById(ViewIds.rlvAlbumList))

        // Observing with viewLifecycleOwner ties updates to the view's lifetime, and each emitted
        // list reaches the adapter as a mutable copy.
        this.albumViewModel.albums.observe(this.viewLifecycleOwner, Observer<List<SAlbum>> { dispatchAlbums(it) })
    }

    private fun dispatchAlbums(list: List<SAlbum>) {
        this.albumAdapter.albums = list.toMutableList()
    }

    private fun initAlbumData() {
        // Whether the header shows depends on CloudPrefs.shouldShowTips, which onEditModeChanged
        // checks again.
        this.albumAdapter.setHasHeader(CloudPrefs.shouldShowTips(this.attachContext2))
        KeepUtils.runFixAsync()
    }

    override fun onContentChanged() {
        this.albumViewModel.loadAlbums()
    }

    override fun onEditModeChanged() {
        if (CloudPrefs.shouldShowTips(this.attachContext2)) {
            this.albumAdapter.showHeader(1)
        } else {
            this.albumAdapter.hideHeader(1)
        }
    }

    override fun onAddMediaRequested() {
        super.onAddMediaRequested()
        // The picker's result comes back to onActivityResult under request code 16.
        MediaPickerActivity.launch(this.attachContext2, this, 16)
    }

    override fun onCreateAlbumRequested() {
        super.onCreateAlbumRequested()
        val fragment = CreateAlbumDialog.show(this.childFragmentManager)
        // Confirming passes the typed name to createAlbum, while dismissing does nothing.
        fragment.setOnConfirmListener { text -> this.createAlbum(text) }
        fragment.setOnDismissListener { }
    }

    protected fun createAlbum(name: String) {
        val album = AlbumHelper.createFavoriteAlbum(name)
        // The adapter is updated directly; because the broadcast below carries this fragment's
        // tag, its own receiver skips the reload, so this addAlbum call is what makes the new
        // album appear.
        this.albumAdapter.addAlbum(album)
        // The id passed is the new album's uid rather than the current album's, with type 101.
        this.notifyAlbumChanged(101, album.uid)

        AnalyticsLogger.logStringEvent(this.attachContext2, "media_album_created")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not RESULT_OK are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            16 -> {
                // A successful pick leads straight into album selection, whose result returns as
                // request code 19.
                MediaAlbumSelActivity.start(this.attachContext2, this, 19)
            }
            19 -> {
                // When no SAlbum is stored under EXTRA_ALBUM, the pending EXTRA_MEDIAS entry is
                // removed and nothing is moved.
                val album = GlobalApp.instance.takeExtra("EXTRA_ALBUM") as? SAlbum ?: run {
                    GlobalApp.instance.removeExtra("EXTRA_MEDIAS")
                    return
                }
                moveMediaToAlbum(album)
            }
        }
    }

    protected fun moveMediaToAlbum(album: SAlbum) {
        @Suppress("UNCHECKED_CAST")
        val list = GlobalApp.instance.takeExtra("EXTRA_MEDIAS") as List<MediaInfo>? ?: return
        VaultMoveManager.instance.setAlbumWithMedias(album, list)
        MediaMoveInActivity.start(this.attachContext2)
    }

}

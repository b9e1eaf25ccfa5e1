/*
 * Shows the vault's file albums as a draggable list and handles opening, creating, renaming and
 * deleting albums, plus moving picked files into one. The shared currentAlbum is set by clicks or
 * the add action and then read by the dialogs, onDataChanged and onActivityResult, so it must be
 * assigned before those run. Adding files runs as a chain: the picker returns with request 18,
 * then, if no album was chosen yet, the album chooser returns with request 21, and finally the
 * media are handed to VaultMoveManager. Drag reordering is saved only in onStop.
 */
package com.alvato.applock.ui.file.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsLogger
import app.broadcast.DialogHelper
import app.vault.adapter.AlbumAdapter
import app.vault.dialog.FolderCreateDialog
import app.vault.dialog.FolderOptionsDialog
import app.vault.dialog.RenameFolderDialog
import app.vault.browse.VaultBrowseViewModel
import app.vault.media.adapter.ItemDragCallback
import app.vault.media.adapter.SelectableAlbumAdapter.AlbumSelectionListener
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import app.media.info.MediaInfo
import com.alvato.applock.modules.vault.VaultDeleter
import com.alvato.applock.modules.vault.VaultMoveManager
import com.alvato.applock.ui.move.controller.FileMoveDelActivity
import com.alvato.applock.ui.move.controller.FileMoveInActivity
import com.alvato.applock.ui.source.controller.FilePickerActivity
import com.alvato.applock.ui.vault.controller.BaseAlbumFragment
import com.alvato.support.core.exts.attachContext
import kotlinx.android.synthetic.main.fragment_vault_file.*

class VaultFileFragment : BaseAlbumFragment(), AlbumSelectionListener {
    companion object Factory {
        fun create(): VaultFileFragment {
            val fragment = VaultFileFragment()
            fragment.arguments = Bundle.EMPTY
            return fragment
        }
    }

    // Created on first use and scoped to this fragment, so it survives view recreation while the
    // fragment lives.
    private val viewModel by lazy { ViewModelProvider(this)[VaultBrowseViewModel::class.java] }
    private val albumAdapter by lazy { AlbumAdapter(attachContext) }
    // Allows dragging in all four directions; its isMoved flag is what onStop checks before saving
    // the order.
    private val swipeCallback by lazy { ItemDragCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, albumAdapter) }
    // Reads and writes the base class's album, so assigning it here also changes the album the
    // base class works with.
    private var currentAlbum: SAlbum
        get() = album
        set(value) { album = value }

    // Mutates the same album object the adapter holds, refreshes its row, marks it synced and then
    // sends change code 100.
    override fun onAlbumRenamed(name: String) {
        super.onAlbumRenamed(name)
        currentAlbum.name = name
        currentAlbum.lastTime = System.currentTimeMillis()
        albumAdapter.updateAlbum(currentAlbum)
        AlbumHelper.Instance.markSynced(currentAlbum)
        notifyAlbumChanged(100)
    }

    override fun getRequestTag(): Int {
        return 206
    }

    override fun onContentChanged() {
        viewModel.loadAlbums()
    }


    override fun onStop() {
        super.onStop()
        // Skipping the save when nothing was dragged avoids writing the album order and
        // broadcasting on every stop.
        if (swipeCallback.isMoved) {
            albumAdapter.persistAlbums()
            notifyAlbumChanged(100)
        }
    }

    private fun updateAlbums(data: List<SAlbum>) {
        // A new mutable copy, so adapter edits never change the list the LiveData emitted.
        albumAdapter.albums = data.toMutableList()
    }

    override fun onAlbumClick(album: SAlbum) {
        // The explicit qualifier runs the listener interface's own implementation of this
        // callback.
        super<AlbumSelectionListener>.onAlbumClick(album)
        this.currentAlbum = album
        FileDetailsActivity.start(attachContext, album)
    }

    override fun onCreateAlbumRequested() {
        super.onCreateAlbumRequested()

        FolderCreateDialog.show(childFragmentManager)
            .setOnNameEntered {
                createAlbum(it)
            }
    }

    override fun onAddMediaRequested() {
        super.onAddMediaRequested()
        // The sentinel means no target album yet; request 18 then routes to the album chooser
        // instead of moving directly.
        currentAlbum = SAlbum.allMediaSentinel
        FilePickerActivity.startForResult(attachContext, this, 18)
    }

    override fun onAlbumLongClick(album: SAlbum) {
        super<AlbumSelectionListener>.onAlbumLongClick(album)
        currentAlbum = album

        FolderOptionsDialog.show(childFragmentManager, album)
            .apply {
                setOpenCallback {
                    // Uses the same request code as adding media, but currentAlbum is now the
                    // long-clicked album, so the result moves straight into it.
                    FilePickerActivity.startForResult(this@VaultFileFragment.attachContext, this@VaultFileFragment, 18)
                }
                setRenameCallback {
                    showRenameDialog()
                }
                setDeleteCallback {
                    showDeleteDialog()
                }
            }

    }

    protected fun createAlbum(name: String) {
        val album = AlbumHelper.Instance.createPhotoAlbum(name)
        albumAdapter.addAlbum(album)
        // Unlike the other notifications, this one also carries the new album's uid.
        notifyAlbumChanged(101, album.uid)
        AnalyticsLogger.logStringEvent(this.attachContext, "file_album_created")
    }


    private fun showRenameDialog() {
        RenameFolderDialog.show(childFragmentManager, currentAlbum.name)
            .setOnNameConfirmed {
                onAlbumRenamed(it)
            }
    }

    private fun showDeleteDialog() {
        // Read before the dialog opens; currentAlbum is read again in onDataChanged after the user
        // confirms.
        val albumName = currentAlbum.getName(attachContext)
        DialogHelper.showDeleteAlbumDialog(attachContext, childFragmentManager, albumName) {
            onDataChanged()
        }
    }

    private fun setupAlbumList() {
        albumAdapter.listener = this

        rlvAlbumList.setHasFixedSize(true)
        rlvAlbumList.layoutManager = LinearLayoutManager(attachContext)
        rlvAlbumList.adapter = albumAdapter

        ItemTouchHelper(swipeCallback).attachToRecyclerView(rlvAlbumList)

        // Tied to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // re-added with the next view.
        viewModel.getAlbums().observe(viewLifecycleOwner) { updateAlbums(it) }
    }

    private fun initListeners() {

    }


    override fun onDataChanged() {
        super.onDataChanged()
        // An album with no media is removed at once and sends code 102; otherwise deletion of its
        // media starts and the delete progress screen opens.
        val medias = MediaDao.getRecentMediaInAlbum(currentAlbum.uid)
        if (medias.isEmpty()) {
            albumAdapter.removeAlbum(currentAlbum)
            AlbumHelper.Instance.deleteAlbum(currentAlbum)
            notifyAlbumChanged(102)
        } else {
            VaultDeleter.instance
                .startDeleteAll(currentAlbum.uid, medias, true)
            FileMoveDelActivity.start(attachContext)
        }
    }

    override fun onEmptyAreaClick() {
        super<AlbumSelectionListener>.onEmptyAreaClick()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list and its observer are set up before onContentChanged starts loading albums.
        setupAlbumList()

        registerAlbumReceiver()
        initListeners()
        onContentChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_vault_file, container, false)
    }

    protected fun moveMediasToAlbum(album: SAlbum) {
        // The picked media are handed over through the app-wide extra store; if none are stored,
        // nothing is moved.
        val medias = GlobalApp.instance.takeExtra("EXTRA_MEDIAS") as List<MediaInfo>?
        if (medias != null) {
            VaultMoveManager.instance.setAlbumWithMedias(album, medias)
            FileMoveInActivity.start(attachContext)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not OK are ignored, and currentAlbum keeps whatever value it had.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                18 -> {
                    if (currentAlbum == SAlbum.allMediaSentinel) {    // no target album yet: let the user pick one
                        FileBucketSelActivity.start(attachContext, this, 21)
                    } else {
                        moveMediasToAlbum(currentAlbum)
                    }
                }

                21 -> {
                    // Without a chosen album the stored media are discarded, so a later request
                    // cannot pick up a stale list.
                    val album = GlobalApp.instance.takeExtra("EXTRA_ALBUM") as? SAlbum ?: run {
                        GlobalApp.instance.removeExtra("EXTRA_MEDIAS")
                        return
                    }
                    moveMediasToAlbum(album)
                }
            }
        }
    }

}

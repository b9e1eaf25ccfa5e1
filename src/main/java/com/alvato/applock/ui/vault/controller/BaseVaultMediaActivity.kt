/*
 * Runs the multi-select screens of a vault album, tying a MediaListView selection, a contextual
 * ActionMode and a VaultBottomOptionsView bar together. List callbacks open the action mode, show
 * the bar and keep the title and download button current. Bar buttons go to guard methods that
 * check the selection, often confirm with a dialog, and then hand a copy of the selected items to
 * the operation methods. Those methods call a vault manager, open a follow-up screen and leave
 * select mode. The activity joins CloudSyncJob in onCreate and leaves it in onDestroy.
 */
package com.alvato.applock.ui.vault.controller

import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.core.view.isVisible
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import app.cloud.CloudDownloadManager
import app.cloud.CloudPrefs
import app.cloud.CloudSyncJob
import app.cloud.CloudSyncListener
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.vault.media.adapter.MediaListView
import app.ui.photo.AlbumPickerDialog
import com.blankj.utilcode.util.NetworkUtils
import com.alvato.applock.R
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultDeleter
import com.alvato.applock.modules.vault.VaultMoveOutManager
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.applock.ui.move.controller.MediaMoveDelActivity
import com.alvato.applock.ui.move.controller.MediaMoveOutActivity
import com.alvato.applock.widget.common.VaultBottomOptionsView
import com.alvato.support.core.exts.showToast

abstract class BaseVaultMediaActivity : BaseActivity(), MediaListView.Listener, ActionMode.Callback, Marker,
    CloudSyncListener {
    /**
     * Subclasses assign this; while it is null, every button handler returns without doing
     * anything.
     */
    protected var selection: MediaListView? = null

    /**
     * Set by startSelectionMode and cleared when the mode is destroyed or finished on a non-user
     * exit.
     */
    private var actionMode: ActionMode? = null

    private var bottomOptionsView: VaultBottomOptionsView? = null

    /**
     * Its type and uid go to the album picker, and it is the source album passed to moveMediasTo.
     */
    protected var album: SAlbum = SAlbum.empty()

    /**
     * Passed with the selected media to the deleter and the move-out manager, so subclasses must
     * set it first.
     */
    protected var albumId: String = ""

    override fun onItemRemoved(selectCount: Int) {
        // The title is the selection count as text, so 3 selected items show "3".
        actionMode?.title = selectCount.toString()
        // The `== true` turns a null selection into false, which hides the download action.
        bottomOptionsView?.setActionsVisible(selection?.hasSelectionToDownload(this) == true)
    }

    override fun onSelectionCleared() {
        bottomOptionsView?.setSelect(false)
    }

    override fun onSelectionChanged() {
        bottomOptionsView?.setSelect(true)
    }

    /**
     * An empty list does nothing; otherwise all items are queued for deletion under albumId, the
     * progress screen opens and select mode ends.
     */
    protected open fun importMedias(medias: MutableList<SMedia>) {
        if (medias.isEmpty()) {
            return
        }
        VaultDeleter.instance.startDeleteAll(albumId, medias)
        MediaMoveDelActivity.start(this)
        selection?.exitSelectMode(false)
    }

    /**
     * Offline, only a toast is shown and the selection stays; online, selection ends before the
     * items are queued.
     */
    protected open fun downloadMedias(medias: MutableList<SMedia>) {
        if (NetworkUtils.isConnected()) {
            selection?.exitSelectMode(false)
            showToast(R.string.download_queue_add_msg)
            CloudDownloadManager.instance.enqueueMedias(medias)
        } else {
            showToast(R.string.network_disconnect_msg)
        }
    }

    /**
     * uid is the target album from the picker; the broadcast lets other screens reload the vault.
     */
    protected open fun addMediaToAlbum(uid: String, medias: MutableList<SMedia>) {
        AlbumHelper.moveMediasTo(album, medias, uid)
        LocalBroadcaster.notifyVaultChanged()
        selection?.exitSelectMode(false)
    }

    /**
     * An empty list does nothing; otherwise the items are handed to the move-out manager before
     * its screen starts.
     */
    protected open fun exportMedias(medias: MutableList<SMedia>) {
        if (medias.isEmpty()) {
            return
        }
        VaultMoveOutManager.instance.selectMedias(albumId, medias)
        MediaMoveOutActivity.start(this)
        selection?.exitSelectMode(false)
    }

    override fun onSelectModeChanged(byUser: Boolean) {
        // Every select-mode change, by the user or not, opens a fresh action mode.
        startSelectionMode()
        bottomOptionsView?.isVisible = true
    }

    /**
     * Subclasses must call this with their bar, or it stays null and never shows.
     */
    protected fun bindBottomOptions(bottomOptionsView: VaultBottomOptionsView) {
        this.bottomOptionsView = bottomOptionsView

        bottomOptionsView.setFirstClickListener { showImportDialog() }
        bottomOptionsView.setRevertClickListener { exportSelected() }
        bottomOptionsView.setSecondClickListener { showAlbumPicker() }
        bottomOptionsView.setDownloadClickListener { downloadSelected() }
        bottomOptionsView.setSelectChangeListener { selection?.clearSelection() }
    }

    protected fun startSelectionMode() {
        actionMode = startActionMode(this)
    }

    /**
     * The selection is read when an album is chosen, not when the dialog opens.
     */
    protected open fun showAlbumPicker() {
        val selection = selection ?: return
        if (selection.getSelectionCount() == 0) {
            showToast(R.string.select_one_limit)
            return
        }

        AlbumPickerDialog.show(supportFragmentManager, album.type, album.uid).setOnSelectedListener { uid ->
            addMediaToAlbum(uid, selection.getSelection().toMutableList())
        }
    }

    /**
     * Confirming the dialog, titled with the photos string, passes the selected items to
     * importMedias.
     */
    protected open fun showImportDialog() {
        val selection = selection ?: return
        if (selection.getSelectionCount() == 0) {
            showToast(R.string.select_one_limit)
            return
        }

        val mediaTitle = getString(R.string.photos)
        DialogHelper.showDeleteConfirmDialog(
            this,
            supportFragmentManager,
            mediaTitle
        ) {
            importMedias(selection.getSelection().toMutableList())
        }
    }

    protected open fun downloadSelected() {
        val selection = selection ?: return
        // Only the downloadable part of the selection is used, and it is captured before any
        // dialog opens.
        val medias = selection.getSelectionToDownload(this)
        if (medias.isEmpty()) {
            showToast(R.string.select_one_limit)
            return
        }

        // If auto-sync is off, the cloud sync screen opens instead and nothing is downloaded.
        if (!CloudPrefs.isAutoSync(this)) {
            CloudSyncActivity.start(this, true)
            return
        }

        DialogHelper.showDownloadThemeConfirm(this, supportFragmentManager) {
            downloadMedias(medias.toMutableList())
        }
    }

    protected open fun exportSelected() {
        val selection = selection ?: return
        if (selection.getSelectionCount() == 0) {
            showToast(R.string.select_one_limit)
            return
        }

        // The dialog receives the count, and the items are read again only on confirm.
        DialogHelper.showUnhideConfirm(this, supportFragmentManager, selection.getSelectionCount()) {
            exportMedias(selection.getSelection().toMutableList())
        }
    }

    override fun onMediaAdded(media: SMedia) {
        super.onMediaAdded(media)
        // Redraws the matching row so it shows the newly added media.
        selection?.refreshItem(media)
    }

    override fun onSelectModeExited(byUser: Boolean) {
        // Leaving select mode hides the bar. The action mode is closed only when the change
        // did not come from the user.
        bottomOptionsView?.isVisible = false
        selection?.notifyDataChanged()
        if (byUser) return

        // finish() leads to onDestroyActionMode, which asks the list to exit select mode with
        // true.
        actionMode?.finish()
        actionMode = null
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.mode_media_gallery, menu)
        // The title starts at "0" until onItemRemoved sets the real count.
        mode.title = "0"

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with removeListener in onDestroy, so the job stops calling this activity once it
        // is gone.
        CloudSyncJob.instance.addListener(this)
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // No menu item is handled, yet every click is reported as consumed.
        when (item.itemId) {
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        actionMode = null
        // Passing true marks the exit as user-made, so if the list reports back, the bar is hidden
        // without finishing the mode again.
        selection?.exitSelectMode(true)
    }

    override fun onDestroy() {
        super.onDestroy()

        CloudSyncJob.instance.removeListener(this)
    }
}

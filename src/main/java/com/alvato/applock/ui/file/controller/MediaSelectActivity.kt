/*
 * Base screen for acting on a selection of media from one album. It rebuilds the album and a
 * position from the launch intent, then runs delete, move-out, move-to-album and cloud-download
 * actions on the selection held by the subclass's drag-select adapter. Delete and move-out go
 * through a confirm dialog, hand the list to a singleton manager, open the matching progress
 * screen and finish this one. Downloads first check auto sync and the network. Leaving with drag
 * enabled saves the list order and broadcasts a files-changed event.
 */
package com.alvato.applock.ui.file.controller

import com.blankj.utilcode.util.NetworkUtils
import java.lang.reflect.Modifier
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultDeleter
import com.alvato.applock.modules.vault.VaultMoveOutManager
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.applock.ui.move.controller.FileMoveDelActivity
import com.alvato.applock.ui.move.controller.FileMoveOutActivity
import com.alvato.support.core.exts.showToast
import app.cloud.CloudDownloadManager
import app.cloud.CloudPrefs
import app.qualeza.CoverStyle
import app.broadcast.LocalBroadcaster
import app.broadcast.DialogHelper
import app.ui.base.BaseActivity
import app.vault.adapter.DragSelectAdapter

abstract class MediaSelectActivity : BaseActivity(), DragSelectAdapter.DragSelectListener {
    protected var album: SAlbum = SAlbum.empty()
        /**
         * Only restoreArguments sets album and position; subclasses can read them but not assign
         * them.
         */
        private set
    protected var position = 0
        private set

    protected val presenter by lazy { createPresenter() }
    protected abstract fun createPresenter(): DragSelectAdapter

    protected open fun restoreArguments() {
        val bundle = intent.getBundleExtra("EXTRA_BUNDLE")
        val album = SAlbum::class.java.newInstance()
        // Copy values from the bundle into the album's fields by field name
        if (bundle != null) {
            // Static constants (SAlbum's companion) are skipped: the JVM refuses to set them.
            for (field in album.javaClass.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }) {
                field.isAccessible = true
                // Same reflection as the album screen: each branch follows the field's current
                // value, so fields whose value is null are left as they are. Absent keys give 0,
                // false or "".
                when (field.get(album)) {
                    is Byte -> field.setByte(album, bundle.getByte(field.name))
                    is Double -> field.setDouble(album, bundle.getDouble(field.name))
                    is Short -> field.setShort(album, bundle.getShort(field.name))
                    is Float -> field.setFloat(album, bundle.getFloat(field.name))
                    is Int -> field.setInt(album, bundle.getInt(field.name))
                    is Long -> field.setLong(album, bundle.getLong(field.name))
                    is Boolean -> field.setBoolean(album, bundle.getBoolean(field.name))
                    is String -> field.set(album, bundle.getString(field.name, ""))
                }
            }
        }

        this.album = album
        // Defaults to 0 when the launcher sent no position.
        this.position = intent.getIntExtra("EXTRA_POSITION", 0)
    }

    protected open fun onSelectionChanged() {}
    protected open fun onSelectionCleared() {}

    override fun getThemeType(): CoverStyle {
        return CoverStyle.COMMON_POPUP
    }

    protected open fun confirmDelete() {
        // If nothing is selected, a toast is shown and no dialog opens.
        if (presenter.visibleCount == 0) {
            showToast(R.string.select_one_limit)
            return
        }
        DialogHelper.showDeleteConfirmDialog(this, supportFragmentManager, getString(R.string.vault_file)) {
            deleteSelected()
        }
    }
    protected open fun deleteSelected() {
        val medias = presenter.visibleList
        // The list is read again when the user confirms. If it is empty by then, nothing is
        // started and the screen stays open.
        if (medias.isEmpty()) return

        VaultDeleter.instance.startDeleteAll(album.uid, medias)
        FileMoveDelActivity.start(this)

        // This screen finishes only after the delete screen has been started.
        finish()
    }

    protected open fun confirmMoveOut() {
        val count = presenter.visibleCount
        if (count == 0) {
            showToast(R.string.select_one_limit)
            return
        }
        DialogHelper.showUnhideConfirm(this, supportFragmentManager, count) {
            moveOutSelected()
        }
    }

    protected open fun confirmCloudDownload() {
        val medias = presenter.getPendingDownloads(this)
        if (medias.isEmpty()) {
            showToast(R.string.select_one_limit)
            return
        }

        // With auto sync off, the user is sent to cloud sync setup instead, and no download is
        // queued.
        if (!CloudPrefs.isAutoSync(this)) {
            CloudSyncActivity.start(this, true)
            return
        }

        DialogHelper.showDownloadThemeConfirm(this, supportFragmentManager) {
            downloadMedias(medias)
        }
    }

    protected open fun downloadMedias(medias: List<SMedia>) {
        // Connectivity is checked when the confirmation fires, not when the dialog opens. When
        // offline, nothing is queued.
        if (NetworkUtils.isConnected()) {
            showToast(R.string.download_queue_add_msg)
            CloudDownloadManager.instance.enqueueMedias(medias)
        } else {
            showToast(R.string.network_disconnect_msg)
        }
    }

    protected open fun moveOutSelected() {
        val medias = presenter.visibleList
        if (medias.isEmpty()) return

        VaultMoveOutManager.instance.selectMedias(album.uid, medias)
        FileMoveOutActivity.start(this)

        finish()
    }

    protected open fun moveToAlbum(albumUid: String) {
        val medias = presenter.visibleList
        if (medias.isEmpty()) return

        AlbumHelper.moveMediasTo(album, medias, albumUid)

        // Sent after the move so that other screens listening for files-changed can reload.
        LocalBroadcaster.sendFilesChanged()

        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed(). Only when drag is enabled is the reordered list saved
        // and a files-changed broadcast sent.
        if (presenter.isDragEnabled) {
            presenter.persistMediaList()
            LocalBroadcaster.sendFilesChanged()
        }
    }
}

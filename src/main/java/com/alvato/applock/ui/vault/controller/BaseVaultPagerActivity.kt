/*
 * Runs a full-screen vault media pager in which pickMedia tracks the media on the current page,
 * and single-item actions such as delete, move-out, download and decrypt-and-share act on it.
 * selectPage updates that state when pageChangeCallback reports a selected page. The delete and
 * move-out screens start for a result with codes 11 and 12. An OK result from either removes the
 * current page and selects a neighbour. MediaParent calls map onto open hooks that do nothing
 * until a subclass overrides them.
 */
package com.alvato.applock.ui.vault.controller

import android.app.Activity
import android.content.Intent
import androidx.viewpager2.widget.ViewPager2
import androidx.lifecycle.ViewModelProvider
import app.broadcast.DialogHelper
import app.cloud.CloudDownloadManager
import app.cloud.CloudPrefs
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.vault.media.adapter.MediaPagerAdapter
import app.vault.viewmodel.VaultViewModel
import ui.popup.DropdownPopup
import com.blankj.utilcode.util.NetworkUtils
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultDeleter
import com.alvato.applock.modules.vault.VaultMoveOutManager
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.applock.ui.move.controller.MediaMoveDelActivity
import com.alvato.applock.ui.move.controller.MediaMoveOutActivity
import com.alvato.support.core.exts.showToast

abstract class BaseVaultPagerActivity : BaseActivity(), Marker, MediaParent {
    /**
     * Built on first use and scoped to this activity through ViewModelProvider.
     */
    protected val decryptViewModel: VaultViewModel by lazy {
        ViewModelProvider(this)[VaultViewModel::class.java]
    }

    protected var albumId: String = ""
    /**
     * SMedia.empty() means nothing is picked, and every action compares against it and returns;
     * only this class can set it.
     */
    protected var pickMedia: SMedia = SMedia.empty()
        private set
    protected var pagePosition: Int = 0
    protected var isPicking: Boolean = false

    /**
     * Lazy, so the subclass's createPagerAdapter runs on first access and not while the base class
     * is constructed.
     */
    protected val pagerAdapter: MediaPagerAdapter by lazy {
        createPagerAdapter()
    }

    protected val previewHelper: DropdownPopup by lazy { DropdownPopup(this) }

    abstract fun createPagerAdapter(): MediaPagerAdapter

    protected open fun deleteMedia() {
        if (pickMedia == SMedia.empty()) {
            return
        }
        // Request code 11 makes a later OK result remove this page in onActivityResult.
        VaultDeleter.instance.startDelete(albumId, pickMedia)
        MediaMoveDelActivity.startForResult(this, 11)
    }

    protected open fun downloadMedia() {
        if (pickMedia == SMedia.empty()) {
            return
        }
        // Offline, the user only sees a toast and nothing is queued.
        if (NetworkUtils.isConnected()) {
            showToast(R.string.download_queue_add_msg)
            CloudDownloadManager.instance.enqueueMedia(pickMedia)
        } else {
            showToast(R.string.network_disconnect_msg)
        }
    }

    protected open fun selectPage(position: Int) {
        // A position without media leaves pagePosition and pickMedia as they were.
        val media = pagerAdapter.getMedia(position) ?: return
        pagePosition = position
        pickMedia = media

        // Rebuilds the options menu so it matches the newly picked item.
        invalidateOptionsMenu()
    }

    protected open fun exportMedia() {
        if (pickMedia == SMedia.empty()) {
            return
        }
        VaultMoveOutManager.instance.selectMedia(albumId, pickMedia)
        MediaMoveOutActivity.startForResult(this, 12)
    }

    protected open fun decryptMedia() {
        if (pickMedia == SMedia.empty()) {
            return
        }

        val loadingText = getString(R.string.import_ad_dialog_decrypting)
        // The loading message stays up until the share callback dismisses it.
        showLoadingMessage(loadingText, false)

        decryptViewModel.shareMedia(this, pickMedia) {
            dismissLoadingFragment()
            // After the share finishes, the app is switched into offline mode.
            GlobalApp.instance.enterOfflineMode()
        }
    }

    protected fun startDownload() {
        // With auto-sync on, the user confirms before downloading; otherwise the cloud sync screen
        // opens.
        if (CloudPrefs.isAutoSync(this)) {
            DialogHelper.showDownloadThemeConfirm(this, supportFragmentManager) {
                downloadMedia()
            }
        } else {
            CloudSyncActivity.start(this, true)
        }
    }

    protected open fun refreshAfterDelete() {
        // With 5 items, deleting position 4 leaves 4 and lastIndex 3, so page 3 is selected;
        // deleting position 1 keeps position 1, which now holds the next item.
        pagerAdapter.removeMedia(pagePosition)

        if (pagerAdapter.isEmpty()) {
            finish()
        }

        val lastIndex = pagerAdapter.itemCount - 1
        selectPage(if (pagePosition < lastIndex) pagePosition else lastIndex)
    }

    /**
     * Defaults to false; isSelecting reports this value.
     */
    open fun hasMediaSelection(): Boolean = false

    protected open fun showPickDialog() {
        // Video media gets the videos title, and anything else gets photos.
        val mediaTitle = getString(if (pickMedia.isVideo) R.string.album_name_special_videos else R.string.photos)
        DialogHelper.showDeleteConfirmDialog(
            this,
            supportFragmentManager,
            mediaTitle
        ) {
            deleteMedia()
        }
    }

    protected open fun showExportDialog() {
        // The count is 1 because only the current item is moved out.
        DialogHelper.showUnhideConfirm(this, supportFragmentManager, 1) {
            exportMedia()
        }
    }

    /**
     * Only onPageSelected adds behaviour, feeding each newly shown position to selectPage.
     */
    protected val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            selectPage(position)
        }
    }

    fun getCurrentMedia(): SMedia {
        return pickMedia
    }

    /**
     * Each MediaParent call maps onto a local method or an open hook, so subclasses override the
     * hooks instead.
     */
    override fun isSelecting(): Boolean = hasMediaSelection()
    override fun getCurrent(): SMedia? = getCurrentMedia()
    override fun resetSelection() = onPagerHidden()
    override fun refreshSelection() = onPagerShown()
    override fun refresh() = onMediaLoaded()
    override fun notifyChanged() = onPageReady()

    open fun onPageReady() {}
    open fun onPagerShown() {}
    open fun onPagerHidden() {}
    open fun onPagerReset() {}
    open fun onMediaLoaded() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // 11 and 12 are the request codes of the delete and move-out screens
            when (requestCode) {
                // Both codes mean the current item left the vault, so it is removed from the
                // pager.
                11, 12 -> refreshAfterDelete()
                else -> {}
            }
        }
    }

}

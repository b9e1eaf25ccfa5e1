/*
 * Base for fragments that show one SMedia item, relaying selection and refresh requests to a
 * MediaParent host and queuing cloud downloads of that item. Each parent helper reaches the host
 * through getParentListener and does nothing when it returns null; isInSelectionMode then falls
 * back to false. From onAttach to onDetach the fragment is registered as a VaultMediaListener with
 * the shared CloudDownloadManager. requireCloudSync picks between a confirm-then-download dialog
 * and opening CloudSyncActivity, based on the auto-sync preference.
 */
package com.alvato.applock.ui.vault.controller

import android.content.Context
import app.broadcast.DialogHelper
import app.cloud.CloudDownloadManager
import app.cloud.CloudPrefs
import app.cloud.VaultMediaListener
import app.ui.base.BaseFragment
import d.a.b.b.n.drawable.CenteredDrawable
import com.blankj.utilcode.util.NetworkUtils
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.support.core.exts.attachContext2
import com.alvato.support.core.exts.isAttach
import com.alvato.support.core.exts.showToast

abstract class BaseMediaFragment : BaseFragment(), VaultMediaListener {

    protected val imageLoader = CenteredDrawable(this.attachContext2, R.drawable.img_photo_default, R.drawable.bg_placeholder_default)

    protected var media = SMedia.empty()

    protected fun isInSelectionMode(): Boolean {
        return getParentListener()?.isSelecting() ?: false
    }


    protected open fun getParentListener(): MediaParent? {
        // The host is cast to MediaParent, and only a null host gives a null listener.
        return this.getParentHost() as MediaParent?
    }

    protected fun isCurrentMediaSelected(): Boolean {
        return getParentListener()?.getCurrent() == this.media
    }

    /**
     * Unlike isCurrentMediaSelected, this ignores the parent and checks only the attach state and
     * this fragment's own media.
     */
    protected open fun isMediaSelected(media: SMedia): Boolean {
        return this.isAttach() && this.media == media
    }

    protected fun resetParentSelection() {
        val listener = getParentListener() ?: return

        // The selection is reset before the refresh, so the parent redraws with the cleared
        // selection.
        listener.resetSelection()
        listener.refreshSelection()
    }

    protected fun refreshParentSelection() {
        val listener = getParentListener() ?: return

        listener.refreshSelection()
    }

    protected fun refreshParent() {
        getParentListener()?.refresh()
    }

    protected fun notifyParentChanged() {
        getParentListener()?.notifyChanged()
    }

    protected open fun downloadMedia() {
        // Connectivity is checked first; when offline nothing is enqueued and only the disconnect
        // toast appears.
        if (NetworkUtils.isConnected()) {
            showToast(R.string.download_queue_add_msg)

            CloudDownloadManager.instance.enqueueMedia(this.media)
        } else {
            showToast(R.string.network_disconnect_msg)
        }
    }

    protected fun requireCloudSync() {
        // With auto-sync on, confirming the dialog runs downloadMedia; with it off, the user is
        // sent to CloudSyncActivity instead and nothing is downloaded here.
        if (CloudPrefs.isAutoSync(this.attachContext2)) {
            DialogHelper.showDownloadThemeConfirm(this.attachContext2, this.childFragmentManager) {
                this.downloadMedia()
            }
        } else {
            CloudSyncActivity.start(this.attachContext2, true)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with removeListener in onDetach, so the download manager holds this fragment only
        // while it is attached.
        CloudDownloadManager.instance.addListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        CloudDownloadManager.instance.removeListener(this)
    }
}

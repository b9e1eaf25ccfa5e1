/*
 * Keeps a current album and turns local broadcasts about files, albums, cloud sync and data
 * restore into calls to onContentChanged, which subclasses override to reload.
 * registerAlbumReceiver subscribes the inner receiver, which forwards each intent to the
 * fragment's onReceive override, and onDestroy unregisters it. notifyAlbumChanged sends an
 * album-changed broadcast stamped with getRequestTag, and onReceive drops file or album events
 * that carry that same tag. The other open methods are empty hooks for subclasses.
 */
package com.alvato.applock.ui.vault.controller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.broadcast.LocalBroadcaster
import app.ui.base.BaseFragment
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.isDetach

abstract class BaseAlbumFragment : BaseFragment() {
    /**
     * Starts as SAlbum.empty() rather than null, so the default albumId of notifyAlbumChanged can
     * always be read; subclasses replace it when an album is chosen.
     */
    protected var album: SAlbum = SAlbum.empty()

    protected open fun onDataChanged() {
    }

    protected open fun onContentChanged() {
    }

    protected open fun onAlbumRenamed(name: String) {
    }

    open fun onEditModeChanged() {
    }

    open fun onAddMediaRequested() {

    }

    open fun onCreateAlbumRequested() {

    }

    /**
     * Nothing in this class calls this; subclasses must call it themselves before any broadcast
     * reaches onReceive.
     */
    protected open fun registerAlbumReceiver() {
        val filters = IntentFilter()

        filters.addAction("com.alvato.applock.ACTION_FILES_CHANGED")
        filters.addAction("com.alvato.applock.ACTION_ALBUM_CHANGED")
        filters.addAction("com.alvato.applock.ACTION_CLOUD_SYNC_FINISH")
        filters.addAction("com.alvato.applock.ACTION_DATA_RESTORE_FINISH")

        LocalBroadcaster.registerReceiver2(this.albumReceiver, filters)
    }

    /**
     * The default albumId is read from the current album at call time, not when the fragment is
     * created.
     */
    protected open fun notifyAlbumChanged(type: Int, albumId: String = this.album.uid) {
        LocalBroadcaster.sendAlbumChanged(albumId, type, getRequestTag())
    }

    override fun getStableId(): Long {
        return this.hashCode().toLong()
    }

    /**
     * The default 0 equals the fallback of getIntExtra below, so with this default a broadcast
     * that lacks EXTRA_TAG counts as self-sent and is skipped.
     */
    protected open fun getRequestTag(): Int {
        return 0
    }

    /**
     * Kept in a field so the same instance is passed to both registerReceiver2 and
     * unregisterReceiver2.
     */
    private val albumReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@BaseAlbumFragment.onReceive(context, intent)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Returns early when isDetach is true, so no hook below runs for a fragment that is not
        // attached.
        if (this.isDetach) return

        when (intent.action) {
            "com.alvato.applock.ACTION_FILES_CHANGED", "com.alvato.applock.ACTION_ALBUM_CHANGED" -> {
                // Ignore changes that this fragment broadcast itself
                val requestTag = intent.getIntExtra("EXTRA_TAG", 0)
                if (requestTag == getRequestTag()) return
                this.onContentChanged()
            }
            "com.alvato.applock.ACTION_CLOUD_SYNC_FINISH", "com.alvato.applock.ACTION_DATA_RESTORE_FINISH" -> {
                this.onContentChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcaster.unregisterReceiver2(this.albumReceiver)
    }
}

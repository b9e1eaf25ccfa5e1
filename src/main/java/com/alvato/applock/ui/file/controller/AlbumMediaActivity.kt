/*
 * Base screen for browsing one vault album's media. It rebuilds the album from the launch bundle,
 * feeds a media list into the adapter that the subclass supplies, and hands import, move-out and
 * delete jobs to singleton managers before opening the matching progress screen. restoreArguments
 * registers this screen as a cloud download and sync listener, and onDestroy removes those
 * listeners along with the local broadcast receiver. Incoming broadcasts are filtered by source
 * tag and album uid, then routed to the onFilesChanged or onAlbumChanged hooks, or to finish().
 */
package com.alvato.applock.ui.file.controller

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.lang.reflect.Modifier
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultDeleter
import com.alvato.applock.modules.vault.VaultMoveManager
import com.alvato.applock.modules.vault.VaultMoveOutManager
import com.alvato.applock.ui.move.controller.FileMoveDelActivity
import com.alvato.applock.ui.move.controller.FileMoveInActivity
import com.alvato.applock.ui.move.controller.FileMoveOutActivity
import app.broadcast.LocalBroadcaster
import app.cloud.CloudDownloadManager
import app.cloud.CloudSyncJob
import app.cloud.CloudSyncListener
import app.cloud.VaultMediaListener
import app.media.info.MediaInfo
import app.vault.adapter.MediaListAdapter
import app.ui.base.BaseActivity

abstract class AlbumMediaActivity : BaseActivity(), MediaListAdapter.MediaSelectionListener, VaultMediaListener, CloudSyncListener {
    protected var album: SAlbum = SAlbum.empty()

    /**
     * Built once, on first access, from the subclass's createPresenter().
     */
    protected val presenter by lazy { createPresenter() }
    protected abstract fun createPresenter(): MediaListAdapter

    protected open fun submitMedias(mediaList: List<SMedia>) {
        // toMutableList() gives the adapter a new list, so later changes to the caller's list
        // don't reach it.
        presenter.mediaList = mediaList.toMutableList()
    }

    protected open fun importMedias() {
        @Suppress("UNCHECKED_CAST")
        val medias = GlobalApp.instance.getExtra("EXTRA_MEDIAS") as List<MediaInfo>? ?: return
        VaultMoveManager.instance.setAlbumWithMedias(album, medias)
        FileMoveInActivity.start(this)
    }

    protected open fun moveOutMedias(medias: List<SMedia>) {
        // An empty selection returns before the manager is touched or the move-out screen is
        // started.
        if (medias.isEmpty()) return
        VaultMoveOutManager.instance.selectMedias(album.uid, medias)
        FileMoveOutActivity.start(this)
    }

    protected open fun deleteMedias(medias: List<SMedia>) {
        if (medias.isEmpty()) return
        VaultDeleter.instance.startDeleteAll(album.uid, medias)
        FileMoveDelActivity.start(this)
    }

    protected open fun getSourceTag(): Int = 0

    protected open fun onFilesChanged() {}
    protected open fun onAlbumChanged() {}

    protected open fun restoreArguments() {
        val bundle = intent.getBundleExtra("EXTRA_BUNDLE")
        // newInstance() needs a no-argument constructor, and the default values it sets act as
        // type probes in the loop below.
        val album = SAlbum::class.java.newInstance()
        // Copy values from the bundle into the album's fields by field name
        if (bundle != null) {
            // Static constants (SAlbum's companion) are skipped: the JVM refuses to set them.
            for (field in album.javaClass.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }) {
                field.isAccessible = true
                // The match is on the field's current value, not its declared type, so a field
                // whose default is null matches no branch and keeps its value. A missing key gives
                // 0 or false for primitives and "" for strings; for example, an absent Int key
                // sets that field to 0.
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

        // Each add here is paired with a remove in onDestroy.
        CloudDownloadManager.instance.addListener(this)
        CloudSyncJob.instance.addListener(this)
    }

    protected open fun registerMediaReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.alvato.applock.ACTION_FILES_CHANGED")
            addAction("com.alvato.applock.ACTION_ALBUM_CHANGED")
            addAction("com.alvato.applock.ACTION_CLOUD_SYNC_FINISH")
            addAction("com.alvato.applock.ACTION_DATA_RESTORE_FINISH")
        }
        LocalBroadcaster.registerReceiver2(mediaReceiver, filter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, and any request code other than 16, do nothing.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            16 -> importMedias()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcaster.unregisterReceiver2(mediaReceiver)

        CloudDownloadManager.instance.removeListener(this)
        CloudSyncJob.instance.removeListener(this)
    }

    private val mediaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onContextIntent(context, intent)
        }
    }

    override fun onContextIntent(context: Context, intent: Intent) {
        super.onContextIntent(context, intent)
        when (intent.action) {
            "com.alvato.applock.ACTION_FILES_CHANGED" -> {
                val tag = intent.getIntExtra("EXTRA_TAG", 0)
                // Broadcasts that carry this screen's own tag are dropped. A sender that omits
                // EXTRA_TAG reads as 0, which equals the default getSourceTag(). Such a broadcast
                // is therefore ignored unless a subclass overrides the tag.
                if (tag == getSourceTag()) return

                onFilesChanged()
            }
            "com.alvato.applock.ACTION_ALBUM_CHANGED" -> {
                val tag = intent.getIntExtra("EXTRA_TAG", 0)
                val albumUid = intent.getStringExtra("EXTRA_ALBUM_ID") ?: ""
                val action = intent.getIntExtra("EXTRA_TYPE", 0)
                // Both checks must pass: the tag must differ from this screen's tag and the album
                // uid must be this screen's. Changes to other albums are ignored.
                if (tag == getSourceTag() || album.uid != albumUid) return

                // Type 102 means the album itself is gone
                if (action == 102) {
                    finish()
                } else {
                    onAlbumChanged()
                }
            }

            "com.alvato.applock.ACTION_CLOUD_SYNC_FINISH" -> {
                // Sync and restore completions have no tag check and always trigger a refresh.
                onFilesChanged()
            }
            "com.alvato.applock.ACTION_DATA_RESTORE_FINISH" -> {
                onFilesChanged()
            }
        }
    }

}

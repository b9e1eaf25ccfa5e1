/*
 * Shows the settings screen for one vault album: its name, a label saying where the cover comes
 * from, and the cover image. For albums that are not default it also lets the user rename or
 * delete the album. onCreate reads the album id from the intent and loads the album through
 * AlbumDao, then refreshViews draws the screen from that album object. Renaming and picking a
 * cover change this same object, save it with AlbumRepository.markSynced, broadcast the change
 * with the album id, and then redraw. Deleting either removes an empty album right away, or passes
 * its media to VaultDeleter and opens a move/delete screen before this one closes.
 */
package com.alvato.applock.ui.vault.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.AlbumHelper as AlbumRepository
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.VaultDeleter
import com.alvato.applock.ui.move.controller.FileMoveDelActivity
import com.alvato.applock.ui.move.controller.MediaMoveDelActivity
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.getDrawableSafe
import com.alvato.support.core.exts.getKeepContext
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.ui.photo.AlbumCoverPicker
import app.ui.photo.AlbumRenameDialog
import analytics.AnalyticsLogger
import d.a.b.b.n.drawable.CenteredDrawable
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions

class AlbumSettingsActivity : BaseActivity(), Marker {
    companion object Launcher {
        /**
         * Puts the album id under the same extra key that readIntent reads back.
         */
        fun start(ctx: Context, albumId: String) {
            Intent(ctx, AlbumSettingsActivity::class.java).apply {
                putExtra("EXTRA_ALBUM_ID", albumId)
            }.run {
                ctx.startActivity(this)
            }
        }
    }

    /**
     * Built with the activity as its context; Glide uses it as the placeholder for albums that are
     * not audio.
     */
    private val placeholderDrawable = CenteredDrawable(this, R.drawable.img_photo_default, R.drawable.bg_placeholder_default_round)
    private val musicCover by lazy { getDrawableSafe(R.drawable.img_music_cover) }

    /**
     * albumId and album are read by every handler, and they keep their empty defaults until
     * readIntent runs.
     */
    private var albumId = ""
    private var album = SAlbum.createEmpty()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album_settings)

        // readIntent must run before refreshViews, because refreshViews and all the click handlers
        // read album and albumId.
        this.readIntent()
        this.setupToolbar()
        this.tintIcon()
        this.trackPageView()
        this.refreshViews()
    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "album_settings_pv")
    }

    private fun readIntent() {
        // A missing extra becomes an empty id, so the lookup finds nothing and album falls back to
        // SAlbum.createEmpty().
        albumId = intent.getStringExtra("EXTRA_ALBUM_ID").orEmpty()
        album = AlbumDao.findByUid(albumId) ?: SAlbum.createEmpty()
    }

    private fun tintIcon() {
        findViewById<ImageView>(R.id.imvAlbumDelete).setColorFilter(getColorCompat(R.color.colorDialogOnError))
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * This runs again after a cover change, so it sets listeners again rather than adding more.
     * For default albums the delete row and the edit icon are hidden, and no rename or delete
     * listener is attached.
     */
    private fun refreshViews() {
        findViewById<TextView>(R.id.txvAlbumName).setText(album.getName(this))

        if (album.isDefault()) {
            findViewById<LinearLayout>(R.id.itvAlbumDelete).isVisible = false
            findViewById<ImageView>(R.id.imvNameEdit).isVisible = false
        } else {
            findViewById<LinearLayout>(R.id.itvAlbumDelete).isVisible = true
            findViewById<ImageView>(R.id.imvNameEdit).isVisible = true

            findViewById<LinearLayout>(R.id.itvAlbumRename).setOnClickListener {
                showRenameDialog()
            }
            findViewById<LinearLayout>(R.id.itvAlbumDelete).setOnClickListener {
                confirmDeleteAlbum()
            }
        }

        // An empty hotMediaId means no cover was chosen, so the label shows most_recent; any
        // non-empty id shows custom.
        if (album.hotMediaId.isEmpty()) {
            findViewById<TextView>(R.id.tvAlbumSubTitle).setText(R.string.most_recent)
        } else {
            findViewById<TextView>(R.id.tvAlbumSubTitle).setText(R.string.custom)
        }

        // An empty album gets the repository icon and no cover-picker listener. Otherwise the
        // cover row opens the picker, and Glide loads the hot media; if hotMediaOf returns null,
        // the image view is left as it is.
        if (album.isEmptyList) {
            findViewById<ImageView>(R.id.imvCover).setImageDrawable(AlbumRepository.getAlbumIcon(this, album))
        } else {
            findViewById<ConstraintLayout>(R.id.clMediaSettings).setOnClickListener {
                pickHotMedia()
            }
            AlbumDao.hotMediaOf(album)?.let {
                GlideApp.with(getKeepContext())
                    .asBitmap()
                    .load(it.getAESModel(this))
                    .placeholder(if (album.isAudio) musicCover else placeholderDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.imvCover))
            }
        }
    }

    private fun pickHotMedia() {
        // The picker gets albumId, and the media id the user picks is passed to applyHotMedia.
        AlbumCoverPicker.show(supportFragmentManager, albumId).apply {
            setOnSelectedListener {
                applyHotMedia(it)
            }
        }
    }

    private fun applyHotMedia(mediaId: String) {
        // Changes the shared album object in place and stamps lastTime before saving, so the
        // redraw after the broadcast shows the custom label.
        album.hotMediaId = mediaId
        album.lastTime = System.currentTimeMillis()
        AlbumRepository.markSynced(album)

        notifyAlbumChanged(100)

        refreshViews()
    }

    private fun confirmDeleteAlbum() {
        DialogHelper.showDeleteAlbumDialog(this, supportFragmentManager, album.getName(this)) {
            onAlbumDeleteConfirmed()
        }
    }

    private fun onAlbumDeleteConfirmed() {
        // Media are read again by id when the user confirms, so the branch below reflects what the
        // album holds now, not when the screen opened.
        val vaults = MediaDao.getMediaByAlbum(albumId)
        if (vaults.isEmpty()) {
            // An album with no media is deleted right here and reported with code 102, while edits
            // are reported with 100.
            AlbumRepository.deleteAlbum(album)
            notifyAlbumChanged(102)
            finish()
        } else {
            // When media exist, the album is not deleted here; VaultDeleter gets the id and the
            // list. Type 1 albums open MediaMoveDelActivity, and any other type opens
            // FileMoveDelActivity.
            VaultDeleter.getInstance().startDeleteAll(albumId, vaults, true)
            if (album.type != 1) {
                FileMoveDelActivity.start(this@AlbumSettingsActivity)
            } else {
                MediaMoveDelActivity.start(this@AlbumSettingsActivity)
            }
            finish()
        }
    }

    private fun showRenameDialog() {
        AlbumRenameDialog.show(supportFragmentManager, album.name).setOnConfirmListener {
            renameAlbum(it)
        }
    }

    private fun renameAlbum(name:String) {
        // After a rename only the name text view is updated; refreshViews is not called.
        album.name = name
        album.lastTime = System.currentTimeMillis()
        AlbumRepository.markSynced(album)

        notifyAlbumChanged(100)

        findViewById<TextView>(R.id.txvAlbumName).text = name
    }

    private fun notifyAlbumChanged(type: Int) {
        // Every change broadcast from this screen carries albumId and the fixed third argument
        // 201.
        LocalBroadcaster.sendAlbumChanged(albumId, type, 201)
    }

}

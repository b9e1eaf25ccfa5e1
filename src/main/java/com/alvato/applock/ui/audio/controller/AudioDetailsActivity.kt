/*
 * Shows one audio album from the vault: a collapsing header with the album title and a blurred and
 * a rounded cover, a track list, and an empty state with an add button. The album arrives in the
 * launch intent and the base class restores it in restoreArguments, which onCreate calls before
 * setupToolbar reads the album. VaultViewModel loads the album's media, and each emitted list goes
 * through submitMedias, which refreshes the summary, the empty view, the options menu and the
 * cover. Tapping a track whose file is present hands the visible list to MusicPlayer as the
 * playlist, and playback callbacks rebind the affected row. The activity adds itself as a player
 * listener in restoreArguments and removes itself in onDestroy, so those two calls must stay
 * paired.
 */
package com.alvato.applock.ui.audio.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMediaHelper
import com.alvato.applock.ui.file.controller.AlbumMediaActivity
import com.alvato.applock.ui.source.controller.AudioPickerActivity
import com.alvato.applock.ui.vault.controller.AlbumSettingsActivity
import com.alvato.applock.widget.common.DataEmptyView
import com.alvato.support.core.exts.getKeepContext
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.immersiveStatusBar
import com.alvato.support.core.exts.setMargin
import com.alvato.support.core.exts.toBundle

import app.broadcast.DialogHelper
import app.music.player.MediaPlaybackListener
import app.music.player.MusicPlayer
import app.media.adapter.AudioDetailsAdapter
import app.audio.dialog.AudioOptionsDialog
import app.audio.dialog.AudioDialogFragment
import app.audio.dialog.AudioInfoDialog
import app.vm.vault.VaultViewModel
import app.vault.adapter.MediaListAdapter
import app.ui.base.Marker
import analytics.AnalyticsLogger
import app.glide.image.BlurTransform
import app.glide.image.GlideImageLoader
import app.util.SystemInfoUtils

class AudioDetailsActivity : AlbumMediaActivity(), Marker, MediaPlaybackListener {
    /**
     * Packs the album into a bundle under the EXTRA_BUNDLE key, so callers should start the screen
     * through here rather than building the intent themselves.
     */
    companion object Launcher {
        fun start(ctx: Context, album: SAlbum) {
            val intent = Intent(ctx, AudioDetailsActivity::class.java).apply {
                putExtra("EXTRA_BUNDLE", album.toBundle())
            }
            ctx.startActivity(intent)
        }

    }

    /**
     * Lazy, so the ViewModel is first fetched in setupViews; scoped to this activity, it outlives
     * configuration changes.
     */
    private val viewModel: VaultViewModel by lazy {
        ViewModelProvider(this).get(VaultViewModel::class.java)
    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "audio_details_pv")
    }

    private fun setToolbarTitle(titleStr: String) {
        val title = findViewById<Toolbar>(R.id.toolbar)
        title.title = titleStr

        val collapsingTitle = findViewById<CollapsingToolbarLayout>(R.id.collapsingLayout)
        collapsingTitle.title = titleStr
    }

    private fun setupViews() {
        val fabAdd = findViewById<FloatingActionButton>(R.id.fabAdd)
        fabAdd.setOnClickListener {
            // Uses the same request code, 16, as the import menu item, so both entry points lead
            // to the same picker result.
            AudioPickerActivity.launchForResult(this, 16)
        }

        // Setting the listener routes adapter clicks and long clicks to onMediaClick and
        // onMediaLongClick here.
        presenter.listener = this

        val rlv = findViewById<RecyclerView>(R.id.rlvAudioList)
        rlv.setHasFixedSize(true)
        rlv.layoutManager = LinearLayoutManager(this)
        rlv.adapter = presenter

        // Each emission lands in submitMedias. Because the activity is the lifecycle owner,
        // delivery stops once it is destroyed.
        viewModel.getMediaList().observe(this) { submitMedias(it) }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).apply {
            contentInsetStartWithNavigation = 0
            setSupportActionBar(this)
            setNavigationOnClickListener {
                onBackPressed()
            }
            // Pushes the toolbar down by the status-bar height because immersiveStatusBar lets
            // content draw behind the status bar.
            setMargin(topMargin = SystemInfoUtils.getStatusBarHeight(this@AudioDetailsActivity))
        }
        setToolbarTitle(album.getName(this))
        loadCoverImages()
    }

    private fun loadCoverImages() {
        // Falls back to SMedia.empty() so both Glide requests still get a model. Failed loads show
        // img_music_cover, blurred or rounded to match the target view.
        val coverMedia = AlbumDao.hotMediaByUid(album.uid) ?: SMedia.empty()
        // Blurred backdrop behind the collapsing toolbar
        GlideApp.with(this.getKeepContext())
            .load(coverMedia.getAESModel(this))
            .apply(RequestOptions.bitmapTransform(BlurTransform(0.1f)))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transition(DrawableTransitionOptions.withCrossFade())
            .error(GlideImageLoader.loadBlurred(this, R.drawable.img_music_cover))
            .into(findViewById<ImageView>(R.id.imvBlurCover))

        // The same pixel radius goes to the transform and to the error placeholder, so a fallback
        // image has the same corners as a real cover.
        val round = getPixelSize(R.dimen.roundRadius5dp)
        GlideApp.with(this.getKeepContext())
            .load(coverMedia.getAESModel(this))
            .transform(MultiTransformation(CenterCrop(), RoundedCorners(round)))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transition(DrawableTransitionOptions.withCrossFade())
            .error(GlideImageLoader.loadRounded(this, R.drawable.img_music_cover, round))
            .into(findViewById<ImageView>(R.id.imvCover))
    }

    /**
     * The empty view and the add button are shown together only when the list is empty. Otherwise
     * adding goes through the import menu item, which onPrepareOptionsMenu shows only for a
     * non-empty list, so exactly one entry to the picker is visible.
     */
    private fun updateEmptyView() {
        if (presenter.mediaList.isEmpty()) {
            val emptyView = findViewById<DataEmptyView>(R.id.emptyView)
            emptyView.isVisible = true

            val fabAdd = findViewById<FloatingActionButton>(R.id.fabAdd)
            fabAdd.isVisible = true
        } else {
            val emptyView = findViewById<DataEmptyView>(R.id.emptyView)
            emptyView.isVisible = false

            val fabAdd = findViewById<FloatingActionButton>(R.id.fabAdd)
            fabAdd.isVisible = false
        }
    }

    override fun onSelectModeChanged(selectMode: Boolean) {
        // Opens the editor on any change of select mode, whether it turns on or off.
        AudioEditorActivity.start(this, album)
    }

    override fun onMediaClick(position: Int, item: SMedia) {
        // Tracks with a local file play in place; others go through openMedia. ensureVisible runs
        // before indexOf so the item can be found in visibleList. toMutableList hands the player a
        // new list, so later changes to visibleList do not alter the playlist.
        if (item.isLocalExist(this)) {
            presenter.ensureVisible(item)
            val index = presenter.visibleList.indexOf(item)
            MusicPlayer.instance.apply {
                playlist = presenter.visibleList.toMutableList()
                selectIndex(index)
                presenter.onBindItem(position)
            }
        } else {
            openMedia(item)
        }
    }

    override fun onMediaSelected(media: SMedia) {
        super<MediaPlaybackListener>.onMediaSelected(media)
    }

    override fun onMediaDeselected(media: SMedia) {
        // The media is updated in the adapter before the visible list is rebuilt, so the rebuilt
        // list includes the change.
        presenter.updateMedia(media, true)
        presenter.refreshVisibleList()
    }

    protected fun openMedia(item: SMedia) {
        // A track that still needs downloading gets the download dialog and returns early; only
        // otherwise is the info dialog shown.
        if (item.isNeedDownload(this)) {
            AudioDialogFragment.newInstance(supportFragmentManager, item)
            return
        }
        AudioInfoDialog.newInstance(supportFragmentManager, item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_details)
        immersiveStatusBar()
        restoreArguments()
        setupToolbar()
        setupViews()
        registerMediaReceiver()
        trackPageView()
        // Runs last, once the observer from setupViews exists, so the initial load triggered here
        // reaches submitMedias.
        onFilesChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_audio_details, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this removal the shared player would keep calling back into, and holding, a
        // destroyed activity.
        MusicPlayer.instance.removeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_import -> {
                AudioPickerActivity.launchForResult(this, 16)
            }
            R.id.action_settings -> {
                AlbumSettingsActivity.start(this, album.uid)
            }
        }
        // Returns true for every item, including ids this method does not handle.
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val actionImport = menu.findItem(R.id.action_import)
        // Import is hidden on an empty list because the add button already covers that case.
        actionImport.isVisible = !presenter.mediaList.isEmpty()
        return true
    }

    override fun onMediaAdded(media: SMedia) {
        presenter.updateMedia(media, true)
    }

    override fun onProgress(item: SMedia, progress: Long, duration: Long) {
        super<MediaPlaybackListener>.onProgress(item, progress, duration)
    }

    override fun onMediaStopped(media: SMedia) {
        super<MediaPlaybackListener>.onMediaStopped(media)
    }

    override fun onMediaStarted(media: SMedia) {
        super<MediaPlaybackListener>.onMediaStarted(media)
    }

    override fun onPlaybackEnded() {
        super<MediaPlaybackListener>.onPlaybackEnded()
        presenter.onBindItem(-1)
    }

    override fun onPlayModeChanged(newPlayMode: Int) {
        super<MediaPlaybackListener>.onPlayModeChanged(newPlayMode)
    }

    override fun onMediaLongClick(position: Int, item: SMedia) {
        val dialog = AudioOptionsDialog.newInstance(supportFragmentManager, item)
        dialog.setOnPlay { onMediaClick(position, item) }
        // Shares only when the file is present locally; otherwise it falls back to openMedia. The
        // share call uses app.vault.viewmodel.VaultViewModel, a different class from the viewModel
        // field's type.
        dialog.setOnShare { if (item.isLocalExist(this)) ViewModelProvider(this)[app.vault.viewmodel.VaultViewModel::class.java].shareMedia(this, item) {} else openMedia(item) }
        dialog.setOnRevert {
            // moveOutMedias runs only after the user confirms, and receives a one-item list.
            DialogHelper.showUnhideConfirm(this, supportFragmentManager, 1) {
                moveOutMedias(mutableListOf(item))
            }
        }
        dialog.setOnDelete {
            val title = this.getString(R.string.vault_audio)
            DialogHelper.showDeleteConfirmDialog(this, supportFragmentManager, title) {
                deleteMedias(mutableListOf(item))
            }
        }
    }

    override fun onFilesChanged() {
        super.onFilesChanged()

        // Reloads the album's media; the result arrives through the observer registered in
        // setupViews.
        viewModel.loadAlbumMedia(album.uid)
    }

    override fun onAlbumChanged() {
        super.onAlbumChanged()
        // Re-reads the album so a rename or cover change shows up. If the lookup returns null, the
        // current album is kept and the title and cover still render.
        this.album = AlbumDao.findByUid(album.uid) ?: album
        setToolbarTitle(album.getName(this))
        loadCoverImages()
    }

    override fun onMediaPlayingChanged(media: SMedia, isPlaying: Boolean) {
        super<MediaPlaybackListener>.onMediaPlayingChanged(media, isPlaying)
        val index = presenter.indexOfMedia(media)
        // Playback events for media not in this adapter are ignored.
        if (index == -1) return

        presenter.onBindItem(index)
    }

    override fun restoreArguments() {
        super.restoreArguments()
        MusicPlayer.instance.addListener(this)
    }

    override fun createPresenter(): MediaListAdapter {
        return AudioDetailsAdapter(this)
    }

    override fun submitMedias(medias: List<SMedia>) {
        super.submitMedias(medias)
        val descriptionTv = findViewById<TextView>(R.id.txvSummary)
        // The summary is read from presenter.mediaList after super.submitMedias has run.
        descriptionTv.text = VaultMediaHelper.getMediaSummary(this, presenter.mediaList)

        updateEmptyView()
        // Invalidating the menu reruns onPrepareOptionsMenu, so the import item follows the new
        // emptiness of the list.
        invalidateOptionsMenu()

        MusicPlayer.instance.attachListener(this)
        // The cover is reloaded on every list because hotMediaByUid may pick a different media
        // once the album's contents change.
        loadCoverImages()
    }

    override fun getSourceTag(): Int = 205
}

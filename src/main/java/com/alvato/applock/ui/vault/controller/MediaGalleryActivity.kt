/*
 * Shows the media of one vault album in a RecyclerView whose layout, adapter and spacing depend on
 * the album's style, and lets the user add media by picking or by camera. onCreate reads the album
 * from the intent, wires the toolbar and views, registers a local broadcast receiver, applies the
 * style, then asks the view model to load. Each list the view model emits goes to applyMedias,
 * which caches it, hands it to the current selection adapter and refreshes the empty view and the
 * menu. A style change swaps the adapter and pushes the cached list again, so no reload is needed.
 * Broadcasts about files, cloud sync or restore reload quietly; album changes rename the toolbar
 * or close the screen.
 */
package com.alvato.applock.ui.vault.controller

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultMoveManager
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.applock.ui.move.controller.MediaMoveInActivity
import com.alvato.applock.ui.source.controller.MediaPickerActivity
import com.alvato.applock.ui.vault.view.StylePickerView
import com.alvato.support.core.exts.deleteFile
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.resetLayout
import com.alvato.support.core.widget.recyclerview.GridSpacingDecoration
import kotlinx.android.synthetic.main.activity_media_gallery.*
import app.helper.AppKit
import app.broadcast.DialogHelper
import app.broadcast.LocalBroadcaster
import module.core.lock.vault.media.MediaActionHelper
import module.core.lock.vault.media.MediaDecoration
import app.vault.media.adapter.MediaGridAdapter
import app.vault.media.adapter.MediaGridAdapter2
import app.vault.media.adapter.MediaListAdapter
import app.vault.viewmodel.VaultViewModel
import ui.popup.DropdownPopup
import analytics.AnalyticsLogger
import app.media.info.MediaFileHelper
import app.media.info.MediaInfo
import app.tableview.TableSpacingDecoration

class MediaGalleryActivity : BaseVaultMediaActivity() {

    /**
     * Forwards every broadcast it gets to onContextIntent, so the filter in registerChangeReceiver
     * decides which actions arrive; it is registered in onCreate and unregistered in onDestroy.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onContextIntent(context, intent)
        }
    }

    /**
     * Last list delivered by the view model; it starts empty, so the edit action stays hidden and
     * applyStyle pushes an empty list until the first load arrives.
     */
    private var medias: List<SMedia> = ArrayList()

    /**
     * Scoped to this activity; its media LiveData is observed in setupViews.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(VaultViewModel::class.java) }

    private val menuHelper by lazy { DropdownPopup(this) }

    /**
     * Lazy single instances let removeItemDecoration in the other styles find and remove the same
     * object that was added.
     */
    private val gridDecoration by lazy {
        GridSpacingDecoration().apply {
            this.setIncludeEdge(true)
            this.setSpacing(getPixelSize(R.dimen.viewEdge3dp))
        }
    }
    private val defaultDecoration by lazy {
        MediaDecoration().apply {
            this.orientation = RecyclerView.VERTICAL
        }
    }
    /**
     * Spacing used by the detail grid, which applyStyle picks for any style other than 1 or 2.
     */
    private val listDecoration by lazy {
        TableSpacingDecoration().apply {
            this.setReverseLayout(true)
            this.setSpacing(getPixelSize(R.dimen.viewEdge3dp))
        }
    }

    /**
     * Order matters: the album must be loaded before setupToolbar reads its name and applyStyle
     * reads its style, and applyStyle installs the adapter that applyMedias later feeds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_gallery)
        loadAlbumFromIntent()
        setupToolbar()
        setupViews()
        registerChangeReceiver()
        applyStyle()
        trackPageView()
        loadMedias()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.title = album.getName(this)
    }

    private fun setupViews() {
        bindBottomOptions(sbtOptionsView)
        fabAdd.setOnClickListener {
            // 16 is the request code handled in onActivityResult
            MediaPickerActivity.launch(this, 16)
        }
        rlvMediaList.setHasFixedSize(true)
        // Each emission replaces the cached list through applyMedias.
        viewModel.media.observe(this, Observer {
            this.applyMedias(it)
        })
    }

    /**
     * Only these four actions reach onContextIntent; a new action must be added here as well as
     * handled there.
     */
    private fun registerChangeReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.alvato.applock.ACTION_FILES_CHANGED")
            addAction("com.alvato.applock.ACTION_ALBUM_CHANGED")
            addAction("com.alvato.applock.ACTION_CLOUD_SYNC_FINISH")
            addAction("com.alvato.applock.ACTION_DATA_RESTORE_FINISH")
        }
        LocalBroadcaster.registerReceiver2(receiver, filter)
    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "media_gallery_pv")
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcaster.unregisterReceiver2(receiver)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_media_gallery, menu)
        return true
    }

    /**
     * Edit shows only when media exist; applyMedias calls invalidateOptionsMenu, so this runs
     * again after every load.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_edit).isVisible = medias.isNotEmpty()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {
                // Edit enters selection mode with every item already selected.
                selection?.setSelectAll(true)
                AnalyticsLogger.logStringEvent(this, "media_gallery_edit")
            }
            R.id.action_more -> {
                showMoreMenu()
                AnalyticsLogger.logStringEvent(this, "media_gallery_more")
            }
            else -> {

            }
        }
        return true
    }

    /**
     * Builds the dropdown anchored to the toolbar, holding a style picker and a settings entry.
     */
    private fun showMoreMenu() {
        val menuView = menuHelper.inflate(toolbar, R.layout.content_menu_media_details)
        menuView.findViewById<StylePickerView>(R.id.spkView).also { sv ->
            sv.style = album.style
            // A new style is saved with AlbumDao.upsert so it persists, then applyStyle rebuilds
            // the list in the new layout.
            sv.setOnStyleChangeListener {
                menuHelper.dismiss()
                album.style = it
                AlbumDao.upsert(album)
                applyStyle()
            }
            // changing the style is pointless for an empty album
            if (MediaDao.countByAlbum(albumId) == 0) {
                sv.visibility = View.GONE
            }
        }
        menuView.findViewById<View>(R.id.txvSettings).setOnClickListener {
            menuHelper.dismiss()
            AlbumSettingsActivity.start(this, albumId)
        }
    }

    /**
     * A missing extra gives an empty id and an unknown id falls back to SAlbum.empty(), so album
     * is never null in later code.
     */
    private fun loadAlbumFromIntent() {
        albumId = intent.getStringExtra(EXTRA_ALBUM_ID) ?: ""
        album = AlbumDao.findByUid(albumId) ?: SAlbum.empty()
    }

    /**
     * Style 1 gives the four-column grid, 2 the single-column list, and any other value, such as 0
     * or 3, the detail grid.
     */
    private fun applyStyle() {
        when (album.style) {
            1 -> { useDefaultGrid() }
            2 -> { useSingleColumnList() }
            else -> { useDetailGrid() }
        }
    }

    /**
     * Each layout method resets the list, removes the other styles' spacing before adding its own,
     * installs a fresh adapter as the selection target and pushes the cached medias so the switch
     * shows data at once.
     */
    private fun useDefaultGrid() {
        rlvMediaList.resetLayout()
        rlvMediaList.layoutManager = GridLayoutManager(this, 4)
        rlvMediaList.removeItemDecoration(listDecoration)
        rlvMediaList.addItemDecoration(gridDecoration)
        val adapt = MediaGridAdapter(this).apply {
            this.setListener(this@MediaGalleryActivity)
        }
        rlvMediaList.adapter = adapt
        selection = adapt

        selection?.setMedias(medias)
    }

    private fun useDetailGrid() {
        rlvMediaList.resetLayout()
        rlvMediaList.layoutManager = GridLayoutManager(this, 4)
        rlvMediaList.removeItemDecoration(gridDecoration)
        rlvMediaList.addItemDecoration(listDecoration)
        val adapt = MediaGridAdapter2(this).apply {
            this.setListener(this@MediaGalleryActivity)
        }
        rlvMediaList.adapter = adapt
        selection = adapt

        selection?.setMedias(medias)
    }

    private fun useSingleColumnList() {
        rlvMediaList.resetLayout()
        // One span turns the grid into a list; both spacing decorations are removed and none is
        // added.
        rlvMediaList.layoutManager = GridLayoutManager(this, 1)
        rlvMediaList.removeItemDecoration(gridDecoration)
        rlvMediaList.removeItemDecoration(listDecoration)
        val adapt = MediaListAdapter(this).apply {
            this.setListener(this@MediaGalleryActivity)
        }
        rlvMediaList.adapter = adapt
        selection = adapt

        selection?.setMedias(medias)
    }

    /**
     * Broadcast-driven reloads pass true so the loading view stays hidden; updateEmptyState hides
     * it again once results arrive.
     */
    private fun loadMedias(silentLoad: Boolean = false) {
        viewModel.loadAlbumMedia(album.uid)
        loadingView.visibility = if (silentLoad) View.GONE else View.VISIBLE
    }

    /**
     * The field is set first so onPrepareOptionsMenu and updateEmptyState read the new list.
     */
    private fun applyMedias(medias: List<SMedia>) {
        this.medias = medias

        selection?.setMedias(medias)
        updateEmptyState()
        invalidateOptionsMenu()
    }

    private fun updateEmptyState() {
        loadingView.visibility = View.GONE
        // The empty view shows only for an empty list, e.g. after the last item is removed and a
        // reload emits zero items.
        emptyView.visibility = if (medias.isNotEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The add button is hidden while selecting and shown again in onSelectModeExited.
     */
    override fun onSelectModeChanged(fromUser: Boolean) {
        super.onSelectModeChanged(fromUser)
        fabAdd.visibility = View.GONE

        AnalyticsLogger.logStringEvent(this, "media_gallery_edit")
    }

    override fun onSelectModeExited(byUser: Boolean) {
        super.onSelectModeExited(byUser)

        fabAdd.visibility = View.VISIBLE
    }

    /**
     * Shows the action sheet for the item and also opens the cloud sync screen.
     */
    override fun onCloudClicked(item: SMedia, position: Int) {
        MediaActionHelper.showActions(this, item, position)

        CloudSyncActivity.start(this, true)
        AnalyticsLogger.logStringEvent(this, "media_gallery_cloud")
    }

    /**
     * The player receives the album id and position, not the media object.
     */
    override fun onMediaClicked(item: SMedia, position: Int) {
        MediaPlayerActivity.start(this, albumId, position)
    }

    /**
     * The picked file is wrapped in a one-item list; confirming moves it into this album,
     * cancelling deletes the file from disk.
     */
    override fun onImagePicked(filePath: String) {
        super.onImagePicked(filePath)

        val media = mutableListOf(MediaFileHelper.createImageMedia(filePath))
        DialogHelper.showImportHideConfirm(this, supportFragmentManager, media.size) {
            moveMediasIn(media)
        }.setCancelCallback {
            filePath.deleteFile()
        }
    }

    /**
     * Only successful results are handled; request 16 is the picker launched from fabAdd.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            16 -> {
                // The picker's media come through GlobalApp's extra store, not through data; a
                // missing or null value ends the handling with no move.
                val medias = GlobalApp.get().getExtra("EXTRA_MEDIAS") as List<MediaInfo>? ?: return

                moveMediasIn(medias)
            }
            else -> {

            }
        }
    }

    /**
     * VaultMoveManager must hold the album and media before MediaMoveInActivity starts.
     */
    private fun moveMediasIn(medias: List<MediaInfo>) {
        VaultMoveManager.get().setAlbumWithMedias(album, medias)
        MediaMoveInActivity.start(this)
    }

    /**
     * Captures into the cache directory under a generated file name through the FileProvider
     * authority, after calling enterOfflineMode.
     */
    override fun onCameraGranted() {
        super.onCameraGranted()

        val authority = AppKit.getFileProviderAuthority(this)
        val destName = AppKit.generateImageFileName()
        GlobalApp.get().enterOfflineMode()
        captureImage(AppKit.getCacheDirPath(this), destName, authority)
    }

    override fun onContextIntent(context: Context, intent: Intent) {
        super.onContextIntent(context, intent)
        when (intent.action) {
            "com.alvato.applock.ACTION_FILES_CHANGED" -> {
                // Events tagged 203 are skipped; a missing tag reads as 0 and is handled.
                val tag = intent.getIntExtra("EXTRA_TAG", 0)
                if (tag == 203) return

                loadMedias(true)
            }
            "com.alvato.applock.ACTION_ALBUM_CHANGED" -> {
                val tag = intent.getIntExtra("EXTRA_TAG", 0)
                val albumId = intent.getStringExtra(EXTRA_ALBUM_ID) ?: ""
                val type = intent.getIntExtra("EXTRA_TYPE", 0)
                // Skips events tagged 203 and those for another album; a missing id reads as ""
                // and matches only a gallery opened without an id.
                if (tag == 203 || this.albumId != albumId) return

                // type 102 closes the gallery, any other change reloads the album
                if (type == 102) {
                    finish()
                } else {
                    // Keeps the current album object if the row can no longer be found, so the
                    // title never reads from null.
                    this.album = AlbumDao.findByUid(album.uid) ?: this.album
                    toolbar.title = album.getName(this)
                }
            }
            "com.alvato.applock.ACTION_CLOUD_SYNC_FINISH" -> {
                // Sync and restore can change stored media, so the list reloads without the
                // loading view.
                loadMedias(true)
            }
            "com.alvato.applock.ACTION_DATA_RESTORE_FINISH" -> {
                loadMedias(true)
            }
        }
    }

    companion object {
        private const val EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID"

        /**
         * Puts the id under EXTRA_ALBUM_ID, the key loadAlbumFromIntent reads.
         */
        fun launch(ctx: Context, albumId: String) {
            val intent = Intent(ctx, MediaGalleryActivity::class.java).apply {
                this.putExtra(EXTRA_ALBUM_ID, albumId)
            }
            ctx.startActivity(intent)
        }
    }
}

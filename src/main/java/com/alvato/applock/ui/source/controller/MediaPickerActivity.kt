/*
 * Lets the user pick photos or videos from device albums, or take a new photo, and hands the
 * chosen items back to the screen that launched it. Once storage access is granted, the view model
 * loads the album covers. When its LiveData emits, the album list is filled and the first album is
 * shown in the photo grid. The album list is a MotionLayout panel that the title, the overlay and
 * the back key move between the start and end states. Both a grid selection and a single picked
 * file go through one import dialog, which stores the list in GlobalApp and finishes with
 * RESULT_OK.
 */
package com.alvato.applock.ui.source.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ScreenUtils
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.showToast
import com.alvato.support.core.widget.recyclerview.DividerDecoration
import com.alvato.support.core.widget.recyclerview.GridSpacingDecoration
import app.ext.getDisplayName
import app.broadcast.DialogHelper
import app.broadcast.PermissionHelper
import app.helper.AppKit
import app.media.info.MediaFileHelper
import app.media.info.MediaInfo
import app.media.info.TaskState
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.ui.picker.AlbumPickerAdapter
import app.ui.picker.MediaPickerAdapter
import app.ui.picker.SelectablePickerAdapter
import app.ui.picker.viewmodel.CoverViewModel
import analytics.AnalyticsLogger
import kotlinx.android.synthetic.main.activity_media_picker.*

class MediaPickerActivity : BaseActivity(), Marker, SelectablePickerAdapter.SelectionListener, MotionLayout.TransitionListener {

    // Both launchers start the picker for a result with requestCode; the overload that takes a
    // fragment sends the result to that fragment, and uses the context only to build the intent.
    companion object {
        fun launch(act: Activity, requestCode: Int) {
            val intent = Intent(act, MediaPickerActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }

        fun launch(ctx: Context, fragment: Fragment, requestCode: Int) {
            val intent = Intent(ctx, MediaPickerActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private val viewModel: CoverViewModel by lazy { ViewModelProvider(this).get(CoverViewModel::class.java) }
    private val albumAdapter: AlbumPickerAdapter by lazy { AlbumPickerAdapter(this) }
    private val photoAdapter: MediaPickerAdapter by lazy { MediaPickerAdapter(this) }
    // Holds TaskState.instance until the first album list arrives and selectAlbum replaces it.
    private var currentAlbum: TaskState = TaskState.instance
    // Path of the last file delivered through onImagePicked or onVideoPicked; cancelling the
    // import dialog deletes the file this names.
    private var currentFilePath: String = ""

    // From the start state the panel opens toward end; from any other state, including
    // mid-transition, it goes back to start.
    private fun toggleMotionLayout() {
        if (motionLayout.currentState == R.id.start) {
            motionLayout.transitionToEnd()
        } else {
            motionLayout.transitionToStart()
        }
    }

    // The result intent carries no data: on confirm the list is stored in GlobalApp under
    // EXTRA_MEDIAS, so after RESULT_OK the caller must read it from there.
    private fun finishWithSelection(list: List<MediaInfo>) {
        DialogHelper.showImportHideConfirm(this, supportFragmentManager, list.size) {
            GlobalApp.getInstance().putData("EXTRA_MEDIAS", list)

            setResult(Activity.RESULT_OK)
            finish()
        }.setCancelCallback {
            com.alvato.support.core.exts.deleteFile(currentFilePath)
        }
    }

    // An empty selection only shows a toast and keeps the picker open.
    private fun confirmSelection() {
        if (photoAdapter.isSelectionEmpty()) {
            showToast(R.string.select_one_limit)
            return
        }

        finishWithSelection(photoAdapter.getSelectedItems())
    }

    // Shows the spinner before loading starts; handleAlbums hides it when the covers LiveData
    // emits.
    private fun showLoadingView() {
        loadingView.visibility = View.VISIBLE
        viewModel.loadCovers()
    }

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "media_picker_pv")
    }

    private fun prepareLayout() {
    }

    private fun setupToolbar() {
        toolbar.title = ""
        toolbar.setContentInsetStartWithNavigation(0)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    // Runs before requestPermissions in onCreate, so the adapters and the covers observer are in
    // place before any loading begins.
    private fun setupViews() {
        photoAdapter.listener = this
        viewBottomOptions.setOnMoreClick {
            confirmSelection()
        }
        viewBottomOptions.setOnSelectChanged {
            photoAdapter.toggleSelectAll()
        }

        albumTitleView.setOnClickListener { toggleMotionLayout() }
        albumAdapter.onItemClick = {
            selectAlbum(it)
            toggleMotionLayout()
        }
        motionLayout.addTransitionListener(this)
        // The album list takes at most 70% of the screen height
        val maxHeight = (ScreenUtils.getScreenHeight() * .7f).toInt()
        // On a 2000 px screen, for example, the list is capped at 1400 px. The cap is set on both
        // constraint sets, so it holds in either state.
        motionLayout.getConstraintSet(R.id.start).constrainMaxHeight(R.id.rlvAlbumList, maxHeight)
        motionLayout.getConstraintSet(R.id.end).constrainMaxHeight(R.id.rlvAlbumList, maxHeight)
        touchView.setOnClickListener { motionLayout.transitionToStart() }

        rlvAlbumList.setHasFixedSize(true)
        rlvAlbumList.layoutManager = LinearLayoutManager(this)
        rlvAlbumList.adapter = albumAdapter
        rlvAlbumList.addItemDecoration(DividerDecoration().apply {
            setDividerSize(1)
            setDividerColor(getColorOfAttr(R.attr.colorDivider))
        })

        rlvPhotoList.setHasFixedSize(true)
        // Photos are laid out four to a row.
        rlvPhotoList.layoutManager = GridLayoutManager(this, 4)
        rlvPhotoList.adapter = photoAdapter
        rlvPhotoList.addItemDecoration(GridSpacingDecoration().apply {
            setIncludeEdge(true)
            setSpacing(getPixelSize(R.dimen.viewEdge3dp))
        })

        viewModel.covers.observe(this) { handleAlbums(it) }
    }

    // An empty list hides the spinner but leaves both adapters and the title as they were;
    // otherwise the first album is shown.
    private fun handleAlbums(list: List<TaskState>) {
        loadingView.visibility = View.GONE
        if (list.isEmpty()) return

        albumAdapter.items = list.toMutableList()
        selectAlbum(list[0])
    }

    // The select-all toggle and the current selection are cleared before the grid gets the new
    // album's items, so no selection carries over between albums.
    private fun selectAlbum(album: TaskState) {
        currentAlbum = album

        txvTitle.text = currentAlbum.getDisplayName(this)

        viewBottomOptions.setSelect(false)
        photoAdapter.clearSelected()
        photoAdapter.items = currentAlbum.items
        albumAdapter.selectedItem = album
    }

    private fun requestPermissions() {
        PermissionHelper.requestStoragePermissionWithResult(this) {
            showLoadingView()
        }
    }

    // Without storage access the picker has nothing to list, so it closes.
    override fun onStorageDenied() {
        super.onStorageDenied()
        finish()
    }

    override fun onStorageGranted() {
        super.onStorageGranted()
        showLoadingView()
    }

    // A file-access denial asks for storage permission again instead of closing.
    override fun onFileAccessDenied() {
        super.onFileAccessDenied()
        requestPermissions()
    }

    // Builds a file name and a FileProvider authority, switches the app into offline mode, then
    // starts a capture into the app cache directory.
    override fun onCameraGranted() {
        super.onCameraGranted()

        val authority = AppKit.getFileProviderAuthority(this)
        val fileName = AppKit.generateImageFileName()

        GlobalApp.getInstance().enterOfflineMode()
        captureImage(AppKit.getCacheDirPath(this), fileName, authority)
        AnalyticsLogger.logPageView(this, "media_picker_camera")
    }

    // The path is remembered so that a cancelled import can delete it, and the file is wrapped as
    // a one-item list for the same confirm dialog.
    override fun onImagePicked(filePath: String) {
        super.onImagePicked(filePath)

        currentFilePath = filePath
        finishWithSelection(mutableListOf(MediaFileHelper.createImageMedia(filePath)))
    }

    override fun onVideoPicked(filePath: String) {
        super.onVideoPicked(filePath)

        currentFilePath = filePath
        finishWithSelection(mutableListOf(MediaFileHelper.createVideoMedia(filePath)))
    }

    // While touchView is visible, back moves the album panel to the start state instead of leaving
    // the screen.
    override fun onBackPressed() {
        if (touchView.visibility == View.VISIBLE) {
            motionLayout.transitionToStart()
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_picker)
        prepareLayout()
        setupToolbar()
        setupViews()

        requestPermissions()
        trackPageView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_media_picker, menu)
        return true
    }

    // Every item is reported as handled, including items other than the camera action.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_camera) {
            PermissionHelper.requestCameraAccess(this) { onCameraGranted() }
        }
        return true
    }

    override fun onSelectedCountChanged(selectCount: Int) {

    }

    override fun onItemClicked(position: Int) {
        // A position with no item ends the tap without any effect.
        val media = photoAdapter.getItem(position) ?: return
        // Videos cannot be shown in the photo viewer, so taps on them are ignored.
        if (media.isVideo) return

        PhotoViewerActivity.launch(this, media.path)
    }

    // These keep the bottom bar's select-all toggle in step with the adapter's selection.
    override fun onAllSelected() {
        viewBottomOptions.setSelect(true)
    }

    override fun onAllDeselected() {
        viewBottomOptions.setSelect(false)
    }

    override fun onTransitionStarted(motionLayout: MotionLayout, startId: Int, endId: Int) {

    }

    // The arrow turns half a circle as progress runs. Opening toward end, progress 0.5 gives -90
    // degrees and 1 gives -180. Going back, 0.5 gives -90 and 1 gives 0, so both directions pass
    // through the same angles.
    override fun onTransitionChange(motionLayout: MotionLayout, startId: Int, endId: Int, progress: Float) {
        if (endId == R.id.end) {
            imvUnfold.rotation = -180f * progress
        } else {
            imvUnfold.rotation = -180f + 180f * progress
        }
    }

    override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {

    }

    override fun onTransitionTrigger(motionLayout: MotionLayout, triggerId: Int, positive: Boolean, progress: Float) {

    }
}

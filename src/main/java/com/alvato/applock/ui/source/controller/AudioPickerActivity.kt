/*
 * Lets the user choose audio files and returns them to the caller, or returns a single audio item
 * delivered through onAudioPicked. onCreate sets up the toolbar and list, registers an observer on
 * the view model's list, and then requests storage permission; a grant triggers loadPhotos, whose
 * results replace the adapter items. Confirming a non-empty selection shows a confirmation dialog,
 * stores the list in GlobalApp under "EXTRA_MEDIAS" and finishes with RESULT_OK. A menu scan
 * button runs CacheCleaner.clearCache, and when that completes the list reloads without the
 * loading overlay.
 */
package com.alvato.applock.ui.source.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.music.player.CacheCleaner
import app.broadcast.DialogHelper
import app.broadcast.PermissionHelper
import app.media.info.AudioStore
import app.media.info.MediaInfo
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.ui.picker.AudioPickerAdapter
import app.ui.picker.SelectablePickerAdapter
import app.ui.picker.viewmodel.MediaPickerViewModel
import analytics.AnalyticsLogger
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.widget.common.ScanningMenuButton
import com.alvato.support.core.exts.showToast
import kotlinx.android.synthetic.main.activity_audio_picker.*

class AudioPickerActivity : BaseActivity(), Marker, SelectablePickerAdapter.SelectionListener {
    // Both helpers start the picker for a result under requestCode. The chosen media do not travel
    // in the result intent; the caller reads them from GlobalApp.
    companion object Launcher {
        fun launchForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, AudioPickerActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }

        fun launchFromFragment(context: Context, fragment: Fragment, requestCode: Int) {
            val intent = Intent(context, AudioPickerActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    // Assigned only in onCreateOptionsMenu, so it is null until the menu exists; every use goes
    // through ?. for that reason.
    private var scanButton: ScanningMenuButton? = null

    // Obtained through ViewModelProvider scoped to this activity, so the loaded list outlives
    // configuration changes.
    private val loaderViewModelLazy = lazy {
        ViewModelProvider(this).get(MediaPickerViewModel::class.java)
    }
    private val loaderViewModel: MediaPickerViewModel by loaderViewModelLazy

    private val adapterLazy = lazy {
        AudioPickerAdapter(this)
    }
    private val adapter: AudioPickerAdapter by adapterLazy

    private val scannerLazy = lazy {
        CacheCleaner(this)
    }
    private val scanner: CacheCleaner by scannerLazy

    // Nothing happens until the user confirms the dialog, which is given the item count. Only then
    // is the list stored in GlobalApp and the activity finished with RESULT_OK.
    private fun finishWithSelection(list: List<MediaInfo>) {
        DialogHelper.showImportHideConfirm(this, supportFragmentManager, list.size) {
            GlobalApp.get().putExtra("EXTRA_MEDIAS", list)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // An empty selection only shows a toast and leaves the picker open.
    private fun confirmSelection() {
        if (adapter.isSelectionEmpty()) {
            showToast(R.string.select_one_limit)
            return
        }

        finishWithSelection(adapter.getSelectedItems())
    }

    // Both branches reload through loadPhotos. Passing true hides the loading view, so a reload
    // after a scan updates the list in place; the default false shows the loading view.
    private fun setLoadingVisible(refresh: Boolean = false) {
        loadingView.visibility = if (refresh) View.GONE else View.VISIBLE
        loaderViewModel.loadPhotos()
    }

    // Tapping while a scan is running asks the user to confirm stopping it instead of starting
    // another scan.
    private fun onScanClick() {
        if (scanner.isScanning()) {
            DialogHelper.showVaultScanStopConfirm(this, supportFragmentManager) {
                stopScanning()
            }
        } else {
            startScanning()
        }
    }

    private fun trackScreen() {
        AnalyticsLogger.logStringEvent(this, "audio_picker_pv")
    }

    // Hides the loading view and hands the adapter a new mutable copy of the emitted list.
    private fun showList(list: List<MediaInfo>) {
        loadingView.visibility = View.GONE
        adapter.items = list.toMutableList()
    }

    // Once the permission request allows it, the callback loads the list with the loading view
    // shown.
    private fun checkPermissions() {
        PermissionHelper.requestStoragePermissionWithResult(this) {
            setLoadingVisible()
        }
    }

    private fun initViews() {
        // Toggles select-all in the adapter; onAllSelected and onAllDeselected keep this control's
        // checked state in sync.
        galleryOptionsView.setOnSelectChanged {
            adapter.toggleSelectAll()
        }
        galleryOptionsView.setOnMoreClick {
            confirmSelection()
        }
        ibtnStopScan.setOnClickListener {
            DialogHelper.showVaultScanStopConfirm(this, supportFragmentManager) {
                stopScanning()
            }
        }

        // Lets the adapter report select-all changes back through SelectionListener.
        adapter.listener = this

        rlvAudioList.setHasFixedSize(true)
        rlvAudioList.layoutManager = LinearLayoutManager(this)
        rlvAudioList.adapter = adapter

        // The observer is tied to this activity's lifecycle, and each emission replaces the
        // displayed list.
        loaderViewModel.getPhotos().observe(this, {
            showList(it)
        })
    }

    private fun initToolbar() {
        // Removes the extra gap between the navigation icon and the title.
        toolbar.setContentInsetStartWithNavigation(0)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    // The completion callback stops the button animation, hides the hint and reloads without the
    // overlay. The button animation and the hint start immediately after the cache clearing is
    // requested.
    private fun startScanning() {
        scanner.clearCache {
            scanButton?.stopScanning()
            ctvScanHint.visibility = View.GONE
            setLoadingVisible(true)
        }
        scanButton?.startScanning()
        ctvScanHint.visibility = View.VISIBLE
        AnalyticsLogger.logStringEvent(this, "audio_picker_scan")
    }

    // Also runs from onDestroy, whether or not a scan is active; scanButton may still be null at
    // that point.
    private fun stopScanning() {
        scanner.cancel()
        scanButton?.stopScanning()
        ctvScanHint.visibility = View.GONE
    }

    // A file access denial leads to another storage permission request.
    override fun onFileAccessDenied() {
        super<BaseActivity>.onFileAccessDenied()

        checkPermissions()
    }

    override fun onAllSelected() {
        galleryOptionsView.setSelect(true)
    }

    override fun onAllDeselected() {
        galleryOptionsView.setSelect(false)
    }

    // The selected count is not used here.
    override fun onSelectedCountChanged(selectCount: Int) {
    }

    // A null uri, or one AudioStore cannot resolve, leaves the picker open with no result.
    // Otherwise metadata read from the file path overwrites duration, artist and album, and
    // replaces the name only when the metadata name is non-empty.
    override fun onAudioPicked(audioUri: Uri?) {
        super<BaseActivity>.onAudioPicked(audioUri)

        audioUri?.let {
            val audio = AudioStore.getAudioInfo(this, it)
            if (audio != null) {
                AudioStore.readMetadataFromPath(audio.path).let {
                    audio.apply {
                        this.duration = it.duration
                        this.artist = it.artist
                        this.album = it.album
                        if (it.name.isNotEmpty()) {
                            this.name = it.name
                        }
                    }
                }

                // Wrapped in a one-element list so that a single pick goes through the same
                // confirm-and-return path as a list selection.
                val list = mutableListOf(audio)
                finishWithSelection(list)
            }
        }
    }

    // initViews registers the list observer before checkPermissions can start a load, so the first
    // emission is always received.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_picker)

        initToolbar()
        initViews()
        checkPermissions()
        trackScreen()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_audio_picker, menu)
        // The action_scan item's action view must be a ScanningMenuButton, or this cast throws.
        scanButton = menu.findItem(R.id.action_scan).actionView as ScanningMenuButton
        scanButton?.setOnClickListener {
            onScanClick()
        }
        return true
    }

    // Only the record item has an action, yet every item is reported as handled, including unknown
    // ones.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_record -> {
                recordSound()
                AnalyticsLogger.logStringEvent(this, "audio_picker_record")
            }
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    // Cancels any cache clearing still running when the activity is destroyed.
    override fun onDestroy() {
        super.onDestroy()

        stopScanning()
    }

    // A granted permission reloads the list with the loading view shown.
    override fun onStorageGranted() {
        super<BaseActivity>.onStorageGranted()
        setLoadingVisible(false)
    }

    // A denied permission closes the picker without calling setResult, so the caller receives the
    // default RESULT_CANCELED.
    override fun onStorageDenied() {
        super<BaseActivity>.onStorageDenied()
        finish()
    }
}

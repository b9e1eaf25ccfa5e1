/*
 * Runs a junk scan and lets the user choose what to clean. onCreate sets up the toolbar and the
 * list, points the scan task's callbacks at this activity, and starts the scan at once. Each
 * result callback fills one category of the adapter, and progress updates the large size text.
 * onAllFinished enables the clean button, collapses the scanning header and shows the selected
 * total. The clean button asks the user to confirm the selected size and then calls
 * startCleanSession, which subclasses can extend.
 */
package com.alvato.applock.ui.clean.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.format.Formatter
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.AppPreferences
import app.broadcast.DialogHelper
import app.clean.list.ExpandableCleanAdapter
import app.clean.list.JunkBucketAdapter
import app.clean.list.preview.CleanPreviewDialog
import app.download.ui.DownloadCallback
import app.download.ui.FileItem
import app.download.ui.JunkScanTask
import app.media.info.MediaFileHelper
import app.ui.base.BaseActivity
import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.setFrame
import com.alvato.support.core.exts.setMargin
import com.alvato.support.core.exts.showToast
import com.alvato.support.core.widget.span.TopAlignSuperscriptSpan
import com.alvato.applock.R.id as ViewIds

/**
 * Base Activity for performing device cleaning.
 * It manages scanning for, displaying, and cleaning various types of junk files.
 */
abstract class CleanJunkActivity2 : BaseActivity(), DownloadCallback, ExpandableCleanAdapter.SelectionListener {

    // A lazy-initialized scanning task.
    private val presenterLazy = lazy { JunkScanTask(this) }
    /**
     * Created lazily. setupRecycler uses it in onCreate, so onDestroy cancels an instance that
     * already exists.
     */
    private val presenter by presenterLazy

    // The adapter that drives the expandable list of junk file categories.
    private val adapterLazy = lazy { JunkBucketAdapter(this) }
    protected val adapter by adapterLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clean_junk)

        setupEmpty()
        setupToolbar()
        setupRecycler()

        // Runs last in onCreate, after setupRecycler has attached the adapter and registered this
        // activity as the task listener, so the scan's callbacks have a target.
        startQuickScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.cancel()
    }

    private fun setupEmpty() {
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupRecycler() {
        findViewById<TextView>(ViewIds.txvCleanNow).setOnClickListener { onCleanButtonClicked() }

        findViewById<RecyclerView>(ViewIds.rlvBucketList).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.rlvBucketList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.rlvBucketList).adapter = adapter
        // Called before setListener, so onDataChanged is not yet wired while the list is first
        // built.
        adapter.rebuildList()

        adapter.setListener(this)
        presenter.listener = this
    }

    // --- Main User Actions ---

    /**
     * Handles the click on the main "Clean" button. Shows a confirmation dialog.
     */
    private fun onCleanButtonClicked() {
        val selectedCount = adapter.countSelected()
        // With nothing selected, the user gets a toast and no dialog is shown.
        if (selectedCount == 0) {
            showToast(R.string.select_one_limit)
            return
        }

        val formattedSize = Formatter.formatFileSize(this, adapter.getSelectedSize())
        // The lambda runs only when the dialog reports confirmation. The dialog is given the
        // selected size already formatted, such as "12 MB".
        DialogHelper.showQuickCleanupMainDialog(this, supportFragmentManager, formattedSize) {
            startCleanSession()
        }
    }

    /**
     * Called once the user confirms the cleanup.
     */
    protected open fun startCleanSession() {
        // Here it only records the cleaning time; an override drops that record unless it calls
        // super.
        AppPreferences.setCleanJunkTime()
    }

    /**
     * Kicks off the scanning process for all junk file categories.
     */
    private fun startQuickScan() {
        // Replaced by the selected-size label once onAllFinished calls onDataChanged.
        findViewById<TextView>(ViewIds.txvCleanNow).setText(R.string.hints_quick_deep_scanning)
        // Resets the display: Formatter renders 0 as "0 B", so the span covers " B".
        showJunkSize(0)

        presenter.start()
    }

    // --- Downloader Callbacks ---

    override fun onProgressChanged(bytes: Long) {
        super.onProgressChanged(bytes)
        showJunkSize(bytes)
    }

    /**
     * Each item callback routes its list to a different adapter category: added items become ad
     * items, removed become residual, failed become APK, and done become cache.
     */
    override fun onItemsAdded(items: List<FileItem>) {
        super.onItemsAdded(items)
        adapter.setAdItems(items)
    }

    override fun onItemsRemoved(items: List<FileItem>) {
        super.onItemsRemoved(items)
        adapter.setResidualItems(items)
    }

    override fun onItemsFailed(items: List<FileItem>) {
        super.onItemsFailed(items)
        adapter.setApkItems(items)
    }

    override fun onItemsDone(items: List<FileItem>) {
        super.onItemsDone(items)
        adapter.setCacheItems(items)
    }

    // --- Adapter & Selection Callbacks ---

    /**
     * Called whenever the adapter's data or selection state changes, updating the UI.
     */
    override fun onDataChanged() {
        // Puts the adapter's current selected size into the button label, so the label follows
        // each change the adapter reports.
        findViewById<TextView>(ViewIds.txvCleanNow).text =
            String.format(getString(R.string.mainbtn_text_quick_cleanup), Formatter.formatFileSize(this, adapter.getSelectedSize()))
    }

    override fun onChildClick(groupPosition: Int, childPosition: Int) {
        // A missing child leaves nothing to preview, so the click is ignored.
        val item = adapter.getChild(groupPosition, childPosition) ?: return
        val isApk = MediaFileHelper.isInstallAppType(item.mimeType)

        // Installable-app items preview their children_names; all other items preview their file
        // path.
        CleanPreviewDialog.show(supportFragmentManager, if (isApk) item.children_names else item.path)
    }

    /**
     * Updates the UI to show that the scanning process is complete.
     */
    override fun onAllFinished() {
        super.onAllFinished()
        findViewById<TextView>(ViewIds.txvCleanNow).isEnabled = true
        findViewById<View>(ViewIds.spinView).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.scanView).visibility = View.GONE
        // Shrinks the header to its minimum height now that the scanning views are hidden.
        findViewById<LinearLayout>(ViewIds.headerView).setFrame(height = getPixelSize(R.dimen.clean_junk_header_height_min))
        findViewById<TextView>(ViewIds.txvFormatSize).setMargin(topMargin = getPixelSize(R.dimen.viewEdge56dp))
        adapter.collapseAll()
        // Called directly so the button shows the selected size as soon as scanning ends, even if
        // no selection change follows.
        onDataChanged()
    }

    // --- Helper Methods ---

    /**
     * Helper to format a byte value and display it on the main UI element,
     * stylizing the unit (e.g., "MB").
     */
    protected open fun showJunkSize(bytes: Long) {
        val formattedSize = Formatter.formatFileSize(this, bytes)
        val spaceIndex = formattedSize.lastIndexOf(" ")

        if (spaceIndex == -1) {
            findViewById<TextView>(ViewIds.txvFormatSize).text = formattedSize
            return
        }
        val spannable = SpannableString(formattedSize).apply {
            setSpan(TopAlignSuperscriptSpan(2.5f), spaceIndex, formattedSize.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(ViewIds.txvFormatSize).text = spannable
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for this request, whatever its resultCode, ends the activity and reports
        // RESULT_OK to the caller.
        if (requestCode == 16) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}

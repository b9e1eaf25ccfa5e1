/*
 * Shows the scanned videos as a selectable list and lets the user clean a selection after
 * confirming. onCreate inflates the layout and wires the list and observer. startScan then shows
 * the scanning overlay and asks CleanViewModel for videos, and the observer hands the results to
 * showScanResult. onDataChanged, also an adapter callback, keeps the clean button's size label
 * current. Confirmation calls the onCleanConfirmed hook, which subclasses override.
 */
package com.alvato.applock.ui.clean.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.clean.list.SelectableListAdapter
import app.clean.list.VideoAdapter
import app.broadcast.DialogHelper
import app.media.info.MediaInfo
import com.alvato.applock.R
import com.alvato.support.core.exts.showToast
import app.clean.list.preview.CleanPreviewDialog
import app.clean.list.viewmodel.CleanViewModel

abstract class CleanVideoListActivity :
    CleanBaseActivity(),
    SelectableListAdapter.AdapterListener {

    /**
     * Private to this activity, so it is its own CleanViewModel instance, not one shared with
     * another screen.
     */
    private val viewModel: CleanViewModel by lazy {
        ViewModelProvider(this).get(CleanViewModel::class.java)
    }

    protected val adapter: VideoAdapter by lazy { VideoAdapter(this) }

    protected open fun onCleanConfirmed() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clean_video_list)
        prepareViews()
        setupToolbar()
        bindListeners()
        startScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code counts here; RESULT_OK is passed on to whoever started this screen, and
        // the list is rescanned.
        if (requestCode == 16) {
            setResult(Activity.RESULT_OK)
            startScan()
        }
    }

    private fun prepareViews() {
    }

    private fun showScanResult(items: List<MediaInfo>) {
        // An empty scan closes the screen instead of showing an empty list.
        if (items.isEmpty()) {
            finish()
            return
        }
        findViewById<View>(R.id.scanView).visibility = View.GONE
        adapter.items = items
        onDataChanged()
    }

    /**
     * Clears old rows and shows the overlay first, so stale items are not visible while the new
     * scan runs.
     */
    private fun startScan() {
        adapter.clear()
        findViewById<View>(R.id.scanView).visibility = View.VISIBLE
        viewModel.scanVideos()
    }

    private fun bindListeners() {
        findViewById<TextView>(R.id.txvCleanNow).apply {
            setOnClickListener {
                confirmCleanVideos()
            }
        }

        findViewById<RecyclerView>(R.id.rlvVideoList).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@CleanVideoListActivity)
            // Qualified because inside apply the bare name adapter would mean the RecyclerView's
            // own property.
            adapter = this@CleanVideoListActivity.adapter
        }

        adapter.listener = this
        viewModel.videos.observe(this) { items ->
            showScanResult(items)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { onBackPressed() }
        }
    }

    private fun confirmCleanVideos() {
        // Nothing selected: warn and stop before any dialog is shown.
        if (adapter.countSelected == 0) {
            showToast(
                R.string.select_one_limit
            )
            return
        }
        val size = Formatter.formatFileSize(this, adapter.getSelectedSize())
        DialogHelper.showQuickCleanupVideoDialog(this, supportFragmentManager, size) {
            this.onCleanConfirmed()
        }
    }

    /**
     * getItemAt may return null, and then the tap is ignored; otherwise the video's path is
     * previewed.
     */
    override fun onItemClick(position: Int) {
        adapter.getItemAt(position)?.let {
            CleanPreviewDialog.show(supportFragmentManager, it.path)
        }
    }

    /**
     * The label's format placeholder is filled with the selected total, rendered as a readable
     * size string by Formatter.
     */
    override fun onDataChanged() {
        val text = getString(R.string.btn_text_quick_cleanup_video).format(
            Formatter.formatFileSize(this, adapter.getSelectedSize())
        )
        findViewById<TextView>(R.id.txvCleanNow).apply {
            this.text = text
        }
    }
}

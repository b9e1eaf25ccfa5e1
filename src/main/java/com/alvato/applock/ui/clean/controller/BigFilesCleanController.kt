/*
 * Lists large files from a scan, lets the user select some, shows their total size on the clean
 * button and confirms before passing control to a subclass hook. onCreate sets up the toolbar and
 * the list and registers the bigFileList() observer. loadData then clears the adapter, shows the
 * scan indicator and asks CleanViewModel for big files. showList either closes the screen on an
 * empty result or fills the adapter and refreshes the button label, and a tap on an item opens a
 * preview of its file path.
 */
package com.alvato.applock.ui.clean.controller

import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.DialogHelper
import app.clean.list.BigFileAdapter
import app.clean.list.SelectableListAdapter
import app.clean.list.preview.CleanPreviewDialog
import app.clean.list.viewmodel.CleanViewModel
import app.media.info.MediaInfo
import com.alvato.applock.R
import com.alvato.support.core.exts.showToast

abstract class BigFilesCleanController : CleanBaseActivity(), SelectableListAdapter.AdapterListener {
    private val viewModel by lazy {
        ViewModelProvider(this).get(CleanViewModel::class.java)
    }

    /**
     * Created on first access, which happens in setupViews when the adapter is attached to the
     * RecyclerView.
     */
    protected val adapter by lazy {
        BigFileAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clean_big_files)
        initExtras()
        setupToolbar()
        setupViews()
        loadData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result on request 16 sets this screen's own result to RESULT_OK and starts a fresh
        // scan.
        if (requestCode == 16) {
            setResult(RESULT_OK)
            loadData()
        }
    }

    private fun initExtras() {

    }

    private fun setupViews() {
        findViewById<TextView>(R.id.txvCleanNow).setOnClickListener {
            confirmClean()
        }

        // A fixed size lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        findViewById<RecyclerView>(R.id.rlvBigFiles).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@BigFilesCleanController)
            adapter = this@BigFilesCleanController.adapter
        }

        adapter.listener = this

        viewModel.bigFileList().observe(this, Observer {
            showList(it)
        })
    }


    /**
     * Clearing first keeps stale rows hidden while the scan indicator is up; showList hides the
     * indicator once a non-empty list arrives.
     */
    private fun loadData() {
        adapter.clear()
        findViewById<View>(R.id.scanView).visibility = View.VISIBLE
        viewModel.loadBigFiles(this)
    }

    private fun showList(list: List<MediaInfo>) {
        // An empty scan result closes the screen instead of showing an empty list.
        if (list.isEmpty()) {
            finish()
        } else {
            findViewById<View>(R.id.scanView).visibility = View.GONE
            adapter.items = list
            onDataChanged()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

    }

    private fun confirmClean() {
        // With nothing selected, only a toast is shown and no dialog opens.
        if (adapter.countSelected == 0) {
            showToast(R.string.select_one_limit)
            return
        }
        // The selected byte total is formatted for display and passed to the dialog as its size
        // text.
        val size = Formatter.formatFileSize(this, adapter.getSelectedSize())
        DialogHelper.showQuickCleanupLargeFileDialog(this, supportFragmentManager, size) {
            onCleanConfirmed()
        }
    }

    protected open fun onCleanConfirmed() {

    }

    override fun onItemClick(position: Int) {
        // getItemAt may return null, and then the click is ignored.
        val mediaInfo = adapter.getItemAt(position) ?: return
        CleanPreviewDialog.show(supportFragmentManager, mediaInfo.path)
    }

    override fun onDataChanged() {
        findViewById<TextView>(R.id.txvCleanNow).text = String.format(getString(R.string.btn_text_quick_cleanup_large_file), Formatter.formatFileSize(this, adapter.getSelectedSize()))
    }
}

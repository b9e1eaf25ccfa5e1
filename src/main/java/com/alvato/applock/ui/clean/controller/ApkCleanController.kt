/*
 * Lists APK files found by a scan in a selectable RecyclerView, shows the total size of the
 * selected files on the clean button, and asks for confirmation before handing off to a subclass.
 * onCreate wires up the toolbar, the list and a LiveData observer, then loadData shows the scan
 * indicator and asks CleanViewModel to load. Each list emitted by apkList() goes through showList,
 * which either closes the screen or fills the adapter. Selection changes come back through
 * onDataChanged, and onCleanConfirmed is the hook that subclasses override.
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
import app.clean.list.CleanApkAdapter
import app.clean.list.SelectableListAdapter
import app.clean.list.preview.CleanPreviewDialog
import app.clean.list.viewmodel.CleanViewModel
import app.media.info.MediaInfo
import com.alvato.applock.R
import com.alvato.support.core.exts.showToast

abstract class ApkCleanController : CleanBaseActivity(), SelectableListAdapter.AdapterListener {
    /**
     * Obtained lazily from an activity-scoped ViewModelProvider, so the same CleanViewModel
     * instance comes back across configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(CleanViewModel::class.java)
    }

    protected val adapter by lazy {
        CleanApkAdapter(this)
    }

    /**
     * The content view must be set before setupToolbar and setupViews look up views, and the
     * observer is registered before loadData starts a load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clean_apk_list)
        initExtras()
        setupToolbar()
        setupViews()
        loadData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For a result on request 16, the caller is told RESULT_OK, then the list is cleared and
        // reloaded.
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

        findViewById<RecyclerView>(R.id.rlvApkList).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ApkCleanController)
            adapter = this@ApkCleanController.adapter
        }

        adapter.listener = this

        viewModel.apkList().observe(this, Observer {
            showList(it)
        })
    }


    private fun loadData() {
        adapter.clear()
        findViewById<View>(R.id.scanView).visibility = View.VISIBLE
        viewModel.loadApks(this)
    }

    private fun showList(list: List<MediaInfo>) {
        // An empty result closes the screen instead of showing an empty list.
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
        val size = Formatter.formatFileSize(this, adapter.getSelectedSize())
        // The lambda given to the dialog is the only path to onCleanConfirmed, and the default
        // hook below does nothing.
        DialogHelper.showQuickCleanupApkDialog(this, supportFragmentManager, size) {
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

    /**
     * Runs after every list fill and as the adapter's listener callback, so the button label
     * follows the selected byte total as formatted by Formatter.formatFileSize.
     */
    override fun onDataChanged() {
        findViewById<TextView>(R.id.txvCleanNow).text = String.format(getString(R.string.btn_text_quick_cleanup_apk), Formatter.formatFileSize(this, adapter.getSelectedSize()))
    }
}

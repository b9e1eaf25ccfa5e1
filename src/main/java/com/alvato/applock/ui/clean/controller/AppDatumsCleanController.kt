/*
 * Shows app data files in a grouped adapter with selectable children, puts the selected size on
 * the clean button, and confirms before calling a subclass hook. onCreate fills the list from the
 * "EXTRA_FILES" preference instead of asking CleanViewModel. The datumList() observer and loadData
 * only come into play after a result on request 16 triggers a rescan. Selection changes come back
 * through onDataChanged, and a tap on a child opens a preview of its file path.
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
import app.clean.list.CleanAppDatumAdapter
import app.clean.list.preview.CleanPreviewDialog
import app.clean.list.viewmodel.CleanViewModel
import app.download.ui.FileItem
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.support.core.exts.showToast
import java.util.ArrayList

abstract class AppDatumsCleanController : CleanBaseActivity(), CleanAppDatumAdapter.DatumListener {
    private val viewModel by lazy {
        ViewModelProvider(this).get(CleanViewModel::class.java)
    }

    protected val adapter by lazy {
        CleanAppDatumAdapter(this)
    }

    /**
     * setupViews registers the datumList observer before loadExtraFiles fills the adapter, so the
     * results of a later rescan reach showList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clean_app_datums)
        initExtras()
        setupToolbar()
        setupViews()
        loadExtraFiles()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this path uses the view model; the first load comes from loadExtraFiles.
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

        findViewById<RecyclerView>(R.id.rlvAppDatums).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@AppDatumsCleanController)
            adapter = this@AppDatumsCleanController.adapter
        }

        adapter.listener = this

        viewModel.datumList().observe(this, Observer {
            showList(it)
        })
    }


    private fun loadData() {
        adapter.clear()
        findViewById<View>(R.id.scanView).visibility = View.VISIBLE
        viewModel.loadDatums(this)
    }

    /**
     * The scan indicator is hidden at once because the stored list needs no scan. A missing
     * preference value falls back to an empty list, and unlike showList, an empty list here does
     * not close the screen.
     */
    private fun loadExtraFiles() {
        findViewById<View>(R.id.scanView).visibility = View.GONE
        @Suppress("UNCHECKED_CAST")
        adapter.items = GlobalApp.appPreferences().get("EXTRA_FILES") as List<FileItem>? ?: ArrayList()
        onDataChanged()
    }

    /**
     * A rescan that finds nothing closes the screen, while a non-empty result replaces the adapter
     * items and refreshes the button label.
     */
    private fun showList(list: List<FileItem>) {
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
        // Counts the selected child entries; zero shows a toast and opens no dialog.
        if (adapter.countSelectedChildren == 0) {
            showToast(R.string.select_one_limit)
            return
        }
        val size = Formatter.formatFileSize(this, adapter.getSelectedSize())
        DialogHelper.showQuickCleanupAppDataDialog(this, supportFragmentManager, size) {
            onCleanConfirmed()
        }
    }

    /**
     * Default hook that does nothing; it is reached only through the lambda passed to the
     * confirmation dialog.
     */
    protected open fun onCleanConfirmed() { }

    override fun onChildClick(groupPosition: Int, childPosition: Int) {
        // A null child at the given group and child positions ends the click with no preview.
        val fileItem = adapter.getChildAt(groupPosition, childPosition) ?: return
        CleanPreviewDialog.show(supportFragmentManager, fileItem.path)
    }

    /**
     * Runs after every list fill and as the adapter's listener callback, so the button label
     * follows the selected byte total as formatted by Formatter.formatFileSize.
     */
    override fun onDataChanged() {
        findViewById<TextView>(R.id.txvCleanNow).text = String.format(getString(R.string.btn_text_quick_cleanup_appdata), Formatter.formatFileSize(this, adapter.getSelectedSize()))
    }
}

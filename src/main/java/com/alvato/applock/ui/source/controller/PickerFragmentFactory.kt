/*
 * Lists the media files of one category in a selectable recycler list and reports the selected
 * ones back through getItems. create stores the page type in the arguments. onViewCreated then
 * sets up the list and its observer before calling loadData. loadData picks a view model load by
 * page type, and each published list reaches showFiles, which fills the adapter. Selection changes
 * call reloadPicker in the base class.
 */
package com.alvato.applock.ui.source.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.alvato.applock.R
import com.alvato.support.core.exts.attachContext2
import com.alvato.support.core.exts.isDetach
import kotlinx.android.synthetic.main.fragment_file_picker.*
import app.ui.picker.FilePickerAdapter
import app.ui.picker.SelectablePickerAdapter
import app.ui.picker.viewmodel.PickerViewModel
import app.media.info.MediaInfo

class PickerFragmentFactory : PickerFragment(), SelectablePickerAdapter.SelectionListener {
    private val viewModel by lazy {
        ViewModelProvider(this).get(PickerViewModel::class.java)
    }
    private val adapter by lazy {
        FilePickerAdapter(attachContext2)
    }

    /**
     * Returns early when detached so views are not touched; an empty list hides the spinner and
     * shows the placeholder instead of rows.
     */
    private fun showFiles(files: List<MediaInfo>) {
        if (isDetach) return

        loadingView.isVisible = false
        imvPlaceholder.isVisible = files.isEmpty()
        adapter.items = files.toMutableList()
    }

    private fun setupRecycler() {
        adapter.listener = this

        rlvFileList.setHasFixedSize(true)
        rlvFileList.layoutManager = LinearLayoutManager(attachContext2)
        rlvFileList.adapter = adapter

        // Every list the view model publishes goes to showFiles, and the observer ends with the
        // view's lifecycle rather than the fragment's.
        viewModel.files().observe(viewLifecycleOwner) {
            showFiles(it)
        }
    }

    /**
     * Any change in the selected count, up or down, reloads the picker; the count itself is not
     * used.
     */
    override fun onSelectedCountChanged(selectCount: Int) {
        reloadPicker()
    }

    override fun onAllSelected() { }
    override fun onAllDeselected() { }

    override fun getItems(): List<MediaInfo> {
        return adapter.getSelectedItems()
    }

    override fun loadData(refresh: Boolean) {
        super.loadData(refresh)
        if (isDetach) return

        // The spinner shows only on a first load: refresh=true leaves it hidden, and showFiles
        // hides it once results arrive.
        loadingView.isVisible = !refresh
        // Page types 1 to 7 each map to one category load; any other value starts no load.
        when (getPageType()) {
            1 -> {
                viewModel.loadImages(attachContext2)
            }
            2 -> {
                viewModel.loadVideos(attachContext2)
            }
            3 -> {
                viewModel.loadAudio(attachContext2)
            }
            4 -> {
                viewModel.loadDocuments(attachContext2)
            }
            5 -> {
                viewModel.loadApks(attachContext2)
            }
            6 -> {
                viewModel.loadZips(attachContext2)
            }
            7 -> {
                viewModel.loadDownloads(attachContext2)
            }
        }
    }

    override fun toggleSelectAll() {
        super.toggleSelectAll()
        adapter.toggleSelectAll()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_file_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer must exist before loading starts so the first published list is shown.
        setupRecycler()
        loadData()
    }

    companion object PickerFragmentType {
        /**
         * Builds a fragment whose arguments hold pageType under "EXTRA_TYPE".
         */
        fun create(pageType: Int): PickerFragmentFactory {
            return PickerFragmentFactory().also {
                val args = Bundle()
                args.putInt("EXTRA_TYPE", pageType)
                it.arguments = args
            }
        }
    }
}

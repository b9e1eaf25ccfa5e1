/*
 * Runs the clean page of the main screen: a storage gauge, a memory boost card, and four cards for
 * app data, big files, videos and APK files. Each card is filled by observing a LiveData on the
 * shared CleanViewModel. Card clicks start a detail activity with a request code. A RESULT_OK
 * result resets the matching card, updates the gauge and reloads only that category. refreshStats
 * reloads all four categories at once when the page resumes, after the junk screen returns, and
 * from the storage permission callback.
 */
package com.alvato.applock.ui.clean.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.alvato.applock.R
import com.alvato.applock.ui.boost.controller.SBoostFlowActivity
import com.alvato.applock.ui.clean.view.CLKindApkListView
import com.alvato.applock.ui.clean.view.CLKindAppDatumsView
import com.alvato.applock.ui.clean.view.CLKindBigFilesView
import com.alvato.applock.ui.clean.view.CLKindBoostView
import com.alvato.applock.ui.clean.view.CLKindVideoListView
import com.alvato.applock.ui.clean.view.StorageGaugeView
import com.alvato.applock.ui.main.controller.MainBaseFragment
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.setSupportActionBar

import app.download.ui.JunkScanner
import app.broadcast.PermissionHelper
import app.clean.dialog.JunkDialogs
import app.clean.list.viewmodel.CleanViewModel
import analytics.AnalyticsLogger
import app.util.PermissionChecker

class CleanFragment : MainBaseFragment() {

    companion object {
        fun newInstance() =
            CleanFragment().apply {
                arguments = Bundle.EMPTY
            }
    }

    /**
     * Scoped to this fragment, so the observers in bindListeners and every load call share one
     * view model instance.
     */
    private val cleanViewModel by lazy { ViewModelProvider(this).get(CleanViewModel::class.java) }

    /**
     * Reloads every category each time the page comes back. refreshStats calls requireView, so
     * this must only run while the fragment's view exists.
     */
    override fun onPageResume() {
        super.onPageResume()
        refreshStats()
    }

    /**
     * The permission request comes first; its callback runs refreshStats, so the cards can load
     * once access is granted.
     */
    override fun initData() {
        super.initData()
        requestStoragePermission()
        trackPageView()
    }

    override fun initToolbar() {
        super.initToolbar()
        setSupportActionBar(requireView().findViewById<Toolbar>(R.id.toolbar))
        // The boost card reads memory here, at toolbar setup, and again only when request code 21
        // returns OK.
        requireView().findViewById<CLKindBoostView>(R.id.boostView).refreshMemory()
    }

    // Request codes: 16 junk, 17 app data, 18 big files, 19 videos, 20 apks, 21 boost
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, such as a cancel, leaves every card and the gauge untouched.
        if (resultCode == Activity.RESULT_OK) {
            val context = attachContext()
            when (requestCode) {
                // After the junk screen, the app data and big files cards are reset and the video
                // and APK cards show scanning. refreshStats then reloads all four categories and
                // the gauge, because a junk clean can change every category.
                16 -> {
                    requireView().findViewById<CLKindAppDatumsView>(R.id.appDatumsView).resetViews()
                    requireView().findViewById<CLKindBigFilesView>(R.id.bigFilesView).resetViews()
                    requireView().findViewById<CLKindVideoListView>(R.id.videoListView).showScanning()
                    requireView().findViewById<CLKindApkListView>(R.id.apkListView).showScanning()
                    refreshStats()
                }
                // Codes 17 to 20 each touch one card plus the gauge. For example, 18 resets only
                // the big files card and calls only loadBigFiles, while videos and APKs keep their
                // shown data.
                17 -> {
                    requireView().findViewById<CLKindAppDatumsView>(R.id.appDatumsView).resetViews()
                    requireView().findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
                    cleanViewModel.loadAppDatums(context)
                }
                18 -> {
                    requireView().findViewById<CLKindBigFilesView>(R.id.bigFilesView).resetViews()
                    requireView().findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
                    cleanViewModel.loadBigFiles(context)
                }
                19 -> {
                    requireView().findViewById<CLKindVideoListView>(R.id.videoListView).showScanning()
                    requireView().findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
                    cleanViewModel.loadVideos()
                }
                20 -> {
                    requireView().findViewById<CLKindApkListView>(R.id.apkListView).showScanning()
                    requireView().findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
                    cleanViewModel.loadApks(context)
                }
                // Boost returns only refresh the memory reading. The storage gauge is not updated
                // here.
                21 -> {
                    requireView().findViewById<CLKindBoostView>(R.id.boostView).refreshMemory()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu is not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first removes any items already in the menu, so only menu_clean_key's items are
        // shown on this page.
        menu.clear()
        inflater.inflate(R.menu.menu_clean_key, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_clean_key, container, false)
        return view
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindListeners()
        onViewsReady()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item id falls into else and returns true, so each selection is reported as
        // handled.
        return when (item.itemId) {
            else -> {
                true
            }
        }
    }

    private fun onViewsReady() {

    }

    /**
     * Must run after the view exists, since it uses requireView. Observers are bound to
     * viewLifecycleOwner, so they are dropped when the view is destroyed and rebound on the next
     * onViewCreated without piling up.
     */
    private fun bindListeners() {
        requireView().findViewById<TextView>(R.id.junkButton).setOnClickListener {
            onJunkClick()
        }

        requireView().findViewById<CLKindBoostView>(R.id.boostView).setBlockClickListener {
            onBoostCardClick()
        }

        requireView().findViewById<CLKindAppDatumsView>(R.id.appDatumsView).setBlockClickListener {
            onAppDatumsCardClick()
        }

        requireView().findViewById<CLKindBigFilesView>(R.id.bigFilesView).setBlockClickListener {
            onBigFilesCardClick()
        }

        requireView().findViewById<CLKindVideoListView>(R.id.videoListView).setBlockClickListener {
            onVideoCardClick()
        }

        requireView().findViewById<CLKindApkListView>(R.id.apkListView).setBlockClickListener {
            onApkCardClick()
        }

        // Each observer pushes the latest list into its card. The last value is redelivered when
        // the view becomes active again, so results from loads started earlier still reach the
        // cards.
        cleanViewModel.appDatums.observe(viewLifecycleOwner) {
            requireView().findViewById<CLKindAppDatumsView>(R.id.appDatumsView).showAppDatums(it)
        }

        cleanViewModel.bigFiles.observe(viewLifecycleOwner) {
            requireView().findViewById<CLKindBigFilesView>(R.id.bigFilesView).showBigFiles(it)
        }

        cleanViewModel.videos.observe(viewLifecycleOwner) {
            requireView().findViewById<CLKindVideoListView>(R.id.videoListView).showVideos(it)
        }

        cleanViewModel.apks.observe(viewLifecycleOwner) {
            requireView().findViewById<CLKindApkListView>(R.id.apkListView).showApkList(it)
        }
    }

    private fun onJunkClick() {
        onJunkCardClick()
    }

    private fun onBoostCardClick() {
        openBoost()
    }

    private fun onApkCardClick() {
        openApkList()
    }

    private fun onBigFilesCardClick() {
        openBigFiles()
    }

    private fun onVideoCardClick() {
        openVideoList()
    }

    private fun onAppDatumsCardClick() {
        openAppDatums()
    }

    /**
     * There are three outcomes. Without storage permission it only requests permission. If
     * JunkScanner reports stale data, it opens the junk activity with code 16. Otherwise it shows
     * a dialog and starts no activity, so no result comes back.
     */
    private fun onJunkCardClick() {
        if (!PermissionChecker.hasStoragePermission(attachContext())) {
            requestStoragePermission()
        } else if (JunkScanner.isStale) {
            CleanJunkActivity.startFromFragment(attachContext(), this, 16)
        } else {
            JunkDialogs.show(childFragmentManager)
        }
    }

    private fun openBoost() {
        // Uses the for-result start so code 21 reaches onActivityResult.
        SBoostFlowActivity.startForResultFromFragment(attachContext(), this, 21)
    }

    private fun openApkList() {
        ApkListActivity.startFromFragment(attachContext(), this, 20)
    }

    private fun openBigFiles() {
        BigFilesActivity.startFromFragment(attachContext(), this, 18)
    }

    private fun openVideoList() {
        VideoListActivity.startFromFragment(attachContext(), this, 19)
    }

    private fun openAppDatums() {
        // Passes the view model's current app-data sort along with code 17.
        AppDatumsActivity.startFromFragment(attachContext(), this, 17, cleanViewModel.getAppDatumsSort())
    }

    /**
     * Starts all four category loads, then updates the gauge. Results arrive later through the
     * observers in bindListeners, not from these calls.
     */
    private fun refreshStats() {
        val context = attachContext()

        cleanViewModel.loadAppDatums(context)
        cleanViewModel.loadBigFiles(context)
        cleanViewModel.loadVideos()
        cleanViewModel.loadApks(context)
        requireView().findViewById<StorageGaugeView>(R.id.storageGauge).updateViews()
    }

    private fun trackPageView() {
        // Logs a fixed event name once per initData call.
        AnalyticsLogger.logStringEvent(attachContext(), "main_subpage_clean")
    }

    private fun requestStoragePermission() {
        // refreshAfterCallback runs from the helper's callback. What triggers that callback is
        // decided inside PermissionHelper.
        PermissionHelper.requestStoragePermissionFromFragment(this) {
            refreshAfterCallback()
        }
    }

    /**
     * Simply routes the permission callback into refreshStats, which reloads all four categories
     * and the gauge.
     */
    private fun refreshAfterCallback() {
        refreshStats()
    }

}

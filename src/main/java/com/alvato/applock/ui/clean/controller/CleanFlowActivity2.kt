/*
 * Shows a scan-and-report screen. onCreate reads the target paths from a global extra, wires the
 * toolbar, the MotionLayout listener and the presenter listener, and fills in the storage hint.
 * The presenter is started only on the first resume and cancelled in onDestroy. Byte updates from
 * the presenter appear as a formatted size with a superscript unit. When the presenter reports the
 * task done, the storage hint is refreshed and the layout animates to its end state, whose
 * completion stops the progress bar animation.
 */
package com.alvato.applock.ui.clean.controller

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.format.Formatter
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import app.download.ui.DownloadListener
import app.download.ui.DownloadPresenter
import app.ui.base.BaseActivity
import app.util.StorageChecker
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.immersiveStatusBar
import com.alvato.support.core.widget.span.TopAlignSuperscriptSpan
import com.alvato.applock.R.id as ViewIds
import com.alvato.applock.ui.clean.view.ProgressDrawable

/**
 * Base activity for a cleaning flow that uses a MotionLayout
 * to reveal the results.
 */
abstract class CleanFlowActivity2 : BaseActivity(), MotionLayout.TransitionListener, DownloadListener {

    /**
     * Created on first use. setupMotionLayout touches it during onCreate, so the instance already
     * exists when onFirstResumed starts it and when onDestroy cancels it.
     */
    private val presenterLazy = lazy { DownloadPresenter(this) }
    private val presenter by presenterLazy

    // Paths to scan, handed over through the app's "EXTRA_PATHS" extra.
    private var paths: List<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clean_flow)
        immersiveStatusBar()

        // Must run before onFirstResumed, which hands these paths to the presenter.
        loadPaths()
        setupToolbar()
        setupMotionLayout()
        updateStorageHint()
    }

    override fun onFirstResumed() {
        super.onFirstResumed()
        presenter.start(paths)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.cancel()
    }

    /**
     * Loads the list of target paths to drive the scan; falls back to an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadPaths() {
        // A missing extra yields null, which leaves an empty list, so the presenter is started
        // with no paths.
        val list = GlobalApp.instance().getExtra("EXTRA_PATHS") as List<String>?
        paths = list ?: ArrayList()
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setTitleTextColor(getColorCompat(R.color.textColorWhite))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupMotionLayout() {
        findViewById<MotionLayout>(ViewIds.motionLayout).addTransitionListener(this)

        findViewById<ProgressBar>(ViewIds.progressbar).indeterminateDrawable = ProgressDrawable()

        // Set here in onCreate, ahead of presenter.start in onFirstResumed, so a listener is in
        // place before the presenter is started.
        presenter.listener = this
    }

    private fun updateStorageHint() {
        val storageInfo = StorageChecker.storageInfo()
        findViewById<TextView>(ViewIds.txvDesc).text =
            getString(R.string.hints_storage_free_size, storageInfo.freeSize(this), storageInfo.totalSize(this))
    }

    private fun stopProgressAnimation() {
        findViewById<ProgressBar>(ViewIds.progressbar).clearAnimation()
    }

    /**
     * Helper to format a byte value and display it on the main UI element,
     * with the unit raised as a superscript.
     */
    protected open fun showFormattedSize(bytes: Long) {
        val formattedSize = Formatter.formatFileSize(this, bytes)
        // Splits the number from the unit: for "1.50 MB" spaceIndex is 4 and the span covers " MB"
        // (4 to 7). A result with no space is shown as plain text.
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

    // --- MotionLayout.TransitionListener Callbacks ---
    override fun onTransitionStarted(motionLayout: MotionLayout, startId: Int, endId: Int) {}
    override fun onTransitionChange(motionLayout: MotionLayout, startId: Int, endId: Int, progress: Float) {}

    override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
        // Only reaching the show state stops the progress bar; other completed states leave it
        // running.
        if (currentId == R.id.show) {
            stopProgressAnimation()
        }
    }

    override fun onTransitionTrigger(motionLayout: MotionLayout, triggerId: Int, positive: Boolean, progress: Float) {}

    // --- DownloadListener Callbacks ---
    override fun onBytesUpdated(bytes: Long) {
        super.onBytesUpdated(bytes)
        // onSpeedChanged writes to the same text view, so the displayed value is whichever of the
        // two callbacks ran last.
        showFormattedSize(bytes)
    }

    override fun onSpeedChanged(bytes: Long) {
        super.onSpeedChanged(bytes)
        showFormattedSize(bytes)
    }

    override fun onTaskDone() {
        super.onTaskDone()
        // Read again after the task, since the free and total sizes are fetched fresh from
        // StorageChecker.
        updateStorageHint()
        findViewById<MotionLayout>(ViewIds.motionLayout).transitionToEnd()
    }
}

/*
 * Shows an album's media full-screen in a pager and runs a timed slideshow over it. onCreate reads
 * the album id and start position from the intent, attaches the adapter, loads the album from
 * MediaDao and posts message 10, which toggles the toolbar and system bars through onPagerHidden
 * after three seconds. Handler message 11 drives the slideshow: each tick advances the pager and
 * posts the next tick. isRunning records whether that loop is active, so onPagerShown can stop it
 * once. The toolbar's visibility holds the chrome state that the toggle and hasMediaSelection both
 * read.
 */
package com.alvato.applock.ui.vault.controller

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import app.helper.AppKit
import app.vault.media.adapter.MediaPagerAdapter
import app.vault.media.adapter.MediaPagerAdapter2
import app.ui.photo.PhotoInfoDialog
import analytics.AnalyticsLogger
import app.util.SystemInfoUtils
import com.alvato.applock.R
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.alvato.support.core.exts.allowDisplayCutout
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.hideNavBar
import com.alvato.support.core.exts.hideStatusBar
import com.alvato.support.core.exts.immersiveStatusBar
import com.alvato.support.core.exts.layoutInNavigationBar
import com.alvato.support.core.exts.replaceDelayedMessage
import com.alvato.support.core.exts.setMargin
import com.alvato.support.core.exts.showNavBar
import com.alvato.support.core.exts.showStatusBar
import com.alvato.support.core.exts.showToast

class MediaPlayerActivity : BaseVaultPagerActivity() {

    /** True while the slideshow runs. */
    private var isRunning = false

    companion object {
        /**
         * readIntentExtras reads these extras back under the same keys, and the position is the
         * page shown first.
         */
        fun start(ctx: Context, albumId: String, position: Int) {
            val intent = Intent(ctx, MediaPlayerActivity::class.java)
            intent.putExtra("EXTRA_ALBUM_ID", albumId)
            intent.putExtra("EXTRA_POSITION", position)
            ctx.startActivity(intent)
        }
    }

    /**
     * The adapter returned here is used as pagerAdapter, which scheduleSlideshowTick attaches to
     * the ViewPager2 and initPager fills.
     */
    override fun createPagerAdapter(): MediaPagerAdapter {
        return MediaPagerAdapter2(this)
    }

    /**
     * Hides the toolbar and both system bars. onPagerHidden calls this when the toolbar is
     * visible, and onPagerReset calls it so the slideshow runs full-screen.
     */
    override fun onMediaLoaded() {
        super.onMediaLoaded()

        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        hideStatusBar()
        hideNavBar()
    }

    /**
     * True exactly while the toolbar is shown, so the chrome state doubles as the selection state.
     */
    override fun hasMediaSelection(): Boolean {
        return findViewById<Toolbar>(R.id.toolbar).visibility == View.VISIBLE
    }

    override fun onHandleMessage(msg: Message) {
        super.onHandleMessage(msg)
        when (msg.what) {
            // slideshow step: move to the next page and schedule the following one
            11 -> {
                // The adapter picks the next page from the pager's current state.
                val position = pagerAdapter.nextPosition(findViewById(R.id.viewPager))
                findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(position, true)
                // Posts message 11 again after 3 * 1000 = 3000 ms, so ticks continue until
                // something removes message 11, as onPagerShown does.
                handler.replaceDelayedMessage(11, 3 * 1000L)
            }

        }
    }

    /**
     * Counterpart of onMediaLoaded: it shows the toolbar and both system bars again.
     */
    override fun onPageReady() {
        super.onPageReady()

        findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
        showStatusBar()
        showNavBar()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Closes the popup opened by showMoreMenu so it does not stay open after the configuration
        // change.
        dismissMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutInNavigationBar()
        setContentView(R.layout.activity_media_player)
        immersiveStatusBar()
        allowDisplayCutout()

        // Must run before initPager, which loads by albumId and jumps to pagePosition.
        // scheduleSlideshowTick must also come before initPager, because it attaches the adapter
        // that initPager fills.
        readIntentExtras()
        setupToolbar()
        scheduleSlideshowTick()
        trackPageView()
        initPager()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_media_player, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_cloud -> {
                CloudSyncActivity.start(this, true)
                AnalyticsLogger.logEvent(this, "media_player_cloud")
            }

            R.id.action_download -> {
                startDownload()
                AnalyticsLogger.logEvent(this, "media_player_download")
            }

            R.id.action_more -> {
                // Cancels the pending toolbar toggle so the toolbar is not hidden while the more
                // menu is open.
                handler.removeMessages(10)
                showMoreMenu()
                AnalyticsLogger.logEvent(this, "media_player_more")
            }
        }


        // The superclass supplies the result for every item, including the three handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val itemCloud = menu.findItem(R.id.action_cloud)
        if (pickMedia.isBackup) {
            itemCloud.setIcon(R.drawable.icon_cloud_done_white)
        } else {
            itemCloud.setIcon(R.drawable.icon_cloud_off_white)
        }
        itemCloud.setVisible(AppKit.isGoogleBuild())

        val itemDownload = menu.findItem(R.id.action_download)
        // Download is offered only when the current media reports that it needs downloading.
        itemDownload.setVisible(pickMedia.isNeedDownload(this))

        return true
    }

    override fun onPagerReset() {
        super.onPagerReset()
        onMediaLoaded()
        // Starts the slideshow: the chrome is hidden first, and the first tick fires after 3000
        // ms.
        isRunning = true

        handler.replaceDelayedMessage(11, 3 * 1000L)
        showToast(R.string.slideshow_start)
    }

    override fun onPagerShown() {
        super.onPagerShown()
        // The stop toast appears only if a slideshow was running, and repeated calls do nothing.
        if (!isRunning) return
        isRunning = false

        handler.removeMessages(11)
        showToast(R.string.slideshow_stop)
    }

    override fun onPagerHidden() {
        super.onPagerHidden()
        // Removing message 10 means a toggle here also cancels the one posted at startup, so the
        // chrome does not flip back on its own.
        handler.removeMessages(10)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar.visibility == View.VISIBLE) {
            onMediaLoaded()
        } else {
            // The toolbar is hidden, so this branch shows the chrome; the branch above hides it.
            onPageReady()
        }
    }

    private fun initPager() {
        pagerAdapter.setMedias(MediaDao.getMediaByAlbum(albumId).toMutableList())
        // Passing false jumps straight to the start page without animating through the pages
        // before it.
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(pagePosition, false)
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "media_player_pv")
    }

    private fun readIntentExtras() {
        val intent = this.intent

        // A missing album id becomes the empty string, and a missing position becomes 0.
        albumId = intent.getStringExtra("EXTRA_ALBUM_ID") ?: ""
        pagePosition = intent.getIntExtra("EXTRA_POSITION", 0)
    }

    private fun scheduleSlideshowTick() {
        findViewById<ViewPager2>(R.id.viewPager).let {
            it.adapter = pagerAdapter
            it.registerOnPageChangeCallback(pageChangeCallback)
        }

        // toggle the toolbar once the delay has passed
        postTask(10, 3 * 1000L) {
            onPagerHidden()
        }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).let { toolbar ->
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener { onBackPressed() }

            // The top margin equals the status bar height, so the toolbar sits below the status
            // bar in the immersive layout.
            toolbar.setMargin(topMargin = SystemInfoUtils.getStatusBarHeight(this))
            toolbar.setTitleTextColor(getColorCompat(R.color.textColorWhite))
            toolbar.title = null
        }
    }

    private fun showMoreMenu() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The menu content is inflated into the previewHelper popup using the toolbar, and each
        // action below dismisses that popup before acting.
        val view = this.previewHelper.inflate(toolbar, R.layout.content_menu_media_large)
        view.findViewById<View>(R.id.txvDetails).setOnClickListener {
            previewHelper.dismiss()

            // Cancels the pending toggle so the toolbar stays put while the info dialog is shown.
            handler.removeMessages(10)
            PhotoInfoDialog.show(supportFragmentManager, pickMedia)

            AnalyticsLogger.logEvent(this, "media_player_info")
        }
        view.findViewById<View>(R.id.txvSlideshow).setOnClickListener {
            previewHelper.dismiss()

            // This entry starts the slideshow through onPagerReset.
            onPagerReset()
        }
        // Revert and Share need the local copy, so both entries are hidden when it is absent.
        if (pickMedia.isLocalExist(this)) {
            view.findViewById<View>(R.id.txvRevert).setOnClickListener {
                previewHelper.dismiss()

                showExportDialog()
            }
            view.findViewById<View>(R.id.txvShare).setOnClickListener {
                previewHelper.dismiss()

                decryptMedia()
            }
        } else {
            view.findViewById<View>(R.id.txvRevert).visibility = View.GONE
            view.findViewById<View>(R.id.txvShare).visibility = View.GONE
        }
        view.findViewById<View>(R.id.txvDelete).setOnClickListener {
            previewHelper.dismiss()

            deleteMedia()
        }
    }

    private fun dismissMenu() {
        previewHelper.dismiss()
    }

}

/*
 * Shows one vault video: it rebuilds its media model from the fragment arguments, loads a cover
 * image and waits for the operate button before playing. A tap either asks for a cloud sync when
 * the file must be downloaded first, or swaps the cover for the player view and creates a
 * PlayerController bound to it. Media callbacks from the base fragment show download progress for
 * the selected media only, and hide the progress and start playback when the media is deselected.
 * Lifecycle calls pause, resume or release that single controller, whose state callbacks toggle a
 * buffering indicator.
 */
package com.alvato.applock.ui.vault.controller

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.keepContext
import com.alvato.support.core.exts.setPaddingFast
import com.alvato.support.core.exts.toBundle
import kotlinx.android.synthetic.main.fragment_video_player.*
import app.ext.getControlView as findControlView
import app.helper.AppKit
import app.music.player.PlaybackStateListener
import app.music.player.PlayerController
import app.log.AppLogger
import app.util.SystemInfoUtils

class VideoPlayerFragment: BaseMediaFragment(), PlaybackStateListener {

    companion object {
        /**
         * The media is written to the arguments here and read back field by field in onCreate.
         */
        fun create(media: SMedia): VideoPlayerFragment {
            return VideoPlayerFragment().apply {
                arguments = media.toBundle()
            }
        }
    }

    /**
     * Null until showPlayer runs and again after releasePlayer, so pause and resume do nothing
     * when no player exists.
     */
    private var player: PlayerController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuild the media model by copying each typed field from the arguments bundle.
        val bundle = arguments
        // Which Bundle getter is used depends on each field's default value in this fresh
        // instance. A field whose default is null matches no branch and stays unset. A key missing
        // from the bundle gives 0, false or "" instead.
        val model = SMedia::class.java.newInstance()
        if (bundle != null) {
            val declaredFields = model.javaClass.declaredFields
            for (field in declaredFields) {
                field.isAccessible = true
                when (field.get(model)) {
                    is Byte -> field.setByte(model, bundle.getByte(field.name))
                    is Double -> field.setDouble(model, bundle.getDouble(field.name))
                    is Short -> field.setShort(model, bundle.getShort(field.name))
                    is Float -> field.setFloat(model, bundle.getFloat(field.name))
                    is Int -> field.setInt(model, bundle.getInt(field.name))
                    is Long -> field.setLong(model, bundle.getLong(field.name))
                    is Boolean -> field.setBoolean(model, bundle.getBoolean(field.name))
                    is String -> field.set(model, bundle.getString(field.name, ""))
                }
            }
        }
        media = model
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_video_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        // Padding is set here for the first layout and again in onConfigurationChanged, so the
        // controls follow rotation.
        updatePlayerPadding(AppKit.isNotPortrait(attachContext()))
        initData()
        loadCover()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updatePlayerPadding(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
    }

    private fun initData() {

    }

    private fun loadCover() {
        // Disk caching is off and the image is requested at its original size. The placeholder
        // shows until the cross-fade to the loaded cover.
        val requestBuilder = GlideApp.with(keepContext())
            .load(media.getAESModel(attachContext()))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .placeholder(imageLoader)
            .transition(DrawableTransitionOptions.withCrossFade())

        requestBuilder.into(coverView)
    }

    private fun setListeners() {
        // Showing the controller notifies the parent and hiding it refreshes the parent, so the
        // two stay in step with the controls.
        playerView.setControllerVisibilityListener(object : PlayerControlView.VisibilityListener {
            override fun onVisibilityChange(visibility: Int) {
                if (visibility == View.VISIBLE) {
                    notifyParentChanged()
                } else {
                    refreshParent()
                }
            }
        })
        coverView.setOnClickListener {
            resetParentSelection()
        }
        operateView.setOnClickListener(::onOperateClick)
    }

    private fun onOperateClick(v: View) {
        startPlayback()
    }

    /**
     * Restores the operate button and hides the progress for any errCode, so the user can try
     * again.
     */
    override fun onCountChanged(errCode: Int) {
        super.onCountChanged(errCode)
        operateView.isVisible = true
        progressView.isVisible = false
    }

    override fun onMediaUpdated(media: SMedia) {
        super.onMediaUpdated(media)
        // Callbacks for other media are ignored. For the selected media this switches to the
        // progress view and then reuses onMediaSelected to set the percentage.
        if (!isMediaSelected(media)) return

        AppLogger.d("VideoPlayerFragment", "onDownloadFileStarted")
        operateView.isVisible = false
        progressView.isVisible = true
        onMediaSelected(media)
    }

    override fun onMediaSelected(media: SMedia) {
        super.onMediaSelected(media)
        if (!isMediaSelected(media)) return

        AppLogger.d("VideoPlayerFragment", "onDownloadFileProgress")
        operateView.isVisible = false
        val progressView = progressView
        progressView.isVisible = true
        // The ratio is a percentage in floating point, e.g. aptLength 512 of fileSize 2048 gives
        // 25. A zero fileSize yields Infinity or NaN rather than throwing.
        progressView.progress = media.aptLength.toFloat() / media.fileSize * 100
    }

    override fun onMediaDeselected(media: SMedia) {
        super.onMediaDeselected(media)
        if (!isMediaSelected(media)) return

        // Deselecting the current media starts playback, so a finished download can lead straight
        // to the player.
        showPlayer()
    }

    private fun updatePlayerPadding(inLand: Boolean) {
        val v = playerView.findControlView()
        // If no control view is found, the padding is left unchanged.
        v?.let {
            if (inLand) {
                val padding = getPixelSize(R.dimen.viewEdge30dp)
                // In landscape the controls get side insets and no bottom inset. In portrait they
                // clear the navigation bar instead.
                it.setPaddingFast(left = padding, right = padding, bottom = 0)
            } else {
                it.setPaddingFast(left = 0, right = 0, bottom = SystemInfoUtils.getNavBarHeight(attachContext()))
            }
        }
    }

    private fun startPlayback() {
        // When a download is needed, this only asks for a sync and does not start playback.
        if (media.isNeedDownload(attachContext())) {
            requireCloudSync()
        } else {
            refreshParentSelection()
            showPlayer()
        }
    }

    private fun showPlayer() {
        coverView.isVisible = false
        operateView.isVisible = false
        progressView.isVisible = false
        playerView.isVisible = true

        // The controls show by themselves only while in selection mode.
        val autoShow = isInSelectionMode()
        playerView.controllerAutoShow = autoShow
        player = PlayerController(attachContext()).apply {
            setListener(this@VideoPlayerFragment)
            loadMedia(playerView, media)
        }
    }

    private fun pausePlayer() {
        player?.pausePlayback()
    }

    private fun resumePlayer() {
        player?.startPlayback()
    }

    private fun releasePlayer() {
        // Any exception from releasing or from the view updates is discarded, and the steps after
        // the one that threw are skipped.
        runCatching {
            player?.releasePlayer()
            player = null
            coverView.isVisible = true
            operateView.isVisible = true
            playerView.isVisible = false
            progressBar.isVisible = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        // The selected media only pauses, so its position survives to onResume. Any other media
        // drops its player and shows the cover again.
        if (isCurrentMediaSelected()) {
            pausePlayer()
        } else {
            releasePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isCurrentMediaSelected()) {
            resumePlayer()
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Calls the PlaybackStateListener implementation explicitly before handling the state.
        super<PlaybackStateListener>.onPlaybackStateChanged(state)
        when (state) {
            Player.STATE_BUFFERING -> {
                AppLogger.d("VideoPlayerFragment", "Playback Buffering")
                // The buffering indicator shows only while buffering and is hidden once the state
                // is READY.
                progressBar.isVisible = true
            }
            Player.STATE_IDLE -> AppLogger.d("VideoPlayerFragment", "Playback Idle")
            Player.STATE_READY -> {
                AppLogger.d("VideoPlayerFragment", "Playback State Ready!")
                progressBar.isVisible = false
            }
            Player.STATE_ENDED -> {
                AppLogger.d("VideoPlayerFragment", "Playback ended!")
            }
        }
    }
}

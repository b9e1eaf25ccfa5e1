/*
 * Shows a compact now-playing bar for the shared MusicPlayer.instance, with a cover, name,
 * description, a thin progress bar and a play/pause button. While attached to a window it listens
 * to player callbacks. It becomes visible whenever the playing state changes and is hidden when
 * playback ends. Tapping the bar itself opens AudioPlayerActivity, the play button toggles
 * playback and the playlist button opens the playlist dialog. Progress uses a 0..1 fraction rather
 * than a percentage.
 */
package com.alvato.applock.ui.audio.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.ui.audio.controller.AudioPlayerActivity
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.safeContext
import com.alvato.support.core.widget.progress.HorzProgressView
import app.music.player.MediaPlaybackListener
import app.music.player.MusicPlayer
import app.ui.base.BaseActivity
import app.audio.dialog.AudioPlaylistDialog
import app.ui.deferredview.BaseFrameLayout

class SimpleAudioPlayerView : BaseFrameLayout, MediaPlaybackListener {

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initView(context)
    }

    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_simple_audio_player, this, true)

        findViewById<ImageButton>(R.id.btnPlay).setOnClickListener(PlayPauseClickListener)
        findViewById<ImageButton>(R.id.btnPlaylist).setOnClickListener { showPlaylistDialog() }

        // The listener keeps the constructor context so it can start the full player activity.
        setOnClickListener(OpenPlayerClickListener(ctx))
    }

    private fun showPlaylistDialog() {
        (context as? BaseActivity)?.supportFragmentManager?.let { fm ->
            AudioPlaylistDialog.newInstance(fm)
        }
    }

    private fun displayProgress(duration: Long, currPos: Long) {
        // Guards against dividing by zero when the duration is zero or unknown.
        if (duration <= 0) {
            findViewById<HorzProgressView>(R.id.progressView).setProgress(0f)
            return
        }

        // Fraction of the track played: 30000 ms of 120000 ms gives 0.25.
        findViewById<HorzProgressView>(R.id.progressView).setProgress(currPos.toFloat() / duration)
    }

    private class OpenPlayerClickListener(private val context: Context): View.OnClickListener {
        override fun onClick(v: View?) {
            AudioPlayerActivity.start(context)
        }
    }

    private object PlayPauseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MusicPlayer.instance.togglePlayPause()
        }
    }

    override fun onProgress(media: SMedia, positionMs: Long, durationMs: Long) {
        super.onProgress(media, durationMs, positionMs)

        displayProgress(durationMs, positionMs)
    }

    override fun onPlayModeChanged(mode: Int) {
        super.onPlayModeChanged(mode)
    }

    override fun onMediaStarted(media: SMedia) {
        super.onMediaStarted(media)
    }

    override fun onMediaPlayingChanged(media: SMedia, isPlaying: Boolean) {
        super.onMediaPlayingChanged(media, isPlaying)

        // Reveals the bar, which onPlaybackEnded hides, each time the playing state changes.
        visibility = View.VISIBLE

        findViewById<TextView>(R.id.txvName).text = media.audioName
        findViewById<TextView>(R.id.txvDesc).text = media.getAudioDesc(context)
        // Progress restarts at 0 until the next onProgress tick.
        findViewById<HorzProgressView>(R.id.progressView).setProgress(0f)

        if (isPlaying) {
            findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.icon_music_stop_spec)
        } else {
            findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.icon_music_play_spec)
        }

        // The cover is the media's file loaded through Glide with the music placeholder. It is
        // center-cropped, then rounded with the roundRadius4dp radius, cached on disk and
        // cross-faded in.
        val cover = context.getPixelSize(R.dimen.roundRadius4dp)
        GlideApp.with(safeContext).load(media.getAESFile(context))
            .placeholder(R.drawable.img_music_avatar)
            .transform(MultiTransformation(com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCorners(cover)))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(findViewById<ImageView>(R.id.imvCover))
    }

    override fun onMediaSelected(media: SMedia) {
        super.onMediaSelected(media)

        findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.icon_music_stop_spec)
    }

    override fun onMediaStopped(media: SMedia) {
        super.onMediaStopped(media)

        findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.icon_music_play_spec)
    }

    /**
     * Listens only while attached; onDetachedFromWindow removes the registration.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        MusicPlayer.instance.addListener(this)
        MusicPlayer.instance.attachListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        MusicPlayer.instance.removeListener(this)
    }

    override fun onPlaybackEnded() {
        super.onPlaybackEnded()

        // GONE hides the bar after playback ends and also releases its layout space.
        visibility = View.GONE
    }
}

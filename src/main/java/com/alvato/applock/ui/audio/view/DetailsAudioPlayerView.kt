/*
 * Shows a full audio player control panel that drives the shared MusicPlayer.instance and mirrors
 * its state. Button clicks and seek-bar releases go out to the player. While attached to a window,
 * the view is a MediaPlaybackListener, and its callbacks redraw the elapsed/total text, the
 * seek-bar position and the play and play-mode icons. The play mode is stored in AppPreferences as
 * 0, 1 or 2, and cycling it writes the preference, pushes it to the player and shows a toast. The
 * seek bar uses a 0..100 percentage scale both when drawn and when read back.
 */
package com.alvato.applock.ui.audio.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.alvato.applock.R
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.showToast
import com.xw.repo.BubbleSeekBar
import app.music.player.MediaPlaybackListener
import app.music.player.MusicPlayer
import app.music.player.RepeatShuffleDescriber
import app.broadcast.AppPreferences
import app.ui.base.BaseActivity
import app.audio.dialog.AudioPlaylistDialog
import app.log.Logger
import app.util.PlayModeHelper
import app.ui.deferredview.BaseFrameLayout

class DetailsAudioPlayerView : BaseFrameLayout, MediaPlaybackListener, BubbleSeekBar.OnProgressChangedListener {

    /**
     * Only the two-argument constructor exists, so the view is meant to be created by layout
     * inflation, and it inflates and wires its children right away.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initView(context)
    }

    /**
     * Mode 1 picks the repeat-one icon and mode 2 the shuffle icon; 0 and any other value fall
     * back to the repeat-all icon.
     */
    private fun updatePlayModeIcon(mode: Int) {
        when(mode) {
            1 -> findViewById<ImageButton>(R.id.btnPlayMode).setImageResource(R.drawable.icon_play_mode_repeat_one)
            2 -> findViewById<ImageButton>(R.id.btnPlayMode).setImageResource(R.drawable.icon_play_mode_shuffle)
            else -> findViewById<ImageButton>(R.id.btnPlayMode).setImageResource(R.drawable.icon_play_mode_repeat_all)
        }
    }

    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_details_audio_player, this, true)

        val seekBar = findViewById<BubbleSeekBar>(R.id.seekBar)
        seekBar.setOnProgressChangedListener(this)

        findViewById<ImageButton>(R.id.btnPlayMode).setOnClickListener { cyclePlayMode() }
        findViewById<ImageButton>(R.id.btnPlay).setOnClickListener(PlayPauseClickListener)
        findViewById<ImageButton>(R.id.btnPrevious).setOnClickListener(PreviousClickListener)
        findViewById<ImageButton>(R.id.btnNext).setOnClickListener(NextClickListener)
        findViewById<ImageButton>(R.id.btnPlaylist).setOnClickListener { showPlaylistDialog() }

        // Sets the icon from the stored mode so it is right before any player callback arrives.
        updatePlayModeIcon(AppPreferences.getMusicPlayMode())
    }

    private fun cyclePlayMode() {
        val old = AppPreferences.getMusicPlayMode()
        // Advance to the next of the play modes 0..2
        val new = PlayModeHelper.nextInRange(old, 0, 2)
        // The mode is stored first, then applied to the player and described in a toast; this
        // method never touches the icon, which changes only through onPlayModeChanged.
        AppPreferences.setMusicPlayMode(new)
        MusicPlayer.instance.setRepeatMode(new)
        val description = RepeatShuffleDescriber.getDescription(context, new)
        context.showToast(description)
    }

    /**
     * Does nothing when the context is not a BaseActivity, because the dialog needs that
     * activity's fragment manager.
     */
    private fun showPlaylistDialog() {
        (context as? BaseActivity)?.supportFragmentManager?.let { fm ->
            AudioPlaylistDialog.newInstance(fm)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun displayProgress(duration: Long, currPos: Long) {
        // A zero or negative duration would divide by zero below, so the bar resets to 0 and the
        // time text keeps its old value.
        if (duration <= 0) {
            findViewById<BubbleSeekBar>(R.id.seekBar).setProgress(0f)
            return
        }

        val total = MusicPlayer.instance.formatTime(duration)
        val curr = MusicPlayer.instance.formatTime(currPos)

        findViewById<TextView>(R.id.txvDuration).text = "$curr/$total"

        // Percentage on the bar's scale: 30000 ms of 120000 ms gives 25f.
        val progress = 100f * currPos / duration
        findViewById<BubbleSeekBar>(R.id.seekBar).setProgress(progress)
    }

    /**
     * Runs when the user releases the bar and turns the percentage back into milliseconds, so 25f
     * of 120000 ms seeks to 30000.
     */
    override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) {
        Logger.log(TAG, "getProgressOnActionUp")
        val duration = MusicPlayer.instance.duration
        val position = progressFloat * 0.01f * duration

        MusicPlayer.instance.seekToPosition(position = position.toLong())
    }

    /**
     * Left empty: seeking happens only on release, not while dragging.
     */
    override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
    }

    override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
    }

    /**
     * Stateless singleton listeners, each forwarding a click to the shared player.
     */
    private object PlayPauseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MusicPlayer.instance.togglePlayPause()
        }
    }

    private object PreviousClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MusicPlayer.instance.playPrevious()
        }
    }

    private object NextClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MusicPlayer.instance.playNext()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onProgress(media: SMedia, positionMs: Long, durationMs: Long) {
        super.onProgress(media, durationMs, positionMs)
        // Each progress tick redraws both the time text and the bar.
        displayProgress(durationMs, positionMs)
    }

    override fun onPlayModeChanged(mode: Int) {
        super.onPlayModeChanged(mode)
        updatePlayModeIcon(mode)
    }

    override fun onMediaStarted(media: SMedia) {
        super.onMediaStarted(media)
    }

    @SuppressLint("SetTextI18n")
    override fun onMediaPlayingChanged(media: SMedia, isPlaying: Boolean) {
        super.onMediaPlayingChanged(media, isPlaying)
        val duration = MusicPlayer.instance.formatTime(media.duration)
        findViewById<TextView>(R.id.txvDuration).text = "00:00/$duration"
        findViewById<BubbleSeekBar>(R.id.seekBar).setProgress(0f)

        if (isPlaying) {
            findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.icon_music_stop)
        } else {
            findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.icon_music_play)
        }
    }

    override fun onMediaSelected(media: SMedia) {
        super.onMediaSelected(media)

        findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.icon_music_stop)
    }

    override fun onMediaStopped(media: SMedia) {
        super.onMediaStopped(media)

        findViewById<ImageButton>(R.id.btnPlay).setImageResource(R.drawable.icon_music_play)
    }

    /**
     * Registers with the player only while attached, so callbacks reach views that are on screen;
     * onDetachedFromWindow removes the registration.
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
    }

    companion object {
        private const val TAG = "DetailsAudioPlayerView"
    }
}

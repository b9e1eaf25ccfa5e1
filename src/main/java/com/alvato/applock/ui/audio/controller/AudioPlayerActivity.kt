/*
 * Mirrors whatever MusicPlayer is playing. The activity registers itself as a playback listener in
 * setupViews and unregisters in onDestroy. Each onMediaPlayingChanged callback refreshes the
 * title, the description and the cover image. The cover is loaded by Glide from the media's AES
 * file, center-cropped and rounded, with the bundled default cover shown as a rounded thumbnail
 * until it arrives.
 */
package com.alvato.applock.ui.audio.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import analytics.AnalyticsLogger
import app.glide.image.GlideImageLoader
import app.qualeza.CoverStyle
import app.music.player.MediaPlaybackListener
import app.music.player.MusicPlayer
import app.ui.base.BaseActivity
import app.ui.base.Marker
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.getKeepContext
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.setStatusBarColor
import kotlinx.android.synthetic.main.activity_audio_player.*

class AudioPlayerActivity : BaseActivity(), Marker, MediaPlaybackListener {

    override fun getThemeType(): CoverStyle {
        return CoverStyle.COMMON_POPUP
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The status bar color is set explicitly only when translucent bars are unavailable.
        if (!canUseTranslucent()) {
            setStatusBarColor()
        }

        setContentView(R.layout.activity_audio_player)

        setupViews()
        initEmptyState()
        trackPageView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes this activity from the singleton player's listeners so it is no longer called
        // back after destruction.
        MusicPlayer.instance.removeListener(this)
    }

    override fun onMediaPlayingChanged(media: SMedia, playWhenReady: Boolean) {
        super.onMediaPlayingChanged(media, playWhenReady)
        txvName.text = media.audioName
        txvDesc.text = media.getAudioDesc(this)
        val radius = getPixelSize(R.dimen.roundRadius5dp)
        // The same radius rounds both the loaded cover and the thumbnail placeholder;
        // DiskCacheStrategy.ALL lets Glide cache both the source and the transformed image.
        GlideApp.with(getKeepContext())
            .load(media.getAESFile(this))
            .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transition(DrawableTransitionOptions.withCrossFade())
            .thumbnail(GlideImageLoader.loadRounded(this, R.drawable.img_music_cover, radius))
            .into(iv)
    }

    private fun initEmptyState() {

    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "audio_player_pv")
    }

    private fun setupViews() {
        ibBack.setOnClickListener { onBackPressed() }

        // Both calls come after setContentView in onCreate, because the playback callbacks write
        // to txvName, txvDesc and iv.
        MusicPlayer.instance.addListener(this)
        MusicPlayer.instance.attachListener(this)
    }

    companion object {
        fun start(ctx: Context) {
            val intent = Intent(ctx, AudioPlayerActivity::class.java)
            ctx.startActivity(intent)
        }
    }
}

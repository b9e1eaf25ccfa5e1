/*
 * Wraps one SimpleExoPlayer that plays a single SMedia in a PlayerView and forwards the player's
 * state changes to an optional PlaybackStateListener. The controller registers itself as the
 * player's listener when it is built. loadMedia binds the view, builds a progressive source and
 * starts playback. The pause, start and release methods act on that same player instance.
 */
package app.music.player

import android.content.Context
import android.net.Uri
import app.base.BaseHandler
import app.helper.CloudFileFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.alvato.applock.modules.vault.SMedia

class PlayerController(private val context: Context) : BaseHandler(),
    Player.Listener {

    /**
     * Although declared lazy, the player is created during construction because init calls
     * addListener on it.
     */
    private val player: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(context).build()
    }
    private var listener: PlaybackStateListener? = null

    init {
        player.addListener(this)
    }

    fun pausePlayback() {
        // This only clears playWhenReady while the player reports it is playing, so a player that
        // is still buffering keeps playWhenReady true.
        if (isPlayerPlaying()) {
            player.playWhenReady = false
        }
    }

    fun isPlayerPlaying(): Boolean {
        return player.isPlaying
    }

    fun releasePlayer(clearVideo: Boolean = true) {
        player.release()
    }

    fun startPlayback() {
        player.playWhenReady = true
    }

    fun setListener(listener: PlaybackStateListener?) {
        this.listener = listener
    }

    fun loadMedia(view: PlayerView, media: SMedia) {
        // Media equal to SMedia.empty() returns early, leaving the view and the current source
        // untouched.
        if (media == SMedia.empty()) {
            return
        }

        view.player = player

        val dataSourceFactory = CloudFileFactory.createDataSourceFactory()
        val uri = Uri.parse(media.getMediaPath(context))
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setTag(media)
            .build()
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(mediaItem)

        // Failures from setMediaSource or prepare are printed and swallowed, so the caller gets no
        // signal that loading failed.
        try {
            player.setMediaSource(mediaSource)
            player.prepare()
            player.playWhenReady = true
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Each ExoPlayer state change is passed on unchanged to the listener, if one is set.
     */
    override fun onPlaybackStateChanged(state: Int) {
        super.onPlaybackStateChanged(state)
        listener?.onPlaybackStateChanged(state)
    }

}

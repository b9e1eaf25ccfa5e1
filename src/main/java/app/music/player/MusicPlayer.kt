/*
 * A single player object, built lazily on first use, which also builds the ExoPlayer and registers
 * itself as its listener. Setting playlist copies the list and builds one progressive source per
 * item, tagged with its SMedia, so mediaList and the player's items share indices. selectIndex
 * then starts playback. ExoPlayer callbacks become MediaPlaybackListener calls, and while
 * something plays a self-rescheduling message reports progress every 500 ms.
 */
package app.music.player

import android.net.Uri
import app.base.BaseHandler
import app.broadcast.AppPreferences
import app.helper.CloudFileFactory
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.SMedia
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource

/**
 * The app-wide audio player. It plays a playlist of vault audio, each item tagged with its media,
 * and tells the registered listeners about selection, play/pause, progress, play mode and the end.
 * Play modes: 0 repeat-all, 1 repeat-one, 2 shuffle.
 */
class MusicPlayer private constructor() : BaseHandler(), Player.Listener {

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first calls still build one
         * player.
         */
        val instance: MusicPlayer by lazy { MusicPlayer() }

        private const val MSG_PROGRESS = 1
        private const val PROGRESS_INTERVAL = 500L
    }

    private val context get() = GlobalApp.instance

    /**
     * init touches this through applyPlayMode, so the ExoPlayer already exists once the
     * constructor returns.
     */
    private val player: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(context).build().also {
            it.addListener(this)
        }
    }

    /**
     * Callbacks always iterate a copy made by toList, so a listener may add or remove listeners
     * from inside a callback.
     */
    private val listeners = mutableListOf<MediaPlaybackListener>()

    private var mediaSource = ConcatenatingMediaSource()

    private var mediaList: MutableList<SMedia> = arrayListOf()

    init {
        applyPlayMode(AppPreferences.getMusicPlayMode())
    }

    /**
     * A copy of the playing list; setting it replaces the player's list (nothing plays until
     * selectIndex).
     */
    var playlist: MutableList<SMedia>
        get() = ArrayList(mediaList)
        set(value) {
            mediaList = ArrayList(value)
            // Each assignment makes a new factory and a new concatenation, and setMediaSource
            // replaces the old sources. An empty list still prepares an empty source.
            val dataSourceFactory = CloudFileFactory.createDataSourceFactory()
            mediaSource = ConcatenatingMediaSource()
            for (media in mediaList) {
                val mediaItem = MediaItem.Builder()
                    .setUri(Uri.parse(media.getMediaPath(context)))
                    .setTag(media)
                    .build()
                mediaSource.addMediaSource(ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem))
            }
            player.setMediaSource(mediaSource)
            player.prepare()
        }

    /** Index of the current item in the playlist, -1 when the playlist is empty. */
    val currentIndex: Int
        get() = if (mediaList.isEmpty()) -1 else player.currentMediaItemIndex

    /** Duration of the current item in milliseconds, 0 while unknown. */
    val duration: Long
        get() = player.duration.coerceAtLeast(0)

    /**
     * Null when there is no current item or its tag is not an SMedia.
     */
    private val currentMedia: SMedia?
        get() = player.currentMediaItem?.playbackProperties?.tag as? SMedia

    /** Milliseconds as mm:ss, or h:mm:ss from one hour on. */
    fun formatTime(timeMs: Long): String {
        // For example, 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds and gives
        // 1:02:05. 65000 ms gives 01:05, and a negative time gives 00:00.
        val totalSec = timeMs.coerceAtLeast(0) / 1000
        val hour = totalSec / 3600
        val minute = totalSec % 3600 / 60
        val second = totalSec % 60
        return if (hour > 0) {
            String.format("%d:%02d:%02d", hour, minute, second)
        } else {
            String.format("%02d:%02d", minute, second)
        }
    }

    fun addListener(listener: MediaPlaybackListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: MediaPlaybackListener) {
        listeners.remove(listener)
    }

    /**
     * Brings a newly registered listener up to date: the current media, its playing state and
     * progress, or the end of playback when nothing is loaded.
     */
    fun attachListener(listener: MediaPlaybackListener) {
        val media = currentMedia
        if (media == null || player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            listener.onPlaybackEnded()
            return
        }
        listener.onMediaPlayingChanged(media, player.isPlaying)
        listener.onProgress(media, player.currentPosition, duration)
    }

    fun selectIndex(index: Int) {
        // An out-of-range index is ignored; otherwise playback starts from the beginning of that
        // item.
        if (index < 0 || index >= mediaList.size) return
        player.seekTo(index, 0)
        player.playWhenReady = true
    }

    fun playNext() {
        // Whether a next or previous item exists follows the player's current repeat and shuffle
        // settings; when none does, nothing changes.
        if (player.hasNextMediaItem()) {
            player.seekToNextMediaItem()
            player.playWhenReady = true
        }
    }

    fun playPrevious() {
        if (player.hasPreviousMediaItem()) {
            player.seekToPreviousMediaItem()
            player.playWhenReady = true
        }
    }

    fun seekToPosition(position: Long) {
        if (mediaList.isEmpty()) return
        player.seekTo(position)
    }

    fun togglePlayPause() {
        if (mediaList.isEmpty()) return
        // An idle player, for example after an error, is prepared again before the play state is
        // flipped.
        if (player.playbackState == Player.STATE_IDLE) {
            player.prepare()
        }
        if (player.playbackState == Player.STATE_ENDED) {
            // At the end of playback the current item restarts from its default position instead
            // of toggling.
            player.seekToDefaultPosition()
            player.playWhenReady = true
            return
        }
        player.playWhenReady = !player.playWhenReady
    }

    /** Saves nothing; the caller keeps the mode in AppPreferences. */
    fun setRepeatMode(mode: Int) {
        applyPlayMode(mode)
        listeners.toList().forEach { it.onPlayModeChanged(mode) }
    }

    private fun applyPlayMode(mode: Int) {
        // For example, mode 2 gives repeat-all with shuffle, and any value other than 1 and 2 acts
        // like 0.
        player.repeatMode = if (mode == 1) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_ALL
        player.shuffleModeEnabled = mode == 2
    }

    /** Removes the item at position from the playlist and from the player's sources. */
    fun removeMedia(position: Int) {
        if (position < 0 || position >= mediaList.size) return
        val media = mediaList.removeAt(position)
        PlaylistRemover(mediaSource, listOf(media)).removeNext()
    }

    private fun dispatchProgress() {
        val media = currentMedia ?: return
        listeners.toList().forEach { it.onProgress(media, player.currentPosition, duration) }
        // The loop reschedules itself only while playing, and removeMessages(MSG_PROGRESS) in the
        // stop and end callbacks cancels a round that is still waiting.
        if (player.isPlaying) {
            postDelayed(MSG_PROGRESS, PROGRESS_INTERVAL) { dispatchProgress() }
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Items without an SMedia tag produce no selection callback.
        val media = mediaItem?.playbackProperties?.tag as? SMedia ?: return
        listeners.toList().forEach { it.onMediaSelected(media) }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val media = currentMedia ?: return
        // Listeners hear onMediaPlayingChanged first and then onMediaStarted or onMediaStopped;
        // starting also runs the first progress round at once.
        listeners.toList().forEach { it.onMediaPlayingChanged(media, isPlaying) }
        if (isPlaying) {
            listeners.toList().forEach { it.onMediaStarted(media) }
            dispatchProgress()
        } else {
            handler.removeMessages(MSG_PROGRESS)
            listeners.toList().forEach { it.onMediaStopped(media) }
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            handler.removeMessages(MSG_PROGRESS)
            listeners.toList().forEach { it.onPlaybackEnded() }
        }
    }
}

/*
 * Callback interface for playback events on SMedia items; every method has an empty default body,
 * so implementers override only the events they handle.
 */
package app.music.player

import com.alvato.applock.modules.vault.SMedia

interface MediaPlaybackListener {

    fun onMediaSelected(media: SMedia) {}

    fun onMediaPlayingChanged(media: SMedia, isPlaying: Boolean) {}

    fun onMediaStarted(media: SMedia) {}

    fun onMediaStopped(media: SMedia) {}

    fun onPlaybackEnded() {}

    fun onPlayModeChanged(shuffleMode: Int) {}

    fun onProgress(media: SMedia, currentPosition: Long, duration: Long) {}

}

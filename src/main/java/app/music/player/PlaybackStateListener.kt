/*
 * Single-callback interface for raw integer playback states, whose default body does nothing.
 */
package app.music.player

interface PlaybackStateListener {

    fun onPlaybackStateChanged(state: Int) {}

}

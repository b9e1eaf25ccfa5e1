/*
 * Removes a list of SMedia from a ConcatenatingMediaSource one at a time, matching each item by
 * the uid of the SMedia tag on each source. Each removal's completion callback calls removeNext
 * again, and once the list is exhausted the optional onFinished block runs. Call setOnFinished
 * before the first removeNext.
 */
package app.music.player

import app.base.BaseHandler
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.alvato.applock.modules.vault.SMedia

class PlaylistRemover(
    private val concatenatedSource: ConcatenatingMediaSource,
    private val mediaList: List<SMedia>
) : BaseHandler() {
    private var onFinished: (() -> Unit)? = null
    /**
     * Starts at -1 so the first removeNext increments it to 0. With two items, the calls see 0,
     * then 1, then 2, which ends the chain.
     */
    private var currentIndex = -1

    /**
     * Scans sources in order and returns the first position whose tag is an SMedia with a matching
     * uid, or -1 when none matches.
     */
    private fun findIndexByUid(uid: String): Int {
        for (i in 0 until concatenatedSource.size) {
            val mediaSource = concatenatedSource.getMediaSource(i)
            val sourceMedia = mediaSource.mediaItem.playbackProperties?.tag as? SMedia

            if (sourceMedia?.uid == uid) {
                return i
            }
        }

        return -1
    }

    fun setOnFinished(block: () -> Unit) {
        onFinished = block
    }

    // Removes the listed media one at a time; each completed removal starts the next.
    fun removeNext() {
        currentIndex++

        if (currentIndex >= mediaList.size) {
            onFinished?.invoke()

        } else {
            val media = mediaList[currentIndex]
            // This local value shadows the field: it is a position in the concatenated source,
            // while the field keeps counting positions in mediaList.
            val currentIndex = findIndexByUid(media.uid)

            // The completion callback runs on the handler from BaseHandler and triggers the next
            // removal, so removals never overlap.
            concatenatedSource.removeMediaSource(currentIndex, handler) {
                removeNext()
            }
        }
    }
}

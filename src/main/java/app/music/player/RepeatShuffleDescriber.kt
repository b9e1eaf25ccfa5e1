/*
 * Maps a repeat or shuffle mode number to a localized accessibility description: 0 gives repeat
 * all, 1 gives repeat one and 2 gives shuffle. Any other value yields an empty string.
 */
package app.music.player

import android.content.Context
import com.alvato.applock.R

object RepeatShuffleDescriber {

    fun getDescription(ctx: Context, mode: Int): String {
        return when (mode) {
            0 -> ctx.getString(
                R.string.exo_controls_repeat_all_description
            )

            1 -> ctx.getString(
                R.string.exo_controls_repeat_one_description
            )

            2 -> ctx.getString(
                R.string.exo_controls_shuffle_description
            )

            else -> ""
        }
    }
}

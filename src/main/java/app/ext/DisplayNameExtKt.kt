/*
 * Picks the title shown for a TaskState: fixed string resources for indexes 2 and 3, otherwise its
 * own label.
 */
package app.ext

import android.content.Context
import app.media.info.TaskState
import com.alvato.applock.R

fun TaskState.getDisplayName(ctx: Context): String {
    return when (selectedIndex) {
        2 -> ctx.getString(R.string.photos)
        3 -> ctx.getString(R.string.album_name_special_videos)
        else -> label
    }
}

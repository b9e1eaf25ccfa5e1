/*
 * Tracks wrong-password attempts and the lock keypad color, both stored in AppPreferences.
 * bumpCount raises the error count and, from the third error on, saves a freeze deadline of now
 * plus the tiered delay. reset clears both the count and the deadline. getColor looks up the saved
 * index in the fixed eleven-color palette from getColors.
 */
package app.prompt

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import app.broadcast.AppPreferences
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.isIndexOut

object LockColorCycle {
    fun bumpCount(): Int {
        val count = AppPreferences.getPwdErrorCount() + 1
        AppPreferences.apply {
            setPwdErrorCount(count)
            // Errors one and two clear any deadline. The third sets now plus 30000 ms, and the
            // sixth sets now plus 60000 ms.
            if (count >= 3) {
                setFreezeExpireTime(System.currentTimeMillis() + getDelayMillis(count))
            } else {
                setFreezeExpireTime(0L)
            }
        }

        return count
    }

    fun reset() {
        AppPreferences.apply {
            setPwdErrorCount(0)
            setFreezeExpireTime(0L)
        }
    }

    /** Whole seconds left of the freeze that bumpCount set, rounded up; 0 or less when none. */
    fun getFreezeSecondsLeft(): Long = (AppPreferences.getFreezeExpireTime() - System.currentTimeMillis() + 999L) / 1000L

    fun getDelayMillis(count: Int): Long {
        return getDelaySeconds(count) * 1000L
    }

    /**
     * 0..2 - 0; 3..5 - 30; 6..10 - 60; 11..20 - 120;
     * 21..30 - 300; 31..40 - 900; 41..50 - 1800; others - 3600 (seconds)
     */
    fun getDelaySeconds(count: Int): Int {
        // The ranges are contiguous, so each count hits exactly one tier. Counts above 50, and any
        // negative count, reach the final 3600.
        return if (count in 0..2) {
            0
        } else if (count in 3..5) {
            30
        } else if (count in 6..10) {
            60
        } else if (count in 11..20) {
            120
        } else if (count in 21..30) {
            300
        } else if (count in 31..40) {
            900
        } else if (count in 41..50) {
            1800
        } else {
            3600
        }
    }

    @ColorInt
    fun getColor(ctx: Context): Int {
        val index = AppPreferences.getLockBoardColor()
        val colors = getColors(ctx)

        // When isIndexOut flags the saved index against this list, white is used instead of a
        // palette color.
        if (colors.isIndexOut(index)) return Color.WHITE

        return colors[index]
    }

    /**
     * A new list is built on every call. Its order defines the indices that getLockBoardColor
     * refers to, so reordering it changes which color a saved choice shows.
     */
    fun getColors(ctx: Context): ArrayList<Int> {
        val colors = ArrayList<Int>()
        colors.addAll(
            listOf(
                ctx.getColorCompat(R.color.nums_color1),
                ctx.getColorCompat(R.color.nums_color2),
                ctx.getColorCompat(R.color.nums_color3),
                ctx.getColorCompat(R.color.nums_color4),
                ctx.getColorCompat(R.color.nums_color5),
                ctx.getColorCompat(R.color.nums_color6),
                ctx.getColorCompat(R.color.nums_color7),
                ctx.getColorCompat(R.color.nums_color8),
                ctx.getColorCompat(R.color.nums_color9),
                ctx.getColorCompat(R.color.nums_color10),
                ctx.getColorCompat(R.color.nums_color11)
            )
        )

        return colors
    }
}

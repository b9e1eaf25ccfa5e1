/*
 * Gives the active pattern-dot size in whole pixels from a dimension resource on the board's
 * context, and can be called as an Int-returning function.
 */
package com.alvato.applock.modules.lock.core

import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize

internal class ActiveDotSizeProvider(private val board: PatternBoardView): () -> Int {

    fun getActiveDotSize(): Int {
        return board.context.getPixelSize(R.dimen.pattern_dot_size_active).toInt()
    }

    override fun invoke(): Int {
        return getActiveDotSize()
    }
}

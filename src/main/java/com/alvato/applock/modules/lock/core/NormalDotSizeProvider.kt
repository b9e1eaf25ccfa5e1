/*
 * Gives the normal pattern-dot size in whole pixels from a dimension resource on the board's
 * context, and can be called as an Int-returning function.
 */
package com.alvato.applock.modules.lock.core

import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize

internal class NormalDotSizeProvider(private val board: PatternBoardView): () -> Int {

    fun getNormalDotSize(): Int {
        return board.context.getPixelSize(R.dimen.pattern_dot_size_normal).toInt()
    }

    override fun invoke(): Int {
        return getNormalDotSize()
    }
}

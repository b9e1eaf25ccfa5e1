/*
 * Looks up the system vibrator through the board view's context; the safe cast yields null when
 * none is available.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.os.Vibrator

private class BoardVibratorProvider(private val boardView: NumberBoardView) : Function0<Vibrator?> {
    override fun invoke(): Vibrator? {
        val ctx = boardView.context
        return ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
}

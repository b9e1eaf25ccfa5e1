/*
 * Decodes the number-button image from the board view's resources on each call and returns null
 * when it cannot be decoded.
 */
package com.alvato.applock.modules.lock.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.alvato.applock.R

internal class BoardBitmapProvider(
    private val boardView: NumberBoardView
) : Function0<Bitmap?> {
    override fun invoke(): Bitmap? {
        val ctx = boardView.context
        // Each call decodes again and returns a new Bitmap.
        return BitmapFactory.decodeResource(
            ctx.resources,
            R.drawable.pic_num_button_numbers
        )
    }
}

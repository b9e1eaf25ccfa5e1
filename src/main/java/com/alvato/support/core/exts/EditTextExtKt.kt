/*
 * Places the caret after the last character; getTextSafe gives an empty string when the text is
 * null.
 */
package com.alvato.support.core.exts

import android.text.Selection
import android.widget.EditText

fun EditText.cursorMove2Last() {
    text.apply {
        Selection.setSelection(this, text.length)
    }
}

fun EditText.getTextSafe(): String{
    return text?.toString() ?: ""
}

fun EditText.moveCursorToLast() = cursorMove2Last()

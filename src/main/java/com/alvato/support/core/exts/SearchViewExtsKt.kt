/*
 * Styles the query field of an AppCompat SearchView, found through the search_src_text id; each
 * setter does nothing if that view is absent. setTextSize takes its size in dp.
 */
package com.alvato.support.core.exts

import android.util.TypedValue
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.appcompat.R
import androidx.appcompat.widget.SearchView

fun SearchView.getEditText(): EditText? {
    return findViewById<EditText>(R.id.search_src_text)
}

fun SearchView.setTextColor(@ColorInt colorInt: Int) {
    getEditText()?.setTextColor(colorInt)
}

fun SearchView.setTextSize(size: Float) {
    getEditText()?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
}

fun SearchView.setHintTextColor(@ColorInt colorInt: Int) {
    getEditText()?.setHintTextColor(colorInt)
}

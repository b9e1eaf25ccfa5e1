/*
 * Cursor readers that fall back to a default when the named column is missing, plus one that
 * passes a long through PlayModeHelper before returning it.
 */
package com.alvato.support.core.exts

import android.database.Cursor
import app.util.PlayModeHelper

fun Cursor.getLongMillisecond(columnIndex: Int): Long{
    return PlayModeHelper.instance.convert(this.getLong(columnIndex))
}

fun Cursor.getLongSafe(columnName: String, default: Long = 0L): Long {
    val index = this.getColumnIndex(columnName)
    return if (index == -1) {
        default
    }else {
        this.getLong(index)
    }
}

fun Cursor.obtainString(columnName: String, default: String = ""): String {
    val index = this.getColumnIndex(columnName)
    return if (index == -1) {
        default
    } else {
        // A present column holding NULL also gives the default.
        this.getString(index) ?: default
    }
}

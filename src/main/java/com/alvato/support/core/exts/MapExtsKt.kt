/*
 * Read String map entries with a default for absent keys; optInt and optLong still throw
 * NumberFormatException for non-numeric values.
 */
package com.alvato.support.core.exts

import java.util.HashMap

fun HashMap<String, String>.optString(key: String, def: String = ""): String {
    return this[key] ?: def
}

fun HashMap<String, String>.optInt(key: String, defValue: Int = 0): Int {
    return this[key]?.toInt() ?: defValue
}

fun HashMap<String, String>.optLong(key: String, defValue: Long = 0): Long {
    return this[key]?.toLong() ?: defValue
}

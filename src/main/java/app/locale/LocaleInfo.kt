/*
 * Holds one selectable language; label reads like "English (en)".
 */
package app.locale

import java.util.Locale

class LocaleInfo {
    var displayName: String = ""
    var locale: Locale = Locale.getDefault()
    var code: String = ""

    val label: String
        get() = "$displayName ($code)"
}

/*
 * Builds the sorted list of selectable languages from the languages string array. Each entry gets
 * a Locale and a display name written in that locale's own language.
 */
package app.locale

import android.content.Context
import com.alvato.applock.R
import com.alvato.support.core.exts.toFirstUpperCase
import java.util.Locale

object LanguageLoader {
    fun loadLanguages(ctx: Context): List<LocaleInfo> {
        val locales = mutableListOf<LocaleInfo>()
        val codes = ctx.resources.getStringArray(R.array.languages).toMutableList()
        codes.sortWith(LanguageComparator)

        codes.forEach { code ->
            val langCode = code.substring(0, 2)
            val countryCode = if (code.length == 5) {
                code.substring(3, 5)
            } else {
                null
            }

            val locale = if (countryCode == null) {
                Locale(langCode)
            } else {
                Locale(langCode, countryCode)
            }

            LocaleInfo().apply {
                this.code = code
                // Naming the locale in itself means Locale("fr") gives français rather than
                // French.
                this.displayName = locale.getDisplayName(locale).toFirstUpperCase()
                this.locale = locale
            }.also {
                locales.add(it)
            }
        }

        return locales
    }
}

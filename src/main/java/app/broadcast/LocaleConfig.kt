/*
 * Stores a language value and a "language,country" locale text in the private sp_locale_config
 * preferences of GlobalApp.app, and applies that text to a Resources object. The two keys are
 * independent: applyResources reads only the text written by setLocaleText, so setLanguage alone
 * leaves the applied locale unchanged.
 */
package app.broadcast

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.alvato.applock.app.GlobalApp
import java.util.Locale

object LocaleConfig {
    fun getLanguage(): String {
        return GlobalApp.app
            .getSharedPreferences("sp_locale_config", Context.MODE_PRIVATE)
            .getString("applock_language", "") ?: ""
    }

    fun setLanguage(language: String) {
        GlobalApp.app
            .getSharedPreferences("sp_locale_config", Context.MODE_PRIVATE)
            .edit()
            .putString("applock_language", language)
            .apply()
    }

    fun setLocaleText(text: String) {
        GlobalApp.app
            .getSharedPreferences("sp_locale_config", Context.MODE_PRIVATE)
            .edit()
            .putString("applock_locale_text", text)
            .apply()
    }

    /**
     * Puts the stored "language,country" locale on res; with none stored, the system's locale.
     */
    fun applyResources(res: Resources) {
        val text = GlobalApp.app.getSharedPreferences("sp_locale_config", Context.MODE_PRIVATE).getString("applock_locale_text", "") ?: ""
        val config = Configuration(res.configuration)
        // The text is split at its first comma, so "pt,BR" becomes Locale("pt", "BR"), while "fr"
        // with no comma gets an empty country from substringAfter's default.
        config.setLocale(if (text.isEmpty()) Resources.getSystem().configuration.locales[0] else Locale(text.substringBefore(","), text.substringAfter(",", "")))
        res.updateConfiguration(config, res.displayMetrics)
    }
}

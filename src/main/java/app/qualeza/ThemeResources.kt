/*
 * Maps a theme selection number and a cover style to Android style resource IDs and a primary
 * color, for use when theming activities. Every list builder returns a new 16-entry list ordered
 * by theme number, from the unnumbered base entry through number 15, so one index picks the same
 * theme's variant in every list. getPrimaryColor combines the dark-mode check, the stored
 * selection index and the color list to choose one resolved color. getThemeStyleId picks a list by
 * cover style, then indexes it with a number the caller supplies, while getDarkThemeStyle returns
 * a single dark style for each cover style whatever the index. The object holds no state; the only
 * outside inputs are AppPreferences and the Context passed in.
 */
package app.qualeza

import android.content.Context
import android.os.Build
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.annotation.StyleRes
import app.broadcast.AppPreferences
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.isIndexOut

object ThemeResources {
    /**
     * Returns true only when both checks hold: the device runs Lollipop or later, and
     * AppPreferences reports dark mode on. Any other combination gives false, and getPrimaryColor
     * then uses the stored theme index.
     */
    fun supportsDynamicColor(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppPreferences.getThemeDarkMode()) {
            true
        } else {
            false
        }
    }

    @ColorInt
    fun getPrimaryColor(ctx: Context): Int {
        // When the check passes, the user's selected index is ignored and theme 0's primary color
        // is returned. This skips resolving the full color list.
        if (supportsDynamicColor()){
            return ctx.getColorCompat(R.color.colorPrimaryTheme0)
        }
        // Builds and resolves all 16 colors on every call just to read one of them, so any cost of
        // getColorCompat is paid 16 times per lookup.
        val colors = getPrimaryColors(ctx)
        val index = AppPreferences.getThemeSelectIndex()
        // A stored index that isIndexOut rejects for this list falls back to theme 0 instead of
        // throwing. For example, with dark mode off and a stored index of 3, the result is the
        // resolved colorPrimaryTheme3; a rejected index gives colorPrimaryTheme0.
        return if (colors.isIndexOut(index)) {
            ctx.getColorCompat(R.color.colorPrimaryTheme0)
        } else {
            colors[index]
        }
    }

    /**
     * Returns resolved color ints, not resource IDs, so the result depends on the Context passed
     * in. Position i holds colorPrimaryTheme i. Adding a theme means appending here and in every
     * style list below at the same position, or indexes will pair mismatched entries.
     */
    fun getPrimaryColors(ctx: Context): List<Int> = arrayListOf<Int>().apply {
        add(ctx.getColorCompat(R.color.colorPrimaryTheme0))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme1))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme2))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme3))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme4))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme5))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme6))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme7))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme8))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme9))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme10))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme11))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme12))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme13))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme14))
        add(ctx.getColorCompat(R.color.colorPrimaryTheme15))
    }

    /**
     * Returns the base style per theme; position 0 is the unnumbered AppTheme and position i is
     * AppTheme i. getThemeStyleId falls back to this list for any cover style its when does not
     * name.
     */
    fun getAppThemeStyles(): List<Int> = arrayListOf<Int>().apply {
        add(R.style.AppTheme)
        add(R.style.AppTheme1)
        add(R.style.AppTheme2)
        add(R.style.AppTheme3)
        add(R.style.AppTheme4)
        add(R.style.AppTheme5)
        add(R.style.AppTheme6)
        add(R.style.AppTheme7)
        add(R.style.AppTheme8)
        add(R.style.AppTheme9)
        add(R.style.AppTheme10)
        add(R.style.AppTheme11)
        add(R.style.AppTheme12)
        add(R.style.AppTheme13)
        add(R.style.AppTheme14)
        add(R.style.AppTheme15)
    }

    /**
     * Serves the COMMON_TRANSLUCENT cover style in getThemeStyleId. Entries are in the same theme
     * order as the other lists.
     */
    fun getCommonTranslationStyles(): List<Int> = arrayListOf<Int>().apply {
        add(R.style.AppTheme_Activity_Common_Translation)
        add(R.style.AppTheme1_Activity_Common_Translation)
        add(R.style.AppTheme2_Activity_Common_Translation)
        add(R.style.AppTheme3_Activity_Common_Translation)
        add(R.style.AppTheme4_Activity_Common_Translation)
        add(R.style.AppTheme5_Activity_Common_Translation)
        add(R.style.AppTheme6_Activity_Common_Translation)
        add(R.style.AppTheme7_Activity_Common_Translation)
        add(R.style.AppTheme8_Activity_Common_Translation)
        add(R.style.AppTheme9_Activity_Common_Translation)
        add(R.style.AppTheme10_Activity_Common_Translation)
        add(R.style.AppTheme11_Activity_Common_Translation)
        add(R.style.AppTheme12_Activity_Common_Translation)
        add(R.style.AppTheme13_Activity_Common_Translation)
        add(R.style.AppTheme14_Activity_Common_Translation)
        add(R.style.AppTheme15_Activity_Common_Translation)
    }

    /**
     * Serves COMMON_FADE. It holds 16 entries in theme order, matching the other lists position
     * for position.
     */
    fun getCommonFadeStyles(): List<Int> = arrayListOf<Int>().apply {
        add(R.style.AppTheme_Activity_Common_Fade)
        add(R.style.AppTheme1_Activity_Common_Fade)
        add(R.style.AppTheme2_Activity_Common_Fade)
        add(R.style.AppTheme3_Activity_Common_Fade)
        add(R.style.AppTheme4_Activity_Common_Fade)
        add(R.style.AppTheme5_Activity_Common_Fade)
        add(R.style.AppTheme6_Activity_Common_Fade)
        add(R.style.AppTheme7_Activity_Common_Fade)
        add(R.style.AppTheme8_Activity_Common_Fade)
        add(R.style.AppTheme9_Activity_Common_Fade)
        add(R.style.AppTheme10_Activity_Common_Fade)
        add(R.style.AppTheme11_Activity_Common_Fade)
        add(R.style.AppTheme12_Activity_Common_Fade)
        add(R.style.AppTheme13_Activity_Common_Fade)
        add(R.style.AppTheme14_Activity_Common_Fade)
        add(R.style.AppTheme15_Activity_Common_Fade)
    }

    /**
     * Serves COMMON_POPUP. It holds 16 entries in theme order, matching the other lists.
     */
    fun getCommonPopupStyles(): List<Int> = arrayListOf<Int>().apply {
        add(R.style.AppTheme_Activity_Common_Popup)
        add(R.style.AppTheme1_Activity_Common_Popup)
        add(R.style.AppTheme2_Activity_Common_Popup)
        add(R.style.AppTheme3_Activity_Common_Popup)
        add(R.style.AppTheme4_Activity_Common_Popup)
        add(R.style.AppTheme5_Activity_Common_Popup)
        add(R.style.AppTheme6_Activity_Common_Popup)
        add(R.style.AppTheme7_Activity_Common_Popup)
        add(R.style.AppTheme8_Activity_Common_Popup)
        add(R.style.AppTheme9_Activity_Common_Popup)
        add(R.style.AppTheme10_Activity_Common_Popup)
        add(R.style.AppTheme11_Activity_Common_Popup)
        add(R.style.AppTheme12_Activity_Common_Popup)
        add(R.style.AppTheme13_Activity_Common_Popup)
        add(R.style.AppTheme14_Activity_Common_Popup)
        add(R.style.AppTheme15_Activity_Common_Popup)
    }

    /**
     * Serves COMMON_NONE. It holds 16 entries in theme order, matching the other lists.
     */
    fun getCommonNoneStyles(): List<Int> = arrayListOf<Int>().apply {
        add(R.style.AppTheme_Activity_Common_None)
        add(R.style.AppTheme1_Activity_Common_None)
        add(R.style.AppTheme2_Activity_Common_None)
        add(R.style.AppTheme3_Activity_Common_None)
        add(R.style.AppTheme4_Activity_Common_None)
        add(R.style.AppTheme5_Activity_Common_None)
        add(R.style.AppTheme6_Activity_Common_None)
        add(R.style.AppTheme7_Activity_Common_None)
        add(R.style.AppTheme8_Activity_Common_None)
        add(R.style.AppTheme9_Activity_Common_None)
        add(R.style.AppTheme10_Activity_Common_None)
        add(R.style.AppTheme11_Activity_Common_None)
        add(R.style.AppTheme12_Activity_Common_None)
        add(R.style.AppTheme13_Activity_Common_None)
        add(R.style.AppTheme14_Activity_Common_None)
        add(R.style.AppTheme15_Activity_Common_None)
    }

    /**
     * Serves TRANSLUCENT in getThemeStyleId. It holds 16 entries in theme order.
     */
    fun getTranslucentStyles(): List<Int> = arrayListOf<Int>().apply {
        add(R.style.AppTheme_Activity_Translucent)
        add(R.style.AppTheme1_Activity_Translucent)
        add(R.style.AppTheme2_Activity_Translucent)
        add(R.style.AppTheme3_Activity_Translucent)
        add(R.style.AppTheme4_Activity_Translucent)
        add(R.style.AppTheme5_Activity_Translucent)
        add(R.style.AppTheme6_Activity_Translucent)
        add(R.style.AppTheme7_Activity_Translucent)
        add(R.style.AppTheme8_Activity_Translucent)
        add(R.style.AppTheme9_Activity_Translucent)
        add(R.style.AppTheme10_Activity_Translucent)
        add(R.style.AppTheme11_Activity_Translucent)
        add(R.style.AppTheme12_Activity_Translucent)
        add(R.style.AppTheme13_Activity_Translucent)
        add(R.style.AppTheme14_Activity_Translucent)
        add(R.style.AppTheme15_Activity_Translucent)
    }

    /**
     * Serves TRANSLUCENT_FADE. It holds 16 entries in theme order.
     */
    fun getTranslucentFadeStyles(): List<Int> = arrayListOf<Int>().apply {
        add(R.style.AppTheme_Activity_Translucent_Fade)
        add(R.style.AppTheme1_Activity_Translucent_Fade)
        add(R.style.AppTheme2_Activity_Translucent_Fade)
        add(R.style.AppTheme3_Activity_Translucent_Fade)
        add(R.style.AppTheme4_Activity_Translucent_Fade)
        add(R.style.AppTheme5_Activity_Translucent_Fade)
        add(R.style.AppTheme6_Activity_Translucent_Fade)
        add(R.style.AppTheme7_Activity_Translucent_Fade)
        add(R.style.AppTheme8_Activity_Translucent_Fade)
        add(R.style.AppTheme9_Activity_Translucent_Fade)
        add(R.style.AppTheme10_Activity_Translucent_Fade)
        add(R.style.AppTheme11_Activity_Translucent_Fade)
        add(R.style.AppTheme12_Activity_Translucent_Fade)
        add(R.style.AppTheme13_Activity_Translucent_Fade)
        add(R.style.AppTheme14_Activity_Translucent_Fade)
        add(R.style.AppTheme15_Activity_Translucent_Fade)
    }

    /**
     * Serves TRANSLUCENT_NONE. It holds 16 entries in theme order.
     */
    fun getTranslucentNoneStyles(): List<Int> = arrayListOf<Int>().apply {
        add(R.style.AppTheme_Activity_Translucent_None)
        add(R.style.AppTheme1_Activity_Translucent_None)
        add(R.style.AppTheme2_Activity_Translucent_None)
        add(R.style.AppTheme3_Activity_Translucent_None)
        add(R.style.AppTheme4_Activity_Translucent_None)
        add(R.style.AppTheme5_Activity_Translucent_None)
        add(R.style.AppTheme6_Activity_Translucent_None)
        add(R.style.AppTheme7_Activity_Translucent_None)
        add(R.style.AppTheme8_Activity_Translucent_None)
        add(R.style.AppTheme9_Activity_Translucent_None)
        add(R.style.AppTheme10_Activity_Translucent_None)
        add(R.style.AppTheme11_Activity_Translucent_None)
        add(R.style.AppTheme12_Activity_Translucent_None)
        add(R.style.AppTheme13_Activity_Translucent_None)
        add(R.style.AppTheme14_Activity_Translucent_None)
        add(R.style.AppTheme15_Activity_Translucent_None)
    }

    /**
     * Picks the style list for the cover style, then indexes it with the caller's value rather
     * than the stored preference. For example, COMMON_FADE with index 2 yields
     * AppTheme2_Activity_Common_Fade.
     */
    @StyleRes
    fun getThemeStyleId(type: CoverStyle, @IntRange(from = 0, to = 11) index: Int): Int {
        // Each branch builds a new list, so only the chosen list is created. Any cover style not
        // named here, including values added to CoverStyle later, gets the base AppTheme list.
        val styles = when (type) {
            CoverStyle.TRANSLUCENT -> getTranslucentStyles()
            CoverStyle.TRANSLUCENT_FADE -> getTranslucentFadeStyles()
            CoverStyle.TRANSLUCENT_NONE -> getTranslucentNoneStyles()
            CoverStyle.COMMON_TRANSLUCENT -> getCommonTranslationStyles()
            CoverStyle.COMMON_FADE -> getCommonFadeStyles()
            CoverStyle.COMMON_POPUP -> getCommonPopupStyles()
            CoverStyle.COMMON_NONE -> getCommonNoneStyles()
            else -> getAppThemeStyles()
        }
        // When isIndexOut rejects the index, the result is -1 instead of an exception. Callers
        // must check for -1 before passing the value on as a style resource.
        return if (styles.isIndexOut(index)) -1 else styles[index]
    }

    @StyleRes
    fun getDarkThemeStyle(type: CoverStyle): Int {
        // Has no index parameter, so every theme number shares one dark style per cover style. The
        // cases mirror the branches of getThemeStyleId, with the same else fallback to the base
        // AppThemeDark.
        return when (type) {
            CoverStyle.TRANSLUCENT -> R.style.AppThemeDark_Activity_Translucent
            CoverStyle.TRANSLUCENT_FADE -> R.style.AppThemeDark_Activity_Translucent_Fade
            CoverStyle.TRANSLUCENT_NONE -> R.style.AppThemeDark_Activity_Translucent_None
            CoverStyle.COMMON_TRANSLUCENT -> R.style.AppThemeDark_Activity_Common_Translation
            CoverStyle.COMMON_FADE -> R.style.AppThemeDark_Activity_Common_Fade
            CoverStyle.COMMON_POPUP -> R.style.AppThemeDark_Activity_Common_Popup
            CoverStyle.COMMON_NONE -> R.style.AppThemeDark_Activity_Common_None
            else -> R.style.AppThemeDark
        }
    }
}

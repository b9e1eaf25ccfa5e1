package com.alvato.applock.ui.vault.controller

import com.alvato.applock.modules.vault.SMedia

/**
 * The screen hosting media pages (BaseMediaFragment): pages ask it which media is on screen and
 * tell it when the chrome or the slideshow should change.
 */
interface MediaParent {
    /** True while the host shows its chrome over the page. */
    fun isSelecting(): Boolean

    /** The media of the page on screen. */
    fun getCurrent(): SMedia?

    /** A tap on the page: toggles the chrome. */
    fun resetSelection()

    /** The user acted on the page: a running slideshow stops. */
    fun refreshSelection()

    /** The page's own controls went away: the chrome hides too. */
    fun refresh()

    /** The page's own controls came up: the chrome shows too. */
    fun notifyChanged()
}

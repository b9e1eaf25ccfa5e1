package com.alvato.applock.ui.boost.view

/**
 * Each call returns a new CircleElement with default fields.
 */
internal object CircleElementFactory : () -> BaseAnimeView.CircleElement {
    override fun invoke(): BaseAnimeView.CircleElement {
        return BaseAnimeView.CircleElement()
    }
}

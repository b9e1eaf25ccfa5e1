/*
 * Returns a new default CircleElement each time it is called as a factory function.
 */
package com.alvato.applock.ui.boost.view

internal object AltCircleElementFactory : () -> BaseAnimeView.CircleElement {
    override fun invoke(): BaseAnimeView.CircleElement {
        return BaseAnimeView.CircleElement()
    }
}

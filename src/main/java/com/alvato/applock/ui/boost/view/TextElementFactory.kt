/*
 * Returns a new default TextElement each time it is called as a factory function.
 */
package com.alvato.applock.ui.boost.view

internal object TextElementFactory : () -> BaseAnimeView.TextElement {
    override fun invoke(): BaseAnimeView.TextElement {
        return BaseAnimeView.TextElement()
    }
}

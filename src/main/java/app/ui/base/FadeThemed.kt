package app.ui.base

/** Tags a screen shown with a fade theme; it declares nothing. */
interface FadeThemed

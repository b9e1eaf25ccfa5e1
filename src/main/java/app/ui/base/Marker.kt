package app.ui.base

/** Tags a screen of the app's own flows; it declares nothing. */
interface Marker

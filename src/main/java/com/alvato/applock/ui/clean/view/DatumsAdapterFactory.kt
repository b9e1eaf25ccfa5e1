/*
 * Builds a fresh AppDatumAdapter tied to the given view on each call.
 */
package com.alvato.applock.ui.clean.view

internal class DatumsAdapterFactory(private val view: CLKindAppDatumsView) : () -> CLKindAppDatumsView.AppDatumAdapter {
    override fun invoke(): CLKindAppDatumsView.AppDatumAdapter {
        return view.AppDatumAdapter()
    }

}

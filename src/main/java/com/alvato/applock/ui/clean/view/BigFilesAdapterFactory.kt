/*
 * Builds a fresh BigFileAdapter tied to the given view on each call.
 */
package com.alvato.applock.ui.clean.view

internal class BigFilesAdapterFactory(private val view: CLKindBigFilesView) : () -> CLKindBigFilesView.BigFileAdapter {
    override fun invoke(): CLKindBigFilesView.BigFileAdapter {
        return view.BigFileAdapter()
    }

}

/*
 * Builds a fresh ApkAdapter tied to the given view on each call.
 */
package com.alvato.applock.ui.clean.view

internal class ApkAdapterFactory(private val view: CLKindApkListView) : () -> CLKindApkListView.ApkAdapter {
    override fun invoke(): CLKindApkListView.ApkAdapter {
        return view.ApkAdapter()
    }

}

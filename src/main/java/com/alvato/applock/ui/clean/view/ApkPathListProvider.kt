/*
 * Returns installed package names, looked up through the view's context on every call.
 */
package com.alvato.applock.ui.clean.view

import app.util.SystemInfoUtils

internal class ApkPathListProvider(private val view: CLKindApkListView) : () -> List<String> {
    override fun invoke(): List<String> {
        return SystemInfoUtils.getInstalledPackageNames(view.context)
    }

}

package com.alvato.applock.ui.clean.view

import app.download.ui.FileItem

/**
 * Returns a new empty mutable list, typed read-only, on each call.
 */
internal object EmptyDatumListFactory : () -> List<FileItem> {
    override fun invoke(): List<FileItem> {
        return mutableListOf()
    }

}

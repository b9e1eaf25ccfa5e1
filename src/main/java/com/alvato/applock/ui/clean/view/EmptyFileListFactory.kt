package com.alvato.applock.ui.clean.view

import app.media.info.MediaInfo

/**
 * Each call hands back a new, empty list of MediaInfo.
 */
internal object EmptyFileListFactory : () -> List<MediaInfo> {
    override fun invoke(): List<MediaInfo> {
        return mutableListOf()
    }

}

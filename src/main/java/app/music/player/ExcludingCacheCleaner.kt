/*
 * Runs a FileScanner pass that hands each found file, with the list fetched from
 * getSupportedMimeTypes, to MediaStoreHelper.scanFileIfSupported; clearCache only starts the scan.
 */
package app.music.player

import android.content.Context
import app.media.info.MediaStoreHelper
import file.scan.FileScanner
import java.io.File

class ExcludingCacheCleaner(ctx: Context): FileScanner(ctx) {

    /**
     * Fetched once on first use and then reused for every later file in the scan.
     */
    private val excludedPaths: List<String> by lazy {
        MediaStoreHelper.getSupportedMimeTypes()
    }

    override fun onFileFound(file: File) {
        super.onFileFound(file)

        MediaStoreHelper.scanFileIfSupported(
            context, file, excludedPaths
        )
    }

    fun clearCache(doEnd: () -> Unit) {
        startScan(doEnd)
    }

}

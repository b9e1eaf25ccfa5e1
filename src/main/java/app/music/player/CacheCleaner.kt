/*
 * Runs a FileScanner pass whose per-file hook also passes each found file to AudioStore.scanFile,
 * with clearCache simply starting that scan and handing over doEnd.
 */
package app.music.player

import android.content.Context
import app.media.info.AudioStore
import file.scan.FileScanner
import java.io.File

class CacheCleaner(ctx: Context): FileScanner(ctx) {

    override fun onFileFound(file: File) {
        super.onFileFound(file)
        AudioStore.scanFile(context, file)
    }

    fun clearCache(doEnd: () -> Unit) {
        startScan(doEnd)
    }

}

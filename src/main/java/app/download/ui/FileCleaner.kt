/*
 * Deletes a list of files on a worker thread, tracking how many bytes remain and updating the
 * media store for each removed path. A subclass calls start first, which totals the sizes and
 * calls onStart. It then calls deleteFiles, which reports each removed file through onProgress and
 * ends with onDeleteFinished unless cancel was called.
 */
package app.download.ui

import android.content.Context
import android.os.SystemClock
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.base.BaseHandler
import app.media.info.MediaFileHelper
import app.media.info.MediaStoreHelper
import app.util.MediaScanner
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

abstract class FileCleaner(private val context: Context) : BaseHandler() {
    protected val cancelFlag: AtomicBoolean by lazy {
        AtomicBoolean(false)
    }

    /**
     * Set by start to the summed lengths of all paths, then lowered by each file that deleteFiles
     * removes; only this class writes it.
     */
    protected var remainingBytes = 0L
        private set

    open fun cancel() {
        cancelFlag.set(true)
    }

    @MainThread
    protected open fun onStart() {

    }

    @WorkerThread
    protected open fun onProgress() {

    }

    @WorkerThread
    protected open fun onDeleteFinished() {

    }

    protected fun deleteFiles(paths: List<String>) {
        try {
            SystemClock.sleep(1000)

            // Spreads about three seconds over the list, so 10 paths give 300 ms per file. An
            // empty list gives an infinite float that converts to Long.MAX_VALUE, but the loop
            // then never runs.
            val interval = (3000f / paths.size).toLong()
            for (path in paths) {
                if (cancelFlag.get()) {
                    break
                }
                val file = File(path)
                // Read before deleting, because a deleted file reports a length of 0.
                val length = file.length()
                // A file that fails to delete and still exists is skipped without lowering
                // remainingBytes; a file that is already gone counts as deleted.
                if (!file.delete() && file.exists()) {
                    continue
                }

                val count = MediaStoreHelper.deleteByPath(context, path)
                // When no media store row matched the path, the file is passed to MediaScanner
                // with the MIME type taken from its path.
                if (count <= 0) {
                    val displayName = MediaFileHelper.getMimeTypeFromPath(path)
                    MediaScanner.scanMediaFile(context, path, displayName)
                }

                remainingBytes -= length
                onProgress()

                SystemClock.sleep(interval)
            }

        } catch (e: Throwable) {
            // An exception ends the loop early, but onDeleteFinished still runs unless cancelFlag
            // is set.
            e.printStackTrace()
        }

        if (cancelFlag.get()) {
            return
        }

        onDeleteFinished()
    }

    open fun start(paths: List<String>) {
        remainingBytes = JunkScanner.sumFileLengths(paths)
        onStart()
    }
}

/*
 * Runs FileCleaner deletions in the background and forwards its start, progress and finish events
 * to an optional listener.
 */
package app.download.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * cancelFlag is cleared once any earlier deletion has finished and set again once deleteFiles returns, so it reads true
 * whenever no deletion is running.
 */
class DownloadPresenter(context: Context) : FileCleaner(context) {
    var listener: DownloadListener? = null
    private var deleteJob: Job? = null


    override fun start(paths: List<String>) {
        super.start(paths)

        // Each new job joins the previous one, so deletions run one after another in call order.
        val previous = deleteJob
        deleteJob = GlobalScope.launch(Dispatchers.Main.immediate) {
            previous?.join()
            cancelFlag.set(false)
            // Deletion runs on the IO dispatcher while the job itself stays on the main thread.
            withContext(Dispatchers.IO) {
                deleteFiles(paths)
            }

            cancelFlag.set(true)
        }

    }

    override fun onProgress() {
        super.onProgress()

        // Posted through handler, unlike onStart, which calls the listener on whatever thread
        // invokes it.
        handler.post {
            listener?.onBytesUpdated(remainingBytes)
        }
    }

    override fun onStart() {
        super.onStart()

        listener?.onSpeedChanged(remainingBytes)
    }

    override fun onDeleteFinished() {
        super.onDeleteFinished()

        handler.post {
            listener?.onTaskDone()
        }
    }
}

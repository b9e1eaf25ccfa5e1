/*
 * Runs the vault backup as a single shared job. The job starts when a local files-changed or
 * album-changed broadcast arrives, but only after registerReceiver has been called. autoStart also
 * runs it when AppPreferences reports a backup is due. startKeep runs on the IO dispatcher while
 * running is set, which makes later start requests return early until the flags are reset on the
 * main thread.
 */
package app.keep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.log.AppLogger
import app.util.PermissionChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KeepJob private constructor() : AbsKeepJob() {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller gets the same instance.
         */
        private val instance: Lazy<KeepJob> = lazy { KeepJob() }

        fun getInstance(): KeepJob {
            return instance.value
        }
    }

    /**
     * Forwards to onReceive2 so that the base handling runs before the action is checked.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onReceive2(context, intent)
        }
    }

    override fun onReceive2(context: Context, intent: Intent) {
        super.onReceive2(context, intent)
        when (intent.action) {
            "com.alvato.applock.ACTION_FILES_CHANGED",
            "com.alvato.applock.ACTION_ALBUM_CHANGED" -> {
                startJob()
            }
        }
    }

    override fun startJob() {
        super.startJob()
        val TAG = "KeepJob"
        AppLogger.i(TAG, "startJob")
        if (!PermissionChecker.hasStoragePermission(app)) {
            AppLogger.i(TAG, "Not Storage Pms")
            return
        }
        // A start request made while a backup is running returns here.
        if (running.get()) return

        running.set(true)
        // Clears any earlier cancel so that it does not stop the new run at once.
        cancelled.set(false)
        GlobalScope.launch(Dispatchers.IO) {
            startKeep()
            // The flags are reset only after startKeep returns, whether it finished or was
            // cancelled.
            withContext(Dispatchers.Main) {
                running.set(false)
                cancelled.set(false)
            }
        }
    }

    override fun autoStart() {
        super.autoStart()
        val TAG = "KeepJob"
        AppLogger.i(TAG, "autoStart")
        if (running.get()) return
        if (AppPreferences.isAutoKeepDue() && PermissionChecker.hasStoragePermission(app)) {
            // The time is stamped before starting, so a later autoStart waits until the next due
            // time.
            AppPreferences.setAutoKeepTime()
            startJob()
        }
    }

    fun registerReceiver() {
        val filter = IntentFilter().apply {
            addAction("com.alvato.applock.ACTION_FILES_CHANGED")
            addAction("com.alvato.applock.ACTION_ALBUM_CHANGED")
        }

        LocalBroadcaster.registerReceiver2(receiver, filter)
    }
}

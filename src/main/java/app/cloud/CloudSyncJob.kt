/*
 * Runs cloud sync as one shared job that reacts to local broadcasts and forwards progress to
 * listeners and system notifications. Requests come in through onStart, onStop, onResume and the
 * receiver. Each returns early unless errorFlag is set, and uploadFlag lets only one background
 * task run at a time. A request made while a task is running sets pauseFlag instead, and the
 * finishing task then starts a single onStop run. The overridden upload callbacks hand listener
 * and notification work to handler, and the progress field carries the batch size from
 * onUploadBegin into each progress notification.
 */
package app.cloud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.format.Formatter
import androidx.annotation.MainThread
import app.broadcast.LocalBroadcaster
import app.broadcast.NotificationHelper
import app.log.AppLogger
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.CallbackAsyncTask
import com.alvato.support.core.exts.executeSafe as executeSafely

/**
 * The constructor is private and the companion's lazy instance is the only way to get one, so the
 * receiver in init is registered once.
 */
class CloudSyncJob private constructor(): AbsCloudJob() {

    /**
     * Holds the count passed to onUploadBegin, which notifyProgress uses as its total. It is reset
     * to 0 when an upload finishes or fails.
     */
    private var progress: Int = 0

    private val changeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onReceive2(context, intent)
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction("com.alvato.applock.ACTION_FILES_CHANGED")
            addAction("com.alvato.applock.ACTION_ALBUM_CHANGED")
            addAction("com.alvato.applock.ACTION_NET_STATE_CHANGED")
            addAction("com.alvato.applock.ACTION_GOOGLE_AUTH_ERROR")
        }

        LocalBroadcaster.registerReceiver2(changeReceiver, filter)
        // errorFlag starts from the saved auto-sync preference, so with auto sync off every start
        // request returns early until onFinish sets it.
        errorFlag.set(CloudPrefs.isAutoSync(appInstance))
    }

    override fun onSyncBegin() {
        super.onSyncBegin()

        // Listener calls and notifications are posted to handler because the notify
        // methods are marked @MainThread.
        handler.post {
            LocalBroadcaster.sendCloudTaskFinish()
        }
    }

    override fun onMediaSynced(file: SMedia) {
        super.onMediaSynced(file)

        handler.post {
            listeners.forEach {
                it.onMediaAdded(file)
            }
        }
    }

    override fun onMediaProgress(media: SMedia) {
        super.onMediaProgress(media)

        handler.post {
            notifyProgress(media)

            listeners.forEach {
                it.onMediaUploaded(media)
            }
        }
    }

    override fun onBeforeUpload(media: SMedia) {
        super.onBeforeUpload(media)

        handler.post {
            notifyProgress(media)

            listeners.forEach {
                it.onMediaUploadStarted(media)
            }
        }
    }

    override fun onUploadDone() {
        super.onUploadDone()

        // The count is cleared before the cancel check, so a cancelled upload also leaves it at 0
        // but posts no completion notice or listener call.
        progress = 0

        if (cancelFlag.get()) {
            return
        }

        handler.post {
            notifyUploadStarted()

            listeners.forEach {
                it.onUploadFinished()
            }
        }
    }

    override fun onUploadFailed(errCode: Int) {
        super.onUploadFailed(errCode)

        progress = 0

        // Unlike onUploadDone, failures are reported even when cancelFlag is set.
        handler.post {
            notifyUploadFailed(errCode)

            listeners.forEach {
                it.onUploadError(errCode)
            }
        }
    }

    override fun onUploadStep(step: Int) {
        super.onUploadStep(step)

    }

    override fun onUploadBegin(max: Int) {
        super.onUploadBegin(max)

        // Stored before the cancel check, so the total is kept even when listeners are not told
        // about it.
        progress = max

        if (cancelFlag.get()) {
            return
        }

        handler.post {
            listeners.forEach {
                it.onProgress(max)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        AppLogger.d("CloudJob", "startPush")
        // While the job is disabled nothing runs, and pauseFlag is left unchanged.
        if (!errorFlag.get()) {
            return
        }

        // A request that arrives while a task is running is not queued on its own. It collapses
        // into pauseFlag, which the finishing task turns into one onStop run.
        if (uploadFlag.get()) {
            pauseFlag.set(true)
            return
        }

        // The flags are set on the calling thread before the task is submitted, so a request that
        // arrives just after sees uploadFlag and takes the pause path.
        uploadFlag.set(true)
        cancelFlag.set(false)

        val task = CallbackAsyncTask<Any, Any, Int>().apply {
            setPreExecuteBlock {

            }
            setBackgroundBlock {
                doStartPush()
            }
            // The flags are cleared before pauseFlag is checked, so the follow-up onStop call
            // below can pass its own uploadFlag check.
            setPostExecuteBlock {
                uploadFlag.set(false)
                cancelFlag.set(false)

                LocalBroadcaster.sendCloudSyncFinish()

                if (!pauseFlag.get()) {
                    return@setPostExecuteBlock
                }

                pauseFlag.set(false)
                onStop()
            }
        }

        task.executeSafely(GlobalApp.instance.executor)
    }

    /**
     * Uses the same gating and coalescing as onStart, but the background step is doStartSync.
     */
    override fun onStop() {
        super.onStop()

        AppLogger.d("CloudJob", "startSync")
        if (!errorFlag.get()) {
            return
        }

        if (uploadFlag.get()) {
            pauseFlag.set(true)
            return
        }

        uploadFlag.set(true)
        cancelFlag.set(false)

        val task = CallbackAsyncTask<Any, Any, Int>().apply {
            setPreExecuteBlock {

            }
            setBackgroundBlock {
                doStartSync()
            }
            setPostExecuteBlock {
                uploadFlag.set(false)
                cancelFlag.set(false)

                LocalBroadcaster.sendCloudSyncFinish()

                if (!pauseFlag.get()) {
                    return@setPostExecuteBlock
                }

                pauseFlag.set(false)
                onStop()
            }
        }

        task.executeSafely(GlobalApp.instance.executor)
    }

    @MainThread
    fun notifyUploadFailed(errCode: Int) {
        val title = appInstance.getString(R.string.upload_failed_msg)
        val subTitle = CloudUtils.errorMessage(appInstance, errCode)
        // An error code with no message clears the upload notification instead of showing a
        // reminder with an empty subtitle.
        if (subTitle.isEmpty()) {
            NotificationHelper.cancelUploadNotification(appInstance)
            return
        }

        NotificationHelper.showUploadReminder(appInstance, title, subTitle)
    }

    @MainThread
    fun notifyProgress(media: SMedia) {
        val total = media.obtainRealFSize(appInstance)
        val completed = media.aptLength
        // aptIndex is zero-based, so the first file shows as 1.
        val count = media.aptIndex + 1
        val extra = Formatter.formatFileSize(appInstance, completed) + "/" + Formatter.formatFileSize(appInstance, total)

        // Gives the current file's progress in thousandths: 512 KB of 2048 KB gives 0.25 * 1000 =
        // 250. This local shadows the field, which is passed separately as the total file count.
        val progress = (completed.toFloat() / total * 1000).toInt()
        NotificationHelper.showUploadProgress(appInstance, this.progress, count, progress, extra)
    }

    @MainThread
    fun notifyUploadStarted() {
        val notificationHelper = NotificationHelper
        notificationHelper.cancelUploadNotification(appInstance)

        val title = appInstance.getString(R.string.photos_uploadtoalbum_upload)
        val subTitle = appInstance.getString(R.string.photos_uploadtoalbum_upload_complete)
        notificationHelper.showUploadReminder(appInstance, title, subTitle)
    }

    override fun onReceive2(context: Context, intent: Intent) {
        super.onReceive2(context, intent)

        when (intent.action) {
            "com.alvato.applock.ACTION_FILES_CHANGED" -> {
                // Resetting the stamp makes isSyncDue true for the next onResume. The running task
                // is then cancelled and an onStop run is requested, which coalesces through
                // pauseFlag if the old task has not finished yet.
                CloudPrefs.setAutoSyncTime(appInstance, 0L)

                cancel()
                onStop()
            }
            "com.alvato.applock.ACTION_ALBUM_CHANGED" -> {
                onStart()
            }
            "com.alvato.applock.ACTION_NET_STATE_CHANGED" -> {
                // A network change only starts work when no task is running and checkState returns
                // 0.
                if (!uploadFlag.get()) {
                    if (checkState() == 0) {
                        onStart()
                    }
                }
            }
            "com.alvato.applock.ACTION_GOOGLE_AUTH_ERROR" -> onError()
        }
    }

    override fun onResume() {
        super.onResume()

        AppLogger.d("CloudJob", "autoSync")
        if (!errorFlag.get()) {
            return
        }

        if (uploadFlag.get()) {
            return
        }

        // The stamp is written before the run, so further resumes within the hour fall through to
        // onStart.
        if (CloudPrefs.isSyncDue(appInstance) && CloudUtils.isAutoSyncEnabled(appInstance)) {
            CloudPrefs.setAutoSyncTime(appInstance)
            onStop()
            return
        }

        onStart()
    }

    override fun cancel() {
        super.cancel()

        NotificationHelper.cancelUploadNotification(appInstance)
    }

    override fun onError() {
        super.onError()

        // Turns off both the in-memory gate and the stored preference, so init restores the
        // disabled state after a restart until onFinish runs.
        errorFlag.set(false)

        CloudPrefs.setAutoSync(appInstance, false)

        cancel()

        listeners.forEach {
            it.onSyncDisabled()
        }

        LocalBroadcaster.sendCloudSyncClosed()
    }

    override fun onFinish() {
        super.onFinish()

        // Re-enables the gate, zeroes the auto-sync stamp and removes the sync tag, so the onStop
        // run below starts with no stored tag and the next isSyncDue returns true.
        errorFlag.set(true)

        CloudPrefs.setAutoSync(appInstance, true)
        CloudPrefs.setAutoSyncTime(appInstance, 0L)
        CloudPrefs.clearSyncTag(appInstance)

        listeners.forEach {
            it.onSyncEnabled()
        }

        onStop()
    }

    companion object {
        /**
         * lazy uses synchronized initialization by default, so concurrent first calls still build
         * and register a single instance.
         */
        val instance: CloudSyncJob by lazy {
            CloudSyncJob()
        }

        fun get(): CloudSyncJob = instance
    }

}

/*
 * Receives JobScheduler callbacks and moves each job onto a Handler message. There, job 101 starts
 * work through JobSchedulerHelper, and every job is then marked finished without rescheduling.
 * Exceptions in onCreate and in job handling are printed instead of propagated.
 */
package com.alvato.applock.service

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Message
import app.helper.JobSchedulerHelper
import app.log.Logger

@TargetApi(21)
class QMJobService : JobService() {
    protected val handler by lazy {
        Handler(Handler.Callback { msg ->
            try {
                handleJob(msg)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            true
        })
    }

    private fun handleJob(msg: Message) {
        try {
            // obj holds the JobParameters set in onStartJob; any other type throws, and the error
            // is only printed.
            val jobParams = msg.obj as JobParameters
            if (jobParams.jobId == 101) {
                JobSchedulerHelper.startJobSafely(this)
            }
            // jobFinished is called on API 21 and above.
            if (Build.VERSION.SDK_INT >= 21) {
                // false tells JobScheduler not to reschedule this job.
                jobFinished(jobParams, false)
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    override fun onCreate() {
        try {
            super.onCreate()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        Logger.AppLogger.log("MyJobService", " onStartJob: " + params.jobId)
        val message = Message.obtain(handler, 0)
        message.obj = params
        handler.sendMessage(message)
        // Returning true keeps the job open until jobFinished runs from the handler.
        return true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return 1
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Logger.AppLogger.log("MyJobService", " onStopJob: " + params.jobId)
        // Pending job messages are dropped; returning true asks JobScheduler to retry the stopped
        // job.
        handler.removeCallbacksAndMessages(null)
        return true
    }
}

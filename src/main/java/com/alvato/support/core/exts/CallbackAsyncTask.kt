/*
 * An AsyncTask whose pre-execute, background and post-execute steps are lambdas set before the
 * task is started. Each lambda runs inside a try, so a throwable is printed rather than ending the
 * task. The background lambda gets the task itself paired with the params, and what it returns is
 * passed to the post-execute lambda.
 */
package com.alvato.support.core.exts

import android.os.AsyncTask

open class CallbackAsyncTask<Params, Progress, Result> : AsyncTask<Params, Progress, Result>() {
    private var backgroundBlock: ((Pair<CallbackAsyncTask<Params, Progress, Result>, Array<out Params>>) -> Result)? = null
    private var postExecuteBlock: ((Result) -> Unit)? = null
    private var preExecuteBlock: (() -> Unit)? = null

    fun setBackgroundBlock(block: ((Pair<CallbackAsyncTask<Params, Progress, Result>, Array<out Params>>) -> Result)?) {
        backgroundBlock = block
    }

    fun setPostExecuteBlock(block: (Result) -> Unit) {
        postExecuteBlock = block
    }

    fun setPreExecuteBlock(block: () -> Unit) {
        preExecuteBlock = block
    }

    /**
     * Both an unset block and a throwing block give null, so the post-execute block must cope with
     * a null result.
     */
    override fun doInBackground(vararg params: Params): Result? {
        return try {
            backgroundBlock?.invoke(Pair(this, params))
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    override fun onPostExecute(result: Result) {
        super.onPostExecute(result)
        try {
            postExecuteBlock?.invoke(result)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        try {
            preExecuteBlock?.invoke()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/*
 * Starts an AsyncTask on a caller-chosen executor and never lets a throwable escape; executeSafely
 * is the same call under a second name.
 */
package com.alvato.support.core.exts

import android.os.AsyncTask
import java.util.concurrent.Executor

fun<Params, Progress, Result>AsyncTask<Params, Progress, Result>.executeSafe(exec: Executor, vararg params: Params){
    try {
        // A task that is already running or finished throws IllegalStateException here, and it is
        // only printed.
        this.executeOnExecutor(exec, *params)
    }catch (e: Throwable){
        e.printStackTrace()
    }
}

fun <Params, Progress, Result> AsyncTask<Params, Progress, Result>.executeSafely(exec: Executor, vararg params: Params) =
    executeSafe(exec, *params)

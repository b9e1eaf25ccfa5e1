/*
 * Forwards to android.util.Log: log and debug both go to d at debug level, and info goes to i at
 * info level, with nothing filtered or formatted here.
 */
package app.log

import android.util.Log

/** The app's one logger; AppLogger and Logger.AppLogger name the same object. */
object Logger {
    val AppLogger get() = this

    fun log(tag: String, msg: String) = d(tag, msg)

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun debug(tag: String, msg: String) = d(tag, msg)

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun info(tag: String, msg: String) = i(tag, msg)
}

typealias AppLogger = Logger

/*
 * Extensions usable on any object: a main-thread check, a reflective copy of fields into a Bundle,
 * toasts shown through the app instance, and a wrapper that runs a block and logs failures.
 */
package com.alvato.support.core.exts

import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import app.base.BaseApp

val Any.isMainThread: Boolean
    get() {
        // True only when the calling thread's looper is the main looper. Threads with no looper
        // get null and so report false.
        return Looper.getMainLooper() == Looper.myLooper()
    }

fun Any.toBundle(): Bundle {
    val bundle = Bundle()

    // declaredFields covers only the runtime class's own fields, not inherited ones.
    val fields =  javaClass.declaredFields

    for (field in fields) {
        // Needed so private fields can be read.
        field.isAccessible = true
        // Null fields are skipped. Types not listed below, such as Char, arrays or nested objects,
        // are dropped without notice.
        val value = field.get(this) ?: continue

        when (value) {
            is Byte ->  bundle.putByte(field.name, value)
            is Double -> bundle.putDouble(field.name, value)
            is Short -> bundle.putShort(field.name, value)
            is Float -> bundle.putFloat(field.name, value)
            is Int -> bundle.putInt(field.name, value)
            is Long -> bundle.putLong(field.name, value)
            is Boolean -> bundle.putBoolean(field.name, value)
            is String -> bundle.putString(field.name, value)
        }
    }

    return bundle
}

fun Any.showToast(text: CharSequence, duration: Int = Toast.LENGTH_LONG) {
    BaseApp.getApp().showToastText(text, duration)
}

fun Any.showToast(@StringRes resId: Int, duration: Int = Toast.LENGTH_LONG) {
    BaseApp.getApp().showToastRes(resId, duration)
}

/**
 * Any throwable from block is printed and swallowed, so the caller cannot tell whether it failed.
 */
fun Any.tryRun(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

fun Any.showTextToast(text: CharSequence) = showToast(text)

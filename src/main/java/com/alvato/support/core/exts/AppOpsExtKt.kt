/*
 * Reads an app-op mode for a uid and package on any API level: unsafeCheckOp on Q and later,
 * deprecated checkOp before that. Any throwable is printed and reported as MODE_ERRORED.
 */
package com.alvato.support.core.exts

import android.annotation.TargetApi
import android.app.AppOpsManager
import android.os.Build

@TargetApi(Build.VERSION_CODES.KITKAT)
fun AppOpsManager.checkOpCompat(op: String, uid: Int, packageName: String): Int {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unsafeCheckOp(op, uid, packageName)
        } else {
            @Suppress("DEPRECATION")
            checkOp(op, uid, packageName)
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        AppOpsManager.MODE_ERRORED
    }
}

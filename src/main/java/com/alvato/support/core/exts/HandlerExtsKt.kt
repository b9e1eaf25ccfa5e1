/*
 * Drops any pending message with the same what code before posting a new delayed one, so repeated
 * calls keep only the latest delay.
 */
package com.alvato.support.core.exts

import android.os.Handler

fun Handler.sendREMD(what: Int, delay: Long) {
    removeMessages(what)
    sendEmptyMessageDelayed(what, delay)
}

fun Handler.replaceDelayedMessage(what: Int, delay: Long) = sendREMD(what, delay)

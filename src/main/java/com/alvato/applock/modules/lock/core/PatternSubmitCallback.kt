/*
 * Callback that hands over a LockOverView when a pattern is submitted.
 */
package com.alvato.applock.modules.lock.core

interface PatternSubmitCallback {
    fun onSubmit(overView: LockOverView)
}

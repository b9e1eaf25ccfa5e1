/*
 * Lazily made single object that reacts to the protection switch. Every change clears the stored
 * last unlocked package, and switching off also calls LockJob's onStop.
 */
package com.alvato.applock.app

import app.broadcast.AppPreferences
import app.lock.applist.LockJob

/**
 * Told when app protection is switched on or off.
 */
class SecurityManager private constructor() {

    companion object {
        private val holder: SecurityManager by lazy { SecurityManager() }

        @JvmStatic
        fun getInstance(): SecurityManager = holder
    }

    /**
     * An unlock from before the switch no longer counts. Switching off also takes down a lock
     * screen that is still shown.
     */
    fun notifyLockChanged(enabled: Boolean) {
        AppPreferences.setLastUnlockPkg("")
        if (!enabled) {
            LockJob.instance.onStop()
        }
    }
}

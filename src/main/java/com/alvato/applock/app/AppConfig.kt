/*
 * Lazily made single object whose isLockEnabled reads GlobalApp's count of started activities on
 * each call.
 */
package com.alvato.applock.app

/**
 * Run-time facts the lock screen needs.
 */
class AppConfig private constructor() {

    companion object {
        val instance: AppConfig by lazy { AppConfig() }
    }

    /**
     * True while a screen of this app is started. Below API 28 the fingerprint sensor serves only
     * the app in front, so otherwise FingerprintActivity is brought up under the lock overlay.
     */
    val isLockEnabled: Boolean
        get() = GlobalApp.instance.isAppInForeground()
}

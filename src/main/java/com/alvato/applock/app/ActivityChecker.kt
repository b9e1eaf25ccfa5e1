/*
 * Lazily made single object that holds the screen orientation for the lock service and answers
 * whether the accessibility service and device administration are active. Orientation enters only
 * through setLandscape, which broadcasts only real changes. The other two answers are read fresh
 * on every call.
 */
package com.alvato.applock.app

import android.content.res.Configuration
import app.broadcast.LocalBroadcaster
import app.helper.AppKit
import app.lock.applist.AccessibilityChecker

/**
 * What the lock service knows about the screen: its orientation, and where the app in front is
 * learnt from.
 */
class ActivityChecker private constructor() {

    companion object {
        /**
         * Java sees this getter as lazyInstanceOf(), since its default name getLazyInstance would
         * clash with the function of that name below.
         */
        @get:JvmName("lazyInstanceOf")
        val lazyInstance: ActivityChecker by lazy { ActivityChecker() }

        fun getLazyInstance(): ActivityChecker = lazyInstance
    }

    /** True while the screen is in landscape; starts from the orientation at first use. */
    private var landscape: Boolean =
        GlobalApp.instance.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** Period of the lock timer, in ms, that looks up the app in front. */
    val relockDelay: Long = 500L

    val isLandscape: Boolean
        get() = landscape

    /**
     * Records a new orientation (true for landscape) and tells the lock views, which then lay
     * themselves out for it.
     */
    fun setLandscape(landscape: Boolean) {
        // Repeated reports of the same orientation stop here, so listeners get one broadcast per
        // change.
        if (this.landscape == landscape) return
        this.landscape = landscape
        LocalBroadcaster.sendOrientationChanged(landscape)
    }

    /**
     * True when the accessibility service reports each app that comes to the front, so the lock
     * timer need not look the app up on every tick.
     */
    fun isLockEnabled(): Boolean {
        return AccessibilityChecker.isAccessibilityServiceEnabled(GlobalApp.instance)
    }

    /** True when this app is an active device administrator. */
    fun isSecurityEnabled(): Boolean {
        return AppKit.isDeviceAdminActive(GlobalApp.instance)
    }
}

/*
 * Receives the system's device-admin enable and disable callbacks and, after the base class has
 * run, broadcasts the new state inside the app through LocalBroadcaster as true or false.
 */
package com.alvato.applock.receiver

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import app.broadcast.LocalBroadcaster

/**
 * The device administrator of the app (it keeps the app from being uninstalled while active).
 * Being activated or deactivated is announced to the app's screens and the lock service.
 */
class AppDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        LocalBroadcaster.sendDeviceAdminChanged(true)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        LocalBroadcaster.sendDeviceAdminChanged(false)
    }
}

/*
 * A service that accepts no binding, goes foreground with the app's notification as soon as it is
 * created, and then sends a local broadcast saying so.
 */
package com.alvato.applock.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.broadcast.LocalBroadcaster
import app.broadcast.NotificationHelper
import com.alvato.applock.R

/**
 * Helper of LockService on API 22 to 25: it goes foreground under the same notification id and
 * announces its creation; LockService then goes foreground too and stops this service, which takes
 * the shared notification away with it.
 */
class FakeLockService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // A failure to go foreground is only logged, and the broadcast below goes out either
            // way.
            startForeground(R.id.notify_foreground_id, NotificationHelper.buildNotification(this))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        LocalBroadcaster.sendAction("com.alvato.applock.ACTION_FAKE_SERVICE_CREATE")
    }

    override fun onDestroy() {
        // true removes the notification along with the foreground state.
        stopForeground(true)
        super.onDestroy()
    }
}

/*
 * Forwards each window state change to LockService as the package and class now in front. It
 * broadcasts true when the system connects the service and false when the service unbinds.
 */
package aaa.iqmor.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import app.broadcast.LocalBroadcaster
import com.alvato.applock.service.LockService

/**
 * Reports every app that comes to the front to the lock service, which then locks it if needed.
 * Switching the service on or off is announced as a "power save" change.
 */
class QMAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        LocalBroadcaster.sendPowerSaveChanged(true)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        // Events without a package are dropped, and a missing class name is passed as an empty
        // string.
        val pkg = event.packageName?.toString() ?: return
        val clazz = event.className?.toString() ?: ""
        // Nothing is reported while LockService.getService() returns null.
        LockService.getService()?.onAppChanged(pkg, clazz, false)
    }

    override fun onInterrupt() {
    }

    override fun onUnbind(intent: Intent?): Boolean {
        LocalBroadcaster.sendPowerSaveChanged(false)
        return super.onUnbind(intent)
    }
}

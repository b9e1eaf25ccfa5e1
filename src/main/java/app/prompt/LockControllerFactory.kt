/*
 * Picks the lock view type from whether a number lock password is saved. With one, an overlay view
 * is returned; without one, a panel view.
 */
package app.prompt

import android.content.Context
import app.broadcast.AppPreferences
import com.alvato.applock.modules.lock.api.RLockOverlayView
import com.alvato.applock.modules.lock.api.RLockPanelView
import com.alvato.applock.modules.lock.api.SLockOverlayView
import com.alvato.applock.modules.lock.api.SLockPanelView
import com.alvato.applock.modules.lock.core.BaseLockView

object LockControllerFactory {
    fun createLockController(ctx: Context): BaseLockView {
        return if (AppPreferences.hasNumberLockPassword()) {
            RLockOverlayView(ctx)
        } else {
            RLockPanelView(ctx)
        }
    }

    /**
     * This method differs from createLockController only in returning the SLock types instead of
     * the RLock ones.
     */
    fun createLockOverlay(ctx: Context): BaseLockView {
        return if (AppPreferences.hasNumberLockPassword()) {
            SLockOverlayView(ctx)
        } else {
            SLockPanelView(ctx)
        }
    }
}

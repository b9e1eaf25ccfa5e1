/*
 * Reaches the PlayerControlView that PlayerView holds privately, using reflection. Any failure,
 * such as a missing field, is printed and yields null.
 */
package app.ext

import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView

// PlayerView keeps its controller in a non-public field
fun PlayerView.getControlView(): PlayerControlView? {
    try {
        val controllerField = this::class.java.getDeclaredField("controller")
        controllerField.isAccessible = true
        return controllerField.get(this) as? PlayerControlView
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return null
}

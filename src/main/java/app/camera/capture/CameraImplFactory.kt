/*
 * Hands out a new CameraImpl on every call, keeping no instance itself.
 */
package app.camera.capture

import android.content.Context

object CameraImplFactory {
    /** A camera for one silent photo; each photo takes a new one. */
    fun createCameraImpl(context: Context): CameraImpl = CameraImpl(context)
}

/*
 * startRecording checks the camera permission, picks a camera and starts a dedicated
 * HandlerThread, on which open and capture then run. open sets the picture size and rotation,
 * starts a preview into an off-screen texture and schedules capture 600 ms later. The JPEG
 * callback saves the file, calls close and only then posts pendingAction to the main thread. Every
 * failure path ends in close, which clears the camera, texture and thread fields.
 */
package app.camera.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream

/**
 * Takes one photo with the front camera, with no preview on screen, and writes it as a JPEG file.
 * The pending action runs on the main thread once the file is written; nothing runs when the
 * camera cannot be used (no permission, no camera, an error).
 */
@Suppress("DEPRECATION")
class CameraImpl(context: Context) {

    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Read only after the photo has been saved, on the main thread; it is not cleared afterwards.
     */
    private var pendingAction: (() -> Unit)? = null
    private var thread: HandlerThread? = null
    private var camera: Camera? = null
    private var texture: SurfaceTexture? = null

    fun setPendingAction(action: () -> Unit) {
        pendingAction = action
    }

    fun startRecording(path: String) {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val cameraId = findFrontCamera() ?: return
        val cameraThread = HandlerThread("BreakinCamera").also { it.start() }
        thread = cameraThread
        val handler = Handler(cameraThread.looper)
        // Opened on the camera thread, so the camera's callbacks come there too.
        handler.post { open(cameraId, path, handler) }
    }

    /** The front camera, or the first camera when there is none. */
    private fun findFrontCamera(): Int? {
        val count = Camera.getNumberOfCameras()
        if (count <= 0) return null
        val info = Camera.CameraInfo()
        // For example, two cameras with the front one at id 1 give 1, and a single back camera at
        // id 0 leaves the loop empty so 0 is used. One CameraInfo is refilled for each id.
        return (0 until count).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: 0
    }

    /** The largest size up to 1280 px wide, or the smallest size when all are wider. */
    private fun chooseSize(sizes: List<Camera.Size>?): Camera.Size? {
        if (sizes.isNullOrEmpty()) return null
        // For example, 1920x1080, 1280x720 and 640x480 give 1280x720, while 2048x1536 and
        // 1600x1200 alone give 1600x1200. With no sizes the camera's default picture size stays.
        return sizes.filter { it.width <= 1280 }.maxByOrNull { it.width * it.height }
            ?: sizes.minByOrNull { it.width * it.height }
    }

    private fun open(cameraId: Int, path: String, handler: Handler) {
        try {
            val device = Camera.open(cameraId)
            camera = device
            val info = Camera.CameraInfo().also { Camera.getCameraInfo(cameraId, it) }
            val params = device.parameters
            chooseSize(params.supportedPictureSizes)?.let { params.setPictureSize(it.width, it.height) }
            // The JPEG rotation is the sensor's mounting angle only; how the device is held plays
            // no part.
            params.setRotation(info.orientation)
            device.parameters = params
            // The preview frames go to a texture that is never drawn.
            texture = SurfaceTexture(0).also { device.setPreviewTexture(it) }
            device.startPreview()
            // Some frames first, so that auto exposure settles before the photo.
            handler.postDelayed({ capture(path) }, 600L)
        } catch (e: Throwable) {
            e.printStackTrace()
            close()
        }
    }

    private fun capture(path: String) {
        // camera is null once close has run, for example after open failed, so nothing is taken.
        val device = camera ?: return
        try {
            device.takePicture(null, null) { data, _ ->
                val saved = data != null && save(data, path)
                // close runs before pendingAction is posted, so the camera and thread are already
                // freed when the action runs. A null or unsaved picture skips the action.
                close()
                if (saved) {
                    mainHandler.post { pendingAction?.invoke() }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            close()
        }
    }

    private fun save(data: ByteArray, path: String): Boolean {
        return try {
            // The mkdirs result is ignored; if the folder is still missing, FileOutputStream
            // throws and false is returned.
            File(path).parentFile?.mkdirs()
            FileOutputStream(path).use { it.write(data) }
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    /** Frees the camera and its thread; safe to call more than once. */
    private fun close() {
        try {
            camera?.stopPreview()
            camera?.release()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        camera = null
        texture?.release()
        texture = null
        // quitSafely lets messages that are already due finish but drops delayed ones, such as a
        // capture still waiting.
        thread?.quitSafely()
        thread = null
    }
}

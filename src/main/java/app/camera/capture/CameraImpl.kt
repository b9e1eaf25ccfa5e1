package app.camera.capture

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream

/**
 * Takes one photo with the front camera, with no preview on screen, and writes it as a JPEG file.
 * The pending action runs on the main thread once the file is written; nothing runs when the
 * camera cannot be used (no permission, no camera, an error).
 */
class CameraImpl(context: Context) {

    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    private var pendingAction: (() -> Unit)? = null
    private var thread: HandlerThread? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var jpegReader: ImageReader? = null
    private var previewReader: ImageReader? = null

    fun setPendingAction(action: () -> Unit) {
        pendingAction = action
    }

    @SuppressLint("MissingPermission")
    fun startRecording(path: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val manager = appContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return
        try {
            val cameraId = findFrontCamera(manager) ?: return
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
            val jpegSize = chooseJpegSize(map.getOutputSizes(ImageFormat.JPEG)) ?: return
            val previewSize = map.getOutputSizes(ImageFormat.YUV_420_888)?.minByOrNull { it.width * it.height } ?: return
            val orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

            val cameraThread = HandlerThread("BreakinCamera").also { it.start() }
            thread = cameraThread
            val handler = Handler(cameraThread.looper)

            // Frames of the warm-up requests go here and are dropped at once.
            val preview = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2)
            preview.setOnImageAvailableListener({ reader -> reader.acquireLatestImage()?.close() }, handler)
            previewReader = preview

            val jpeg = ImageReader.newInstance(jpegSize.width, jpegSize.height, ImageFormat.JPEG, 1)
            jpeg.setOnImageAvailableListener({ reader ->
                val image = reader.acquireLatestImage()
                val saved = image != null && save(image, path)
                image?.close()
                close()
                if (saved) {
                    mainHandler.post { pendingAction?.invoke() }
                }
            }, handler)
            jpegReader = jpeg

            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    camera = device
                    createSession(device, handler, orientation)
                }

                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                    close()
                }

                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    close()
                }
            }, handler)
        } catch (e: Throwable) {
            e.printStackTrace()
            close()
        }
    }

    /** The front camera, or the first camera when there is none. */
    private fun findFrontCamera(manager: CameraManager): String? {
        val ids = manager.cameraIdList
        return ids.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        } ?: ids.firstOrNull()
    }

    /** The largest size up to 1280 px wide, or the smallest size when all are wider. */
    private fun chooseJpegSize(sizes: Array<Size>?): Size? {
        if (sizes.isNullOrEmpty()) return null
        return sizes.filter { it.width <= 1280 }.maxByOrNull { it.width * it.height }
            ?: sizes.minByOrNull { it.width * it.height }
    }

    @Suppress("DEPRECATION")
    private fun createSession(device: CameraDevice, handler: Handler, orientation: Int) {
        val preview = previewReader ?: return
        val jpeg = jpegReader ?: return
        try {
            device.createCaptureSession(listOf(preview.surface, jpeg.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(captureSession: CameraCaptureSession) {
                    session = captureSession
                    try {
                        // Some frames first, so that auto exposure settles before the photo.
                        val warmUp = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        warmUp.addTarget(preview.surface)
                        warmUp.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                        captureSession.setRepeatingRequest(warmUp.build(), null, handler)
                        handler.postDelayed({ capture(device, captureSession, orientation, handler) }, 600L)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        close()
                    }
                }

                override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                    close()
                }
            }, handler)
        } catch (e: Throwable) {
            e.printStackTrace()
            close()
        }
    }

    private fun capture(device: CameraDevice, captureSession: CameraCaptureSession, orientation: Int, handler: Handler) {
        val jpeg = jpegReader ?: return
        if (camera == null) return
        try {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            request.addTarget(jpeg.surface)
            request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            request.set(CaptureRequest.JPEG_ORIENTATION, orientation)
            captureSession.stopRepeating()
            captureSession.capture(request.build(), null, handler)
        } catch (e: Throwable) {
            e.printStackTrace()
            close()
        }
    }

    private fun save(image: Image, path: String): Boolean {
        return try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            File(path).parentFile?.mkdirs()
            FileOutputStream(path).use { it.write(bytes) }
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    /** Frees the camera and the readers; safe to call more than once. */
    private fun close() {
        try {
            session?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        session = null
        camera?.close()
        camera = null
        previewReader?.close()
        previewReader = null
        jpegReader?.close()
        jpegReader = null
        thread?.quitSafely()
        thread = null
    }
}

/*
 * Drives the torch through android.hardware.Camera, which needs an opened camera with a running
 * preview. turnOn opens the camera on first use and keeps it in camera. It then attaches an
 * off-screen SurfaceTexture, starts the preview and writes FLASH_MODE_TORCH. turnOff writes
 * FLASH_MODE_OFF but leaves the camera open for the next turnOn. release2 stops the preview,
 * releases the camera and the texture, and clears torchOn.
 */
package app.flashlight

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import app.log.AppLogger

class LegacyFlashlight(ctx:Context):FlashlightController(context = ctx) {

    private var torchOn = false
    private var camera: Camera? = null
    private var surfaceTexture:SurfaceTexture? = null

    /**
     * Opens the most likely camera that is facing back.
     */
    private fun openCamera(): Camera? {
        // Scans the indices for the first back-facing camera. With cameras [front, back] it opens
        // index 1. With no back camera the loop ends with cameraIndex equal to cameraCount, so
        // index 0 is opened. With zero cameras it returns null, and turnOn then returns without
        // doing anything.
        val cameraCount = Camera.getNumberOfCameras()
        if (cameraCount == 0) {
            return null
        }
        var cameraIndex = 0
        while (cameraIndex < cameraCount) {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(cameraIndex, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break
            }
            cameraIndex++
        }
        val camera: Camera?
        if (cameraIndex < cameraCount) {
            AppLogger.info("LegacyFlashlight", "Opening camera =$cameraIndex")
            camera = Camera.open(cameraIndex)
        } else {
            AppLogger.info("LegacyFlashlight", "No camera facing back; returning camera #0")
            camera = Camera.open(0)
        }
        return camera
    }

    override fun isEnabled(): Boolean {
        return this.torchOn
    }

    override fun turnOn() {
        try {
            if (camera == null) {
                camera = openCamera()
            }
            // If no camera could be opened, turnOn returns silently and torchOn is unchanged.
            val theCamera = camera ?: return
            val parameters: Camera.Parameters = theCamera.parameters
            val modes = parameters.supportedFlashModes

            val flashMode = parameters.flashMode
            // A null flash mode means the camera exposes no flash control. The torch is set only
            // when it is not already in torch mode and the supported list contains
            // FLASH_MODE_TORCH; in every other case nothing changes and no callback fires.
            if (flashMode != null) {
                if (Camera.Parameters.FLASH_MODE_TORCH != flashMode) {
                    if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                        // The preview target is attached and the preview started before the torch
                        // parameters are written back to the camera.
                        surfaceTexture = SurfaceTexture(10)
                        theCamera.setPreviewTexture(surfaceTexture)
                        theCamera.startPreview()
                        theCamera.parameters = parameters
                        torchOn = true
                        stateCallback?.invoke(true)
                    }
                }
            }
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }

    override fun release2() {
        try {
            // Teardown runs in order: clear the preview callback, stop the preview, release the
            // camera, then release the texture that served as its preview target. torchOn is reset
            // without calling stateCallback.
            camera?.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
            camera = null
            torchOn = false
            surfaceTexture?.release()
            surfaceTexture = null
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }

    override fun turnOff() {
        try {
            // Returns early when turnOn never opened a camera.
            val theCamera = camera ?: return
            val parameters: Camera.Parameters = theCamera.parameters
            val modes = parameters.supportedFlashModes

            val flashMode = parameters.flashMode
            if (flashMode != null) {
                // Writes FLASH_MODE_OFF only when the flash is not already off and the supported
                // modes include OFF. The camera and preview stay active.
                if (Camera.Parameters.FLASH_MODE_OFF != flashMode) {
                    if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                        theCamera.parameters = parameters
                        torchOn = false
                        stateCallback?.invoke(false)
                    }
                }
            }
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }
}

/*
 * Switches the torch with CameraManager.setTorchMode, which needs no open camera device, on the
 * first camera that reports a flash unit. The camera id is looked up on the first turnOn and
 * cached in cameraId. Until then, turnOff does nothing. Each successful switch updates torchOn and
 * calls stateCallback. Any exception is printed and leaves torchOn as it was, and release2 has
 * nothing to free.
 */
package app.flashlight

import android.annotation.TargetApi
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build

@TargetApi(Build.VERSION_CODES.M)
class Camera2Flashlight(ctx: Context) : FlashlightController(context = ctx) {

    private var torchOn = false
    private var cameraId = ""

    /**
     * Returns the first id whose FLASH_INFO_AVAILABLE is true; a missing value counts as false. If
     * no camera qualifies it returns "0". If setTorchMode then rejects that id, the exception is
     * caught in turnOn and torchOn stays false.
     */
    private fun findFlashCameraId(cameraManager: CameraManager): String {
        for (id in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val result =
                characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            if (result) return id
        }
        return "0"
    }

    override fun isEnabled(): Boolean {
        return this.torchOn
    }

    override fun turnOn() {
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            if(cameraId.isEmpty()) {
                cameraId = findFlashCameraId(cameraManager)
            }
            cameraManager.setTorchMode(cameraId, true)
            torchOn = true
            stateCallback?.invoke(true)
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }

    override fun turnOff() {
        try {
            if (cameraId.isEmpty()) return
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            cameraManager.setTorchMode(cameraId, false)
            torchOn = false
            stateCallback?.invoke(false)
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }

    override fun release2() {

    }
}

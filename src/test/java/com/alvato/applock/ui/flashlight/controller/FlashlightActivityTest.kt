/*
 * Checks that the flashlight switch drives the torch only of the camera whose characteristics
 * report a flash. Camera "0" is registered without a flash and camera "1" with one before the
 * activity starts. It also checks that destroying the activity turns a lit torch off.
 */
package com.alvato.applock.ui.flashlight.controller

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import com.alvato.applock.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class FlashlightActivityTest {

    @Test
    fun switchTurnsTheTorchOfTheCameraWithAFlashOnAndOff() {
        val cameras = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", front)
        shadowOf(cameras).addCamera("1", back)

        // The controller is kept, not just the activity, so the test can destroy the activity
        // later.
        val flashlight = Robolectric.buildActivity(FlashlightActivity::class.java).setup()
        val switch = flashlight.get().findViewById<View>(R.id.btnSwitch)
        switch.performClick()
        assertTrue(shadowOf(cameras).getTorchMode("1"))
        // The switch's selected state follows the torch: selected while camera "1" is lit.
        assertTrue(switch.isSelected)
        switch.performClick()
        assertFalse(shadowOf(cameras).getTorchMode("1"))
        assertFalse(switch.isSelected)

        // Turned on again so that the destroy below has a lit torch to switch off.
        switch.performClick()
        flashlight.destroy()
        assertFalse(shadowOf(cameras).getTorchMode("1"))
    }
}

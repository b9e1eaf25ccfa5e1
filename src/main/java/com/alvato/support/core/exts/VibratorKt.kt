/*
 * Plays a vibration pattern once and ignores any failure.
 */
package com.alvato.support.core.exts

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

fun Vibrator.vibrate(timings: LongArray) {
    try {
        if (Build.VERSION.SDK_INT >= 26) {
            // Repeat index -1 plays the pattern once; VibrationEffect is only available from API
            // 26.
            this.vibrate(VibrationEffect.createWaveform(timings, -1))
        } else {
            this.vibrate(timings, -1)
        }
    } catch (e: Throwable) {

    }
}

/*
 * True only with detected hardware and at least one enrolled fingerprint; anything thrown by
 * either check gives false.
 */
package fingerprint.lock

import android.annotation.SuppressLint
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

@SuppressLint("MissingPermission")
fun FingerprintManagerCompat.isFingerprintAvailable(): Boolean {
    return  try {
        isHardwareDetected && hasEnrolledFingerprints()
    } catch (t: Throwable) {
        false
    }
}

package app.util

import android.content.Context
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

/** The device has a fingerprint sensor. */
@Suppress("DEPRECATION")
fun Context.isFingerprintSupported(): Boolean = FingerprintManagerCompat.from(this).isHardwareDetected

/** At least one fingerprint is enrolled on the device. */
@Suppress("DEPRECATION")
fun Context.hasEnrolledFingerprint(): Boolean = FingerprintManagerCompat.from(this).hasEnrolledFingerprints()

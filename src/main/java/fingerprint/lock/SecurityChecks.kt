package fingerprint.lock

import android.content.Context
import app.util.hasEnrolledFingerprint
import app.util.isFingerprintSupported

object SecurityChecks {

    /**
     * Checks if the device has previously enrolled fingerprints.
     */
    fun isLockAvailable(ctx: Context): Boolean {
        // Enrollment and sensor presence are checked separately. A usable lock needs both to be
        // true.
        return ctx.hasEnrolledFingerprint()
    }

    /**
     * Checks if the fingerprint sensor is present.
     */
    fun isLockEnabled(ctx: Context): Boolean {
        return ctx.isFingerprintSupported()
    }
}

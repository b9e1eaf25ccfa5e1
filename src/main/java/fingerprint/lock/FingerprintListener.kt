/*
 * Fingerprint authentication callbacks with empty defaults, so implementers override only those
 * they need.
 */
package fingerprint.lock

interface FingerprintListener {
    fun onCancelled() {}
    fun onAuthenticationStarted() {}
    fun onError(error: CharSequence?) {}
    fun onAuthenticationFailed() {}
    fun onAuthenticationSucceeded() {}
    fun onLockedOut() {}
}

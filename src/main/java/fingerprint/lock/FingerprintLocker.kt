/*
 * Starts fingerprint authentication through FingerprintManagerCompat with a cipher-backed
 * CryptoObject. authenticate first runs initCrypto, which checks availability, creates the
 * keystore key and an encrypt-mode cipher using the base class helpers, and caches the result once
 * it succeeds. It then stores a new CancellationSignal in the base so cancel can stop the scan,
 * and the callback routes each system result to the base hooks that notify the listener.
 */
package fingerprint.lock

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import app.log.AppLogger
import java.util.concurrent.atomic.AtomicBoolean

class FingerprintLocker(context: Context) : FingerprintLockerBase(context) {
    private val fingerprintManager: FingerprintManagerCompat by lazy { FingerprintManagerCompat.from(context) }
    private var cryptoObject: FingerprintManagerCompat.CryptoObject? = null

    private val callback = object : FingerprintManagerCompat.AuthenticationCallback() {
        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
            super.onAuthenticationError(errMsgId, errString)
            onVerifyError(errMsgId, errString)
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            // Forwards to the base hook, which reports the failure to the listener even after
            // cancel.
            onAuthenticationFailed2()
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
            super.onAuthenticationHelp(helpMsgId, helpString)
            onVerifyHelp(helpMsgId, helpString)
        }

        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
            super.onAuthenticationSucceeded(result)
            onVerifySucceeded()
        }
    }

    /**
     * Set only after a cipher has been initialised; until then every authenticate call repeats the
     * availability check and key creation.
     */
    private val cryptoReady: AtomicBoolean by lazy { AtomicBoolean(false) }

    private fun initCrypto(): Boolean {
        if (cryptoReady.get()) {
            return true
        }
        if (!fingerprintManager.isFingerprintAvailable() || !createKey()) {
            return false
        }
        val cipher = createCipher()
        return if (cipher != null) {
            if (!initCipher(cipher)) {
                false
            } else {
                cryptoObject = FingerprintManagerCompat.CryptoObject(cipher)
                cryptoReady.set(true)
                true
            }
        } else {
            false
        }
    }

    @SuppressLint("MissingPermission")
    fun authenticate() {
        AppLogger.debug("FingerprintLocker", "authenticate")
        if (initCrypto()) {
            try {
                cancellationSignal = CancellationSignal()
                // If this throws, the error is printed and onAuthenticationStarted is not called.
                fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, callback, null)
                listener?.onAuthenticationStarted()
                AppLogger.debug("FingerprintLocker", "onAuthenticationStarted")
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            return
        }
        // When crypto setup fails, only a log line is written; the listener hears nothing.
        AppLogger.debug("FingerprintLocker", "initialize failed")
    }

}

/*
 * Provides keystore, key and cipher setup plus result dispatch for fingerprint authentication. The
 * keystore and key generator are each created lazily once; createKey generates an AES key under
 * the alias AppLockFingerprint, initCipher loads that key into an encrypt-mode cipher, and the
 * subclass hands the cipher to the fingerprint manager. The result hooks turn system callbacks
 * into FingerprintListener calls, and cancel sets a private flag that mutes later error reports.
 */
package fingerprint.lock

import android.annotation.TargetApi
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.core.os.CancellationSignal
import app.base.BaseHandler
import app.log.AppLogger
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

abstract class FingerprintLockerBase(context: Context)
                        : BaseHandler() {
    @TargetApi(23)
    protected fun createKey(): Boolean {
        return try {
            val keyStore = this.keyStore
            val keyGenerator = if (keyStore != null) this.keyGenerator else null
            if (keyStore != null && keyGenerator != null) {
                // A KeyStore must be loaded before use; AndroidKeyStore takes a null load
                // parameter.
                keyStore.load(null)
                keyGenerator.init(
                        KeyGenParameterSpec.Builder(
                                "AppLockFingerprint",
                                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        )
                                .setBlockModes("CBC")
                                .setUserAuthenticationRequired(true)
                                .setEncryptionPaddings("PKCS7Padding")
                                .build()
                )
                keyGenerator.generateKey()
                true
            } else {
                false
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }
    }

    protected fun initCipher(cipher: Cipher): Boolean {
        return try {
            val keyStore = this.keyStore
            if (keyStore != null) {
                keyStore.load(null)
                // If no key exists under the alias, the cast of null throws and the method returns
                // false.
                val key = keyStore.getKey("AppLockFingerprint", null) as SecretKey
                cipher.init(Cipher.ENCRYPT_MODE, key)
                true
            } else {
                false
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }
    }

    protected var cancellationSignal: CancellationSignal? = null

    private val keyGenerator: KeyGenerator? by lazy { createKeyGenerator() }

    @TargetApi(23)
    protected fun createCipher(): Cipher? {
        var cipher: Cipher? = null
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return cipher
    }

    @TargetApi(23)
    protected fun createKeyGenerator(): KeyGenerator? {
        var generator: KeyGenerator? = null
        try {
            generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return generator
    }

    private val keyStore: KeyStore? by lazy { createKeyStore() }

    protected fun createKeyStore(): KeyStore? {
        var keyStore: KeyStore? = null
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        }
        return keyStore
    }

    open fun cancel() {
        try {
            // The flag is never reset, so after one cancel every later error reaching
            // onVerifyError is dropped for the life of this instance.
            cancelled = true
            cancellationSignal?.cancel()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // The listener is notified even if cancelling the signal threw.
        listener?.onCancelled()
    }

    protected open fun onVerifyError(errMsgId: Int, errString: CharSequence?) {
        AppLogger.debug("BaseFingerprintLocker", "onVerifyError  errMsgId:$errMsgId errString:$errString")
        if (cancelled) {
            return
        }
        // Error id 5 goes to onLockedOut; every other id goes to onError with the system text.
        if (errMsgId == 5) {
            listener?.onLockedOut()
        } else {
            listener?.onError(errString)
        }

    }

    /**
     * Unlike errors, failures and successes are forwarded even after cancel.
     */
    protected open fun onAuthenticationFailed2() {
        AppLogger.debug("BaseFingerprintLocker", "onAuthenticationFailed")
        listener?.onAuthenticationFailed()
    }

    /**
     * Help messages are only logged, never passed to the listener.
     */
    protected open fun onVerifyHelp(helpMsgId: Int, helpString: CharSequence?) {
        AppLogger.debug("BaseFingerprintLocker", "onVerifyHelp helpMsgId:$helpMsgId helpString:$helpString")
    }

    protected open fun onVerifySucceeded() {
        AppLogger.debug("BaseFingerprintLocker", "onVerifySucceeded")
        listener?.onAuthenticationSucceeded()
    }

    var listener: FingerprintListener? = null
    private var cancelled = false
}

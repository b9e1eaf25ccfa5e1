/*
 * Checks fingerprint unlocking for a locked package brought to the front by LockFixture after the
 * lock service starts. First a pattern is stored, fingerprint auth is enabled, the package is
 * given a lock type, and usage access and overlay drawing are granted. A refused fingerprint must
 * leave LockActivity open and the package not recorded as last unlocked. An accepted one finishes
 * both LockActivity and FingerprintActivity and records the package. Around each test a small
 * AndroidKeyStore provider is added to java.security and removed afterwards, so code that
 * generates and loads keys by alias can run.
 */
package com.alvato.applock.ui.lock.controller

import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.security.keystore.KeyGenParameterSpec
import app.broadcast.AppPreferences
import app.lock.applist.AppListManager
import com.alvato.applock.modules.lock.core.PatternCell
import com.alvato.applock.modules.lock.core.PatternHasher
import com.alvato.applock.service.LockFixture.allowUsageAccess
import com.alvato.applock.service.LockFixture.bringToFront
import com.alvato.applock.service.LockFixture.idleFor
import com.alvato.applock.service.LockFixture.startLockService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowSettings
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class FingerprintActivityTest {
    /**
     * Read once per instance; JUnit makes a new instance for each test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val bank = "com.example.lockbank"

    @Before
    fun deviceKeyStore() {
        // Security.addProvider appends at the lowest priority and returns -1 without adding if a
        // provider with the same name is already installed.
        Security.addProvider(DeviceKeyStore())
    }

    @After
    fun removeKeyStore() {
        // Removes the provider by the name DeviceKeyStore passes to Provider, so the next test
        // starts without it.
        Security.removeProvider("AndroidKeyStore")
    }

    @Test
    fun acceptedFingerprintUnlocksRefusedOneDoesNot() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        // The sensor is driven through the shadow: hardware present, one enrolled fingerprint, and
        // failures or successes sent on demand below.
        val sensor = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        PatternHasher.savePattern(app, listOf(PatternCell(0, 0), PatternCell(0, 1), PatternCell(0, 2), PatternCell(1, 2)))
        AppPreferences.setFingerprintAuthEnabled(true)
        AppListManager.setPackageLockType(app, bank, 3)
        allowUsageAccess()
        ShadowSettings.setCanDrawOverlays(true)
        startLockService()

        // With fingerprint on, Android 11 and later lock in an activity, where the sensor may be used.
        bringToFront(bank)
        // The lock screen started from the application context is read from the application's
        // shadow, not from an activity's.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LockActivity::class.java.name, intent.component!!.className)
        val lock = Robolectric.buildActivity(LockActivity::class.java, intent).setup().get()
        // After a failure and 500 ms of looper time, the lock stays open and the package is not
        // recorded as unlocked.
        sensor.authenticationFails()
        idleFor(500)
        assertFalse(lock.isFinishing)
        assertNotEquals(bank, AppPreferences.getLastUnlockPkg())

        // FingerprintActivity (brought up under the overlay before Android 9) runs the same check.
        val fingerprint = Robolectric.buildActivity(FingerprintActivity::class.java).setup().get()
        // A single success while both screens are open finishes both and records the package as
        // the last one unlocked.
        sensor.authenticationSucceeds()
        idleFor(500)
        assertTrue(lock.isFinishing)
        assertTrue(fingerprint.isFinishing)
        assertEquals(bank, AppPreferences.getLastUnlockPkg())
    }
}

/** The device's AndroidKeyStore, which Robolectric does not have: keeps the AES keys its generator makes. */
class DeviceKeyStore : Provider("AndroidKeyStore", 1.0, "AndroidKeyStore of the device") {
    /**
     * Registers the two engine classes by class name; java.security creates them by reflection, so
     * they keep their no-argument constructors.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        /**
         * Shared by Generator and Store through the companion, so a key generated under an alias
         * can be loaded back. It lives as long as the JVM and is not cleared when the provider is
         * removed.
         */
        val keys = HashMap<String, SecretKey>()
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Set only by the overload that takes a parameter spec; the other two init calls leave it
         * as it was.
         */
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only a KeyGenParameterSpec is accepted; any other spec fails the cast.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Sixteen random bytes make a 128-bit AES key, stored under the alias and replacing any
         * earlier key with the same alias.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(16).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = keys[alias]
        /**
         * No certificates are kept, so the chain, certificate and creation-date lookups all return
         * null.
         */
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        /**
         * Entries set or deleted through the KeyStore API are dropped; only Generator adds keys.
         */
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {}
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) {}
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) {}
        override fun engineDeleteEntry(alias: String?) {}
        /**
         * The enumeration is built over the live key set of the shared map.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String?): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String?): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        /**
         * Loading reads nothing, so KeyStore.load(null) only marks the store loaded, and keys made
         * earlier stay available.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}

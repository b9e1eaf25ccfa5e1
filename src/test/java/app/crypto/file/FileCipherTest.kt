package app.crypto.file

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FileCipherTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val key = "0123456789abcdef".toByteArray()
    private val iv = "fedcba9876543210".toByteArray()

    @Test
    fun fileRoundTripKeepsTextHeaderAndBytes() {
        // Larger than one 1 MiB page, so the last page is a short one.
        val original = Random(7).nextBytes(1024 * 1024 + 4321)
        val plain = folder.newFile("plain.bin").apply { writeBytes(original) }
        val sealed = File(folder.root, "vault/sealed")
        val back = File(folder.root, "back.bin")

        var done = false
        FileCipher.encryptFileWithText(key, iv, plain.path, sealed.path, "name.jpg", "meta".toByteArray(), onSuccess = { done = true })
        assertEquals(true, done)
        assertFalse(sealed.readBytes().copyOfRange(sealed.length().toInt() - 64, sealed.length().toInt())
            .contentEquals(original.copyOfRange(original.size - 64, original.size)))

        assertEquals("name.jpg", FileCipher.readFileText(sealed.path))
        assertArrayEquals("meta".toByteArray(), FileCipher.decryptSmallFile(key, iv, sealed.path))

        FileCipher.decryptFile(key, iv, sealed.path, back.path)
        assertArrayEquals(original, back.readBytes())
    }

    @Test
    fun headerLengthsAndMissingSource() {
        val header = AesHeader(AesHeader.joinLengths(10, 20).toByteArray())
        assertEquals(36, header.totalLen())
        assertEquals(30, header.textAndByteLen())

        var failure = -1
        FileCipher.encryptFileWithText(key, iv, File(folder.root, "none").path, File(folder.root, "out").path, "", ByteArray(0),
            onFailure = { failure = it })
        assertEquals(2, failure)
    }

    @Test
    fun base64StringRoundTrip() {
        val sealed = FileCipher.encryptToBase64String(key, iv, "{\"albums\":[]}")!!
        assertEquals("{\"albums\":[]}", FileCipher.decryptBase64ToString(key, iv, sealed))
    }
}

/*
 * Round-trips data through FileCipher and its readers on Robolectric. Files and streams are sealed
 * with a name and a small byte block, then read back whole, by header alone, or from an offset
 * through the player's data source. Each test writes into a TemporaryFolder that JUnit empties
 * after the test, and all tests share one fixed 16-byte key and IV.
 */
package app.crypto.file

import android.net.Uri
import app.crypt.datasource.EncryptedDataSourceFactory
import com.google.android.exoplayer2.upstream.DataSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.RandomAccessFile
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FileCipherTest {
    /**
     * JUnit looks for rules on a public getter, so the annotation targets the Kotlin property's
     * getter.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val key = "0123456789abcdef".toByteArray()
    private val iv = "fedcba9876543210".toByteArray()

    @Test
    fun fileRoundTripKeepsTextHeaderAndBytes() {
        // Larger than one 1 MiB page, so the last page is a short one.
        val original = Random(7).nextBytes(1024 * 1024 + 4321)
        // The input is 1,052,897 bytes: one full page of 1,048,576 bytes and a last page of 4,321.
        val plain = folder.newFile("plain.bin").apply { writeBytes(original) }
        // The vault folder is not made beforehand, so this test also requires sealing to work into
        // a new folder.
        val sealed = File(folder.root, "vault/sealed")
        val back = File(folder.root, "back.bin")

        var done = false
        // onSuccess must run before the call returns, as the check on the next line requires.
        FileCipher.encryptFileWithText(key, iv, plain.path, sealed.path, "name.jpg", "meta".toByteArray(), onSuccess = { done = true })
        assertEquals(true, done)
        // The last 64 sealed bytes differ from the plain tail, so the short last page is encrypted
        // rather than copied.
        assertFalse(sealed.readBytes().copyOfRange(sealed.length().toInt() - 64, sealed.length().toInt())
            .contentEquals(original.copyOfRange(original.size - 64, original.size)))

        // The name comes back without the key, while the byte block needs both the key and the IV.
        assertEquals("name.jpg", FileCipher.readFileText(sealed.path))
        assertArrayEquals("meta".toByteArray(), FileCipher.decryptSmallFile(key, iv, sealed.path))

        FileCipher.decryptFile(key, iv, sealed.path, back.path)
        assertArrayEquals(original, back.readBytes())
    }

    @Test
    fun streamThatReportsNothingAvailableIsSealedWhole() {
        // A stream shared from another app may report 0 available before it is read.
        val original = Random(5).nextBytes(1024 * 1024 + 10)
        val stream = object : FilterInputStream(ByteArrayInputStream(original)) {
            // A stream that claims nothing is ready must still be read to its end.
            override fun available() = 0
        }
        val sealed = File(folder.root, "vault/shared")
        val back = File(folder.root, "shared.bin")

        var done = false
        FileCipher.encryptStreamWithText(key, iv, stream, sealed.path, "shared.jpg", ByteArray(0), onSuccess = { done = true })
        assertEquals(true, done)
        FileCipher.decryptFile(key, iv, sealed.path, back.path)
        assertArrayEquals(original, back.readBytes())
    }

    @Test
    fun headerLengthsAndMissingSource() {
        val header = AesHeader(AesHeader.joinLengths(10, 20).toByteArray())
        // joinLengths(10, 20): text and bytes take 10 + 20 = 30, and the whole header is 6 more,
        // 36.
        assertEquals(36, header.totalLen())
        assertEquals(30, header.textAndByteLen())

        var failure = -1
        // A missing source is reported through onFailure with code 2 rather than by throwing.
        FileCipher.encryptFileWithText(key, iv, File(folder.root, "none").path, File(folder.root, "out").path, "", ByteArray(0),
            onFailure = { failure = it })
        assertEquals(2, failure)
    }

    @Test
    fun base64StringRoundTrip() {
        // encryptToBase64String returns a nullable value; !! makes the test fail at once if it is
        // null.
        val sealed = FileCipher.encryptToBase64String(key, iv, "{\"albums\":[]}")!!
        assertEquals("{\"albums\":[]}", FileCipher.decryptBase64ToString(key, iv, sealed))
    }

    @Test
    fun playerSourceSeeksIntoAnyPageAndReadsPlainBytes() {
        val original = Random(3).nextBytes(2 * 1024 * 1024 + 100)
        val plain = folder.newFile("song.bin").apply { writeBytes(original) }
        val sealed = File(folder.root, "vault/song")
        FileCipher.encryptFileWithText(key, iv, plain.path, sealed.path, "song.mp3", ByteArray(0))

        val source = EncryptedDataSourceFactory(key, iv).createDataSource()
        // 2,097,252 bytes are sealed, so reading from 1,048,653 must yield the last 1,048,599.
        val at = 1024 * 1024 + 77 // inside the second page; the last page ends in a short block
        // A length of -1 is C.LENGTH_UNSET: read from the position to the end.
        source.open(DataSpec(Uri.fromFile(sealed), at.toLong(), -1))
        val read = ByteArray(original.size)
        var got = 0
        // Reads at most 4,096 bytes per call and stops at the first return of 0 or less, which is
        // the end-of-input signal.
        while (true) source.read(read, got, minOf(4096, read.size - got)).takeIf { it > 0 }?.let { got += it } ?: break
        source.close()
        assertArrayEquals(original.copyOfRange(at, original.size), read.copyOf(got))
    }

    @Test
    fun vaultFileOfTwoGibibytesOrMoreIsRead() {
        // One full page sealed, then the file made 3 GiB long: only the first page is read.
        val original = Random(5).nextBytes(1024 * 1024)
        val plain = folder.newFile("film.bin").apply { writeBytes(original) }
        val sealed = File(folder.root, "vault/film")
        FileCipher.encryptFileWithText(key, iv, plain.path, sealed.path, "film.mp4", ByteArray(0))
        // 3L shl 30 is 3,221,225,472 bytes, past Int.MAX_VALUE, so an Int size or offset for this
        // file would overflow.
        RandomAccessFile(sealed, "rw").use { it.setLength(3L shl 30) }

        val stream = DecryptingInputStream(sealed.path, key, iv)
        // available() is expected to cap at Int.MAX_VALUE rather than overflow.
        assertEquals(Int.MAX_VALUE, stream.available())
        val read = ByteArray(original.size)
        // One read fills the whole one-page buffer.
        assertEquals(original.size, stream.read(read))
        assertArrayEquals(original, read)
    }
}

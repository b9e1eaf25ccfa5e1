package drive.rest

import drive.standin.DriveStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DriveClientTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var drive: DriveStandIn
    private val token = "standin-token-syncer@example.com"

    @Before
    fun startDrive() {
        drive = DriveStandIn.start(0, folder.newFolder("drive"), token)
        System.setProperty("drive.base", drive.baseUrl())
    }

    @After
    fun stopDrive() {
        // drive.base stays on the stopped stand-in, so work still running reaches no outside host.
        drive.stop()
    }

    @Test
    fun interruptedTransfersResumeFromTheRangeDriveHolds() {
        val bytes = Random(13).nextBytes(600_000)
        val file = folder.newFile("sealed").apply { writeBytes(bytes) }
        val id = DriveClient.createFile(token, "sealed", "media/applock", hashMapOf("delState" to "0"), true, null)!!.id
        val uploadId = DriveClient.startResumableUpload(token, id, bytes.size.toLong(), "media/applock")!!

        // Cut off after the first 256 KiB: Drive answers 308 and keeps what it got.
        var sent = 0L
        val cut = DriveClient.uploadRange(token, uploadId, file.path, "media/applock", 0, {}, { sent = it }, { sent > 0 }, null)
        assertEquals(1, cut)
        assertEquals(308, DriveClient.queryUploadStatus(token, uploadId, bytes.size.toLong()).code)
        assertEquals("bytes=0-${256 * 1024 - 1}", DriveClient.queryUploadStatus(token, uploadId, bytes.size.toLong()).range)

        // Resumed from byte 256 KiB, the upload completes.
        assertEquals(0, DriveClient.resumeUpload(token, uploadId, file.path, "media/applock", null, null, null))
        assertEquals(bytes.size.toLong(), DriveClient.getFile(token, id, null)!!.size)

        // A partial download is continued with a Range request (206).
        val saved = File(folder.root, "down").apply { writeBytes(bytes.copyOf(1000)) }
        assertEquals(0, DriveClient.resumeDownload(token, id, saved.path, bytes.size.toLong(), null, null, null))
        assertArrayEquals(bytes, saved.readBytes())

        // A token Drive refuses and an unknown id give the codes the jobs act on.
        var code = 0
        DriveClient.getFile("stale", id) { code = it }
        assertEquals(102, code)
        DriveClient.getFile(token, "gone") { code = it }
        assertEquals(101, code)

        // Downloads refused that way return the same codes and leave the saved copy as it was.
        assertEquals(102, DriveClient.downloadFile("stale", id, saved.path, null, null, null))
        assertEquals(101, DriveClient.downloadFile(token, "gone", saved.path, null, null, null))
        assertEquals(102, DriveClient.resumeDownload("stale", id, saved.path, bytes.size + 1L, null, null, null))
        assertArrayEquals(bytes, saved.readBytes())
    }
}

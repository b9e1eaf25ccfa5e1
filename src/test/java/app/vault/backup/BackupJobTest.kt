/*
 * Drives the vault backup and revert from the settings screens. It checks that the zip holds the
 * sealed vault file under the media uid beside an encrypted config, and that an emptied vault gets
 * its row and file back. It also checks the free-space rule by starting the backup job directly.
 * Robolectric builds each screen from the intent the previous one started, and
 * VaultFixture.waitFor polls until a screen's text or the listener reports an end.
 */
package app.vault.backup

import android.Manifest
import android.view.View
import android.widget.TextView
import app.helper.CloudFileFactory
import app.storage.PathHelper
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.VaultFixture
import com.alvato.applock.ui.settings.controller.BackupActivity
import com.alvato.applock.ui.settings.controller.BackupJobActivity
import com.alvato.applock.ui.settings.controller.RevertJobActivity
import com.alvato.applock.ui.vault.controller.VaultSettingActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.zip.ZipFile
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class BackupJobTest {

    @Test
    fun backupThenRevertBringsRowsAndFilesBackIntoAnEmptiedVault() {
        val app = GlobalApp.instance
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // 1 shl 20 blocks of 4 KiB total, free and available make 4 GiB, so space never limits
        // this backup.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        VaultFixture.rebind(BackupJob.getInstance())
        VaultFixture.rebind(RevertJob.instance)
        // 300,000 seeded random bytes, so the revert can be checked byte for byte.
        val bytes = Random(10).nextBytes(300_000)
        val media = VaultFixture.hide("beach.jpg", bytes)

        val settings = Robolectric.buildActivity(VaultSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.backupSiv).performClick()
        // Each click starts the next screen, and nextStartedActivity hands its intent to
        // Robolectric to build it.
        val backup = Robolectric.buildActivity(BackupActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        backup.findViewById<View>(R.id.wdgBackup).performClick()
        // Accepts the confirm dialog that the click opens, before the job screen is taken.
        VaultFixture.confirm(backup.supportFragmentManager)
        val job = Robolectric.buildActivity(BackupJobActivity::class.java, shadowOf(backup).nextStartedActivity).setup().get()
        assertTrue(VaultFixture.waitFor { job.findViewById<TextView>(R.id.txvProgressDesc).text == app.getString(R.string.data_backup_complete) })
        // One vault file of one is done.
        assertEquals("1/1", job.findViewById<TextView>(R.id.txvProgress2).text.toString())

        // The backup file holds the vault file as it is and the config, encrypted.
        ZipFile(PathHelper.getBackupPath()).use { zip ->
            assertArrayEquals(File(media.getMediaPath(app)).readBytes(), zip.getInputStream(zip.getEntry(media.uid)).readBytes())
            // The raw config text must lack the uid that its decrypted text holds, so the config
            // is stored encrypted.
            val config = zip.getInputStream(zip.getEntry("config.json")).reader().readText()
            assertFalse(config.contains(media.uid))
            assertTrue(CloudFileFactory.decrypt(config).contains(media.uid))
        }

        // Both the row and the file go, so the revert has to restore each.
        MediaDao.deleteByUid(media.uid)
        File(media.getMediaPath(app)).delete()

        backup.findViewById<View>(R.id.wdgRevert).performClick()
        VaultFixture.confirm(backup.supportFragmentManager)
        val revert = Robolectric.buildActivity(RevertJobActivity::class.java, shadowOf(backup).nextStartedActivity).setup().get()
        assertTrue(VaultFixture.waitFor { revert.findViewById<TextView>(R.id.txvOperation).text == app.getString(R.string.data_revert_complete) })
        assertEquals(media.name, MediaDao.findByUid(media.uid)?.name)
        // VaultFixture.open must return the original plain bytes.
        assertArrayEquals(bytes, VaultFixture.open(media))
    }

    @Test
    fun backupNeedsRoomForTheVaultOnceBesideTheConfigAllowance() {
        shadowOf(GlobalApp.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        VaultFixture.rebind(BackupJob.getInstance())
        // The photo is 300,000 bytes. The 12,910 blocks registered below are 52,879,360 bytes;
        // less the 52,428,800 of 50 MiB, that leaves 450,560, room for 300,000 once but not
        // 600,000.
        VaultFixture.hide("beach.jpg", Random(11).nextBytes(300_000))
        // 12,910 blocks of 4 KiB: the 50 MiB allowance and the photo fit, the photo twice would not.
        ShadowStatFs.registerStats("/", 12_910, 12_910, 12_910)
        var result = ""
        // The outcome is recorded as text, so one wait covers both success and error.
        BackupJob.getInstance().listener = object : BackupProgressListener {
            override fun onSuccess() { result = "done" }
            override fun onError(code: Int) { result = "error $code" }
        }
        BackupJob.getInstance().start()
        assertTrue(VaultFixture.waitFor { result.isNotEmpty() })
        assertEquals("done", result)
    }
}

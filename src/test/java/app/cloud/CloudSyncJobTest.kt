package app.cloud

import android.accounts.Account
import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.vault.dialog.FilePullDialog
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultFixture
import com.alvato.applock.ui.cloud.controller.CloudSyncActivity
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import drive.standin.DriveStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class CloudSyncJobTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var drive: DriveStandIn
    private val app get() = GlobalApp.instance
    private var syncsFinished = 0
    private val finished = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            syncsFinished++
        }
    }

    @Before
    fun startDrive() {
        drive = DriveStandIn.start(0, folder.newFolder("drive"), null)
        System.setProperty("drive.base", drive.baseUrl())
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // 1 shl 20 is 1,048,576, used for each of the block counts registered for the root path.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        shadowOf(AccountManager.get(app)).addAccount(Account("syncer@example.com", "com.google"))
        VaultFixture.rebind(CloudSyncJob.get())
        VaultFixture.rebind(CloudDownloadManager.instance)
        // Each ACTION_CLOUD_SYNC_FINISH broadcast adds one to syncsFinished, which the tests wait
        // on.
        LocalBroadcaster.registerReceiver2(finished, IntentFilter("com.alvato.applock.ACTION_CLOUD_SYNC_FINISH"))
    }

    @After
    fun stopDrive() {
        CloudSyncJob.get().onError()
        LocalBroadcaster.unregisterReceiver2(finished)
        // drive.base stays on the stopped stand-in, so work still running reaches no outside host.
        drive.stop()
    }

    @Test
    fun anItemUploadedFromOneVaultIsDownloadedIntoAnEmptiedVault() {
        // A fixed seed gives the same 700,000 bytes on every run.
        val bytes = Random(12).nextBytes(700_000)
        val media = VaultFixture.hide("cloud.jpg", bytes)
        // The file as the vault stores it on disk, kept to compare with the download byte for
        // byte.
        val sealed = File(media.getMediaPath(app)).readBytes()

        // Sign in on the sync screen: the sign-in screen hands back the device's account.
        val screen = Robolectric.buildActivity(CloudSyncActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.itvCloudSync).performClick()
        // The click started the sign-in screen for a result. That screen is built from the same
        // intent, and its result is fed back to the sync screen.
        val signIn = shadowOf(screen).nextStartedActivityForResult
        val hub = Robolectric.buildActivity(SignInHubActivity::class.java, signIn.intent).setup().get()
        shadowOf(screen).receiveResult(signIn.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
        assertEquals("syncer@example.com", AppPreferences.getUserEmail())
        // Waits for a finished sync and for the row's bkpState to read 1.
        assertTrue(VaultFixture.waitFor { syncsFinished > 0 && MediaDao.findByUid(media.uid)?.bkpState == 1 })
        assertTrue(VaultFixture.waitFor { screen.findViewById<TextView>(R.id.txvMsg).text.endsWith(Formatter.formatFileSize(app, drive.limit)) })

        // Emptied on this device, the vault lists the item from Drive and downloads its file.
        MediaDao.deleteByUid(media.uid)
        File(media.getMediaPath(app)).delete()
        CloudPrefs.clearSyncTag(app)
        CloudPrefs.setCloudId(app, "")
        // A snapshot of the count, so the next wait needs a new finish broadcast rather than the
        // earlier one.
        val synced = syncsFinished
        screen.onRefresh()
        assertTrue(VaultFixture.waitFor { syncsFinished > synced && MediaDao.findByUid(media.uid) != null })
        val listed: SMedia = MediaDao.findByUid(media.uid)!!
        // The listing restores the row only; the file is fetched later by the pull dialog.
        assertFalse(File(listed.getMediaPath(app)).exists())
        val pull = FilePullDialog.show(screen.supportFragmentManager, listed)
        // Not asserted: this only gives the dialog time to build its view before the click.
        VaultFixture.waitFor { pull.view != null }
        pull.requireView().findViewById<View>(R.id.txvDownload).performClick()
        assertTrue(VaultFixture.waitFor { File(listed.getMediaPath(app)).length() == sealed.size.toLong() })
        // The download has to match the sealed file, and opening it has to yield the original
        // random bytes.
        assertArrayEquals(sealed, File(listed.getMediaPath(app)).readBytes())
        assertArrayEquals(bytes, VaultFixture.open(listed))
    }

    @Test
    fun aTokenDriveRefusesTurnsSyncOff() {
        drive.token = "another-token"
        AppPreferences.setUserEmail("syncer@example.com")
        CloudSyncJob.get().onFinish()

        // The sync screen asks for the quota; the 401 turns sync off and the screen shows it.
        val screen = Robolectric.buildActivity(CloudSyncActivity::class.java).setup().get()
        assertTrue(VaultFixture.waitFor { !CloudPrefs.isAutoSync(app) })
        assertEquals(app.getString(R.string.cloud_sync_desc_off), screen.findViewById<View>(R.id.itvCloudSync).findViewById<TextView>(R.id.txvDesc).text.toString())
    }

    @Test
    fun longSourcePathsAreSplitIntoDrivePropertiesAndJoinedBack() {
        val media = SMedia().apply {
            uid = "split"
            name = "long.jpg"
            // 345 characters in all: 25 for the prefix, 12 × 26 for the repeated folder and 8 for
            // the name.
            srcPath = "/storage/emulated/0/DCIM/" + "a-rather-long-folder-name/".repeat(12) + "long.jpg"
            lastTime = 1L
        }
        val token = "standin-token-syncer@example.com"
        // Called directly with a token, without the sign-in flow; the trailing lambdas do nothing.
        val uploaded = CloudUtils.uploadMedia(token, media) {}
        assertTrue(uploaded!!.cloudId.isNotEmpty())
        val listed = CloudUtils.listActiveMedia(token) {}.single { it.uid == "split" }
        // The path joined back from Drive has to equal the original exactly.
        assertEquals(media.srcPath, listed.srcPath)
    }
}

/*
 * Runs the keep-and-restore path across a simulated reinstall. After a files-changed broadcast,
 * KeepJob copies a hidden vault file to the SD media path and writes an index file named after a
 * hash of the account. The vault row, the file, two preference files and the storage permissions
 * are then removed, and a fresh GlobalApp is created on the same base context. Signing in with the
 * same account and opening the vault tab leads through a confirm dialog to RestoreJobActivity,
 * which must bring back the row and the original bytes.
 */
package app.keep

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.fragment.app.DialogFragment
import app.broadcast.AppPreferences
import app.broadcast.LocalBroadcaster
import app.storage.PathHelper
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.VaultFixture
import com.alvato.applock.ui.main.controller.MainActivity
import com.alvato.applock.ui.settings.controller.RestoreJobActivity
import com.alvato.applock.ui.vault.controller.VaultKeyFragment
import com.alvato.support.core.exts.toTextMD5
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class KeepJobTest {

    @Test
    fun keptFilesComeBackOnANewInstallOfTheSameAccount() {
        val app = GlobalApp.instance
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registers the root path with 1 shl 20 blocks, all free and available, so StatFs reports
        // space there.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        VaultFixture.rebind(KeepJob.getInstance())
        AppPreferences.setUserEmail("keeper@example.com")
        val bytes = Random(11).nextBytes(200_000)
        val media = VaultFixture.hide("kept.jpg", bytes)

        // A change in the vault starts KeepJob (registered when the app starts).
        LocalBroadcaster.sendFilesChanged()
        // Waiting for the job to stop, and not only for the copy to exist, keeps the byte
        // comparison below from seeing a copy still being written.
        assertTrue(VaultFixture.waitFor { File(media.getSDMediaPath()).exists() && !KeepJob.getInstance().isRunning })
        assertArrayEquals(File(media.getMediaPath(app)).readBytes(), File(media.getSDMediaPath()).readBytes())
        val index = File(PathHelper.getHiddenDirPath() + "keeper@example.com_qmapplock".toTextMD5()).readText()
        // The index may hold the media uid only in an encoded form, never as plain text.
        assertFalse(index.contains(media.uid))

        // A new install: the app's data and permissions are gone and its process starts anew; then
        // storage access is granted and the same account signs in.
        MediaDao.deleteByUid(media.uid)
        File(media.getMediaPath(app)).delete()
        // Clears both preference files and commits, so the clearing is written before the new app
        // starts.
        listOf("app_keys", app.packageName + "_preferences").forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        GlobalApp().also {
            // attachBaseContext is protected, so it is called through reflection to give the new
            // GlobalApp the old base context before onCreate.
            ReflectionHelpers.callInstanceMethod<Any>(it, "attachBaseContext", ClassParameter.from(Context::class.java, app.baseContext))
            it.onCreate()
        }
        VaultFixture.rebind(KeepJob.getInstance())
        // Permissions come back only after the restart, as a user grants them on a new install.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppPreferences.setUserEmail("keeper@example.com")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_vault
        val vault = main.supportFragmentManager.fragments.filterIsInstance<VaultKeyFragment>().single()
        assertTrue(VaultFixture.waitFor { vault.childFragmentManager.fragments.any { it is DialogFragment } })
        VaultFixture.confirm(vault.childFragmentManager)
        // Polls the activity's queue, then the app's, and skips started screens until one is
        // RestoreJobActivity. Once both queues are empty the sequence ends and first fails the
        // test.
        val started = generateSequence { shadowOf(main).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .first { it.component?.className == RestoreJobActivity::class.java.name }
        // A copy of the found intent starts the restore screen.
        val restore = Robolectric.buildActivity(RestoreJobActivity::class.java, Intent(started)).setup().get()
        // Waits for both the row and the restore-complete flag before the bytes are opened.
        assertTrue(VaultFixture.waitFor { MediaDao.findByUid(media.uid) != null && AppPreferences.getRestoreComplete() })
        assertArrayEquals(bytes, VaultFixture.open(media))
        restore.finish()
    }
}

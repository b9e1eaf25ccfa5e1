/*
 * Helpers for vault tests that build hidden items directly, drive dialogs and wait on background
 * work. hide writes a plain file, encrypts it into the media's vault path with the application's
 * iv and key, and inserts the row, so open can decrypt it again through CloudFileFactory. waitFor
 * and confirm pump the Robolectric main looper. rebind resets job singletons that survive from one
 * test to the next.
 */
package com.alvato.applock.modules.vault

import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.broadcast.AppPreferences
import app.crypto.file.FileCipher
import app.helper.CloudFileFactory
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** Set-up for the vault tests: items hidden the way VaultMoveManager hides them, dialogs, waits. */
object VaultFixture {

    /** A vault row and its encrypted file, as hiding [name] with these bytes leaves them. */
    fun hide(name: String, bytes: ByteArray, albumUid: String = SAlbum.UID_MEDIA_DEFAULT): SMedia {
        val app = GlobalApp.instance
        val src = File(app.cacheDir, name).apply { writeBytes(bytes) }
        val now = System.currentTimeMillis()
        val media = SMedia().apply {
            // The uid is a random UUID with its dashes removed.
            uid = UUID.randomUUID().toString().replace("-", "")
            albumId = albumUid
            this.name = name
            mimeType = "image/jpeg"
            srcPath = src.path
            srcSize = bytes.size.toLong()
            // srcMd5 takes the uid rather than a digest of the bytes, so two items hidden with
            // equal bytes still get different values.
            srcMd5 = uid
            lastTime = now
            sortId = now.toString()
        }
        // The encrypted file carries a JSON text holding the media uid and the user's email; the
        // plain source stays in the cache directory.
        FileCipher.encryptFileWithText(app.iv, app.key, src.path, media.getMediaPath(app), JSONObject().put("mediaId", media.uid).put("email", AppPreferences.getUserEmail()).toString(), ByteArray(0))
        MediaDao.insertMedia(media)
        return media
    }

    /** The vault file of [media] opened (decrypted) as the app opens it, or null when it cannot be. */
    fun open(media: SMedia): ByteArray? {
        val out = File(GlobalApp.instance.cacheDir, "open-" + media.uid)
        // A failed copy returns null instead of a partial file.
        return if (CloudFileFactory.copyFile(media.getMediaPath(GlobalApp.instance), out.path, null)) out.readBytes() else null
    }

    /** Idles the main looper until [done] holds, for at most 30 s (the jobs run on executors). */
    fun waitFor(done: () -> Boolean): Boolean {
        // The deadline runs on the wall clock because executor threads do not follow the looper's
        // paused clock; the 50 ms sleep gives them time between checks.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Taps the confirm button of the dialog last shown in [manager]. */
    fun confirm(manager: FragmentManager) {
        shadowOf(Looper.getMainLooper()).idle()
        // last() throws when the manager shows no DialogFragment.
        val dialog = manager.fragments.filterIsInstance<DialogFragment>().last()
        dialog.requireView().findViewById<View>(R.id.txvConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric keeps static state from test to test, so a job singleton made in an earlier test
     * still holds that test's Application (its app/appInstance lazies) and flags (a run whose end
     * was posted to that test's main looper stays "running"); this gives it the state of a new process.
     */
    fun rebind(job: Any) {
        // declaredFields covers only one class, so the loop climbs through every superclass to
        // reach inherited fields.
        var type: Class<*>? = job.javaClass
        while (type != null) {
            type.declaredFields.forEach {
                it.isAccessible = true
                when {
                    // The app and appInstance delegates are replaced by an already initialized
                    // lazy of the current application.
                    it.name == "app\$delegate" || it.name == "appInstance\$delegate" -> it.set(job, lazyOf(GlobalApp.instance))
                    // Plain AtomicBoolean fields are cleared in place, not replaced.
                    it.type == AtomicBoolean::class.java -> (it.get(job) as AtomicBoolean).set(false)
                    // Reading value forces the flag's lazy to create its AtomicBoolean, which is
                    // then cleared.
                    it.name.endsWith("Flag\$delegate") -> (((it.get(job) as Lazy<*>).value) as AtomicBoolean).set(false)
                }
            }
            type = type.superclass
        }
    }
}

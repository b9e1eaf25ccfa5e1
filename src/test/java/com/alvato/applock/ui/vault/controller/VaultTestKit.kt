package com.alvato.applock.ui.vault.controller

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.database.AppDatabase
import app.database.AppDatabaseHelper
import app.media.info.DeviceMediaStore
import app.media.info.MediaFileHelper
import com.alvato.applock.Steps
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.VaultMoveManager
import com.alvato.applock.ui.move.controller.MediaMoveInActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The device the vault tests run on: storage granted and roomy, a media index, and media files on it. */
object VaultTestKit {
    val app get() = RuntimeEnvironment.getApplication()

    fun setUpDevice(): DeviceMediaStore {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val store = DeviceMediaStore.install()
        listOf(app.filesDir, app.cacheDir, Environment.getExternalStorageDirectory()).forEach { ShadowStatFs.registerStats(it, 100000, 50000, 50000) }
        // The app's database helper is made once per process: each test opens a new one in its own data folder.
        AppDatabase.instance.javaClass.getDeclaredField("helper\$delegate").apply { isAccessible = true }.set(AppDatabase.instance, lazy { AppDatabaseHelper(app) })
        // So is FileProvider's map of its shared folders: each test shares from its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return store
    }

    /** The intent that [start] starts from a plain screen. */
    fun startedBy(start: (Activity) -> Unit): Intent {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        return shadowOf(host).nextStartedActivity
    }

    /** A JPEG photo on the shared storage with its row in the media index. */
    fun photo(relPath: String): File {
        val file = File(Environment.getExternalStorageDirectory(), relPath).apply { parentFile!!.mkdirs() }
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) setRGB(x, x % 48, 0xFF8800) }
        ImageIO.write(image, "jpg", file)
        index(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg")
        return file
    }

    /** A short file typed as an MP4 video, with its row in the media index. */
    fun video(relPath: String): File {
        val file = File(Environment.getExternalStorageDirectory(), relPath).apply { parentFile!!.mkdirs() }
        file.writeBytes(ByteArray(300_000) { (it % 251).toByte() })
        index(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "video/mp4")
        return file
    }

    private fun index(uri: android.net.Uri, file: File, mime: String) {
        app.contentResolver.insert(uri, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, file.path)
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.SIZE, file.length())
        })
    }

    /** Hides [files] into [album] the way the gallery's add button does: VaultMoveManager and its move-in screen. */
    fun hide(album: SAlbum, vararg files: File) {
        val infos = files.map { if (it.name.endsWith(".mp4")) MediaFileHelper.createVideoMedia(it.path) else MediaFileHelper.createImageMedia(it.path) }
        VaultMoveManager.instance.setAlbumWithMedias(album, infos)
        val screen = Robolectric.buildActivity(MediaMoveInActivity::class.java).setup().get()
        Steps.waitFor { screen.isFinishing }
        idle()
        check(shadowOf(screen).nextStartedActivity.component!!.className.endsWith("CompleteActivity"))
    }

    fun idle(times: Int = 5) = repeat(times) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T {
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    fun dialog(manager: FragmentManager): DialogFragment = manager.fragments.filterIsInstance<DialogFragment>().last()

    /** Lays out a list at phone size so its rows exist. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}

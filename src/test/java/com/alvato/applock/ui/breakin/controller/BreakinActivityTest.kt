/*
 * Tests the break-in alert: a wrong pattern on the lock screen must take a front-camera photo and
 * log a record, and the record list must open a photo, delete one record and delete all of them.
 * Records go through BreakinLogDao, and their photos are files at BreakinRecord.getPhotoPath.
 * BreakinStorage.deleteAll clears both before each test. PhotoCamera replaces the camera so that a
 * capture yields real JPEG bytes, which are then compared with the stored file. Background work is
 * awaited with Steps.idle and Steps.waitFor before anything is asserted.
 */
package com.alvato.applock.ui.breakin.controller

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.graphics.Bitmap
import android.hardware.Camera
import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.breakin.BreakinLogDao
import app.breakin.BreakinRecord
import app.broadcast.AppPreferences
import app.breakin.BreakinStorage
import app.broadcast.LocalBroadcaster
import com.alvato.applock.R
import com.alvato.applock.Steps
import com.alvato.applock.drawPattern
import com.alvato.applock.modules.lock.core.PatternCell
import com.alvato.applock.modules.lock.core.PatternHasher
import com.alvato.applock.ui.lock.controller.LockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BreakinActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The database lives as long as the process, which Robolectric keeps between tests. */
    @Before
    fun noRecordsLeft() = BreakinStorage.deleteAll(app, BreakinLogDao.getAll())

    /** The device's camera: its picture is a small JPEG, where Robolectric's hands back no bytes. */
    @Suppress("DEPRECATION")
    @Implements(Camera::class)
    class PhotoCamera : ShadowCamera() {
        // Only the jpeg callback is ever invoked, synchronously and with the shared photo bytes;
        // the shutter and raw callbacks are ignored, and the camera argument passed along is null.
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            jpeg?.onPictureTaken(photo, null)
        }

        companion object {
            /**
             * Lazy and held in the companion, so the capture and the later content comparison see
             * the same array; an 8x8 ARGB bitmap compressed at quality 90 gives a small JPEG that
             * is not empty.
             */
            val photo: ByteArray by lazy {
                ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            }
        }
    }

    @Suppress("DEPRECATION")
    @Test
    @Config(shadows = [PhotoCamera::class])
    fun wrongUnlockTakesAFrontPhotoAndStoresItsRecord() {
        // The back camera is id 0 and the front camera is id 1, so the later check that id 1 was
        // opened shows the front camera was chosen, not simply the first one.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // All preconditions are set before the lock screen exists: camera permission, the alert
        // switch, and usage-stats access allowed for this process's uid and package.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppPreferences.setBreakinAlertEnable(true)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        PatternHasher.savePattern(app, listOf(PatternCell(0, 0), PatternCell(0, 1), PatternCell(0, 2), PatternCell(1, 2)))
        // The lock screen for a locked app, made for the pattern just saved.
        LocalBroadcaster.sendAction("com.alvato.applock.ACTION_LOCK_PASSWORD_CHANGED")
        Steps.idle()
        // The extra names the locked package, and the test expects it back as record.pkg.
        val open = Intent(app, LockActivity::class.java).putExtra("EXTRA_PKG_NAME", "com.example.breakchat")
        val lock = Robolectric.buildActivity(LockActivity::class.java, open).setup().get()
        Steps.idle()

        // The drawn sequence is not the saved pattern, so the unlock fails and the break-in path
        // runs.
        drawPattern(lock.findViewById(R.id.patternBoardView), "0124")
        // The photo and the record are written asynchronously, so the test polls until exactly one
        // record exists rather than asserting at once.
        Steps.waitFor { BreakinLogDao.countAll() == 1 }
        val record = BreakinLogDao.getAll().single()
        assertEquals("com.example.breakchat", record.pkg)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // The photo path is derived from the record's uid under filesDir/breakin.
        assertEquals(File(app.filesDir, "breakin/${record.uid}").path, record.getPhotoPath(app))
        // This guards the next check: comparing contents would prove nothing if the capture had
        // been empty.
        assertTrue(PhotoCamera.photo.size > 0)
        assertTrue(PhotoCamera.photo.contentEquals(File(record.getPhotoPath(app)).readBytes()))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // A positive alert time is stored as a long in default preferences, and the unrelated
        // clean_junk_time key must not be written.
        assertTrue(prefs.getLong("breakin_alert_time", 0) > 0)
        assertFalse(prefs.contains("clean_junk_time"))
    }

    @Test
    fun listOpensAPhotoAndDeletesOneOrAll() {
        // Records "a" at time 1000 and "b" at time 2000, each with a 3-byte photo; mkdirs is
        // needed because deleteAll may have removed the breakin folder.
        val records = listOf("a" to 1000L, "b" to 2000L).map { (uid, time) ->
            BreakinRecord().apply { this.uid = uid; pkg = "com.example.$uid"; lastTime = time }.also {
                File(it.getPhotoPath(app)).apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1, 2, 3))
                BreakinLogDao.save(it)
            }
        }
        val screen = Robolectric.buildActivity(BreakinActivity::class.java).setup().get()
        // Opening the list marks every record as seen.
        assertEquals(0, BreakinLogDao.countUnlocked())
        val list = screen.findViewById<RecyclerView>(R.id.rlvBreakinList)
        assertEquals(2, list.adapter!!.itemCount)

        // Row 0 is record "b", the later one: its photo is the one deleted below and only "a"
        // survives, so rows are newest first.
        Steps.tapRow(list, 0)
        val open = shadowOf(screen).nextStartedActivityForResult
        assertEquals(BreakinPhotoActivity::class.java.name, open.intent.component!!.className)
        // The started intent is only recorded, not launched, so the photo screen is built from it
        // by hand.
        val photo = Robolectric.buildActivity(BreakinPhotoActivity::class.java, open.intent).setup().get()
        shadowOf(photo).clickMenuItem(R.id.action_delete)
        Steps.confirmDialog(photo, R.id.txvConfirm)
        Steps.waitFor { photo.isFinishing }
        // RESULT_OK is the result the list screen is given below to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(photo).resultCode)
        assertFalse(File(records[1].getPhotoPath(app)).exists())
        assertEquals(listOf("a"), BreakinLogDao.getAll().map { it.uid })

        // The result is delivered by hand; the list reloads to the one remaining record.
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, null)
        assertEquals(1, list.adapter!!.itemCount)
        // The menu delete, once confirmed, removes every remaining record and its photo file.
        shadowOf(screen).clickMenuItem(R.id.action_delete)
        Steps.confirmDialog(screen, R.id.txvConfirm)
        Steps.waitFor { list.adapter!!.itemCount == 0 }
        assertEquals(0, BreakinLogDao.countAll())
        assertFalse(File(records[0].getPhotoPath(app)).exists())
        // With no rows left, the empty-state text is shown.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.txvNoAlerts).visibility)
    }
}

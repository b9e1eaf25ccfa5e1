/*
 * Covers the theme screens: the theme list and dark mode, adding a custom lock cover, and the
 * keypad colour. A theme change restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, and
 * restartedMain builds that restart to read which theme it applied. A new cover passes through the
 * content picker and the uCrop screen, with each result relayed by hand, and ends up as a file
 * plus a CoverDao entry. The cover and colour tests then attach an RLockOverlayView to check that
 * the lock screen applies the stored choice.
 */
package com.alvato.applock.ui.theme.controller

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.AppPreferences
import app.prompt.LockColorCycle
import app.qualeza.CoverDao
import com.alvato.applock.R
import com.alvato.applock.modules.lock.api.RLockOverlayView
import com.alvato.applock.ui.main.controller.MainActivity
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThemeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fails unless the next started activity clears the task, so a theme change has to restart the
     * whole app rather than recreate a single screen.
     */
    private fun restartedMain(from: Activity): MainActivity {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Scrolls and idles so the row is bound before it is clicked; an id of 0 clicks the whole row,
     * and any other id clicks that child view.
     */
    private fun clickRow(list: RecyclerView, position: Int, id: Int = 0) {
        list.scrollToPosition(position)
        idle()
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == 0) row else row.findViewById(id)).performClick()
        idle()
    }

    @Test
    fun themeIndexAndDarkModeStyleTheRestartedScreens() {
        val theme = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        clickRow(theme.findViewById(R.id.rlvThemeList), 3)
        assertEquals(3, AppPreferences.getThemeSelectIndex())
        // Index 3 leads to the AppTheme3 style on the restarted screen.
        assertEquals(R.style.AppTheme3, restartedMain(theme).themeResId)

        theme.findViewById<View>(R.id.sw_night_mode).performClick()
        assertTrue(AppPreferences.getThemeDarkMode())
        // With dark mode on, the restart uses AppThemeDark even though a numbered theme was
        // selected before.
        assertEquals(R.style.AppThemeDark, restartedMain(theme).themeResId)
    }

    @Test
    fun pickedCoverIsCroppedStoredAndShownOnTheLockScreen() {
        val source = File(app.cacheDir, "picked.png")
        // Writes a real 300x900 PNG into the cache, so the picker result points at a file that the
        // crop screen can decode.
        source.outputStream().use { Bitmap.createBitmap(300, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val covers = Robolectric.buildActivity(QualeZaActivity::class.java).setup().get()
        idle()
        val list = covers.supportFragmentManager.fragments.first { it is PresetCoverFragment }.requireView()
            .findViewById<RecyclerView>(R.id.rlvCoverList)
        // Counts the built-in portrait covers; the add slot sits at this position, right after
        // them.
        val builtIns = CoverDao.listByLand(false).size

        // The add slot follows the covers: the picker, then the crop screen, each answer back.
        clickRow(list, builtIns, R.id.btnAdd)
        val pick = shadowOf(covers).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The picker answers with a file URI, and the screen then starts the crop screen for a
        // result.
        shadowOf(covers).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        idle()
        val cropIntent = shadowOf(covers).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropIntent).setup().get()
        // The crop activity's own result code and intent are passed back unchanged, as the system
        // would pass them.
        shadowOf(covers).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idle()

        val cover = CoverDao.listByLand(false).last()
        assertEquals(builtIns + 1, CoverDao.listByLand(false).size)
        // The cropped image is written into a covers directory under filesDir rather than left in
        // the cache, and it is not empty.
        assertEquals(File(app.filesDir, "covers").path, File(cover.photoPath).parent)
        assertTrue(File(cover.photoPath).length() > 0)

        // The new cover now sits at the position the add slot had, so clicking that row selects
        // it.
        clickRow(list, builtIns)
        // Selecting stores the cover's uid as the portrait cover id.
        assertEquals(cover.uid, AppPreferences.getQualeZaPortId())
        val lockView = RLockOverlayView(covers)
        covers.addContentView(lockView, ViewGroup.LayoutParams(-1, -1))
        idle()
        // The overlay loads the stored cover as a bitmap background.
        assertTrue(lockView.findViewById<ImageView>(R.id.imvBackground).drawable is BitmapDrawable)
    }

    @Test
    fun chosenKeypadColourTintsTheNumberLock() {
        val colour = Robolectric.buildActivity(BoardColorActivity::class.java).setup().get()
        idle()
        val picker = colour.findViewById<View>(R.id.cpv_board_color)
        // Each colour gets an equal slice of the picker's width. With a 700 px picker and 7
        // colours a cell is 100 px wide, so x = 250 falls in cell 2.
        val cell = picker.width / LockColorCycle.getColors(app).size
        val time = SystemClock.uptimeMillis()
        // Only ACTION_UP is sent, with y held inside the row, so the picker chooses from the x
        // position at release.
        val tap = { x: Float -> picker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 10f, 0)) }
        tap(cell * 2.5f)
        assertEquals(2, AppPreferences.getLockBoardColor())
        // White is the first cell and is chosen like any other; a tap past the row saves nothing.
        tap(cell * 0.5f)
        assertEquals(0, AppPreferences.getLockBoardColor())
        tap(picker.width + cell * 2f)
        assertEquals(0, AppPreferences.getLockBoardColor())
        // Selects cell 2 again, so the overlay below is built with that colour.
        tap(cell * 2.5f)

        val lockView = RLockOverlayView(colour)
        colour.addContentView(lockView, ViewGroup.LayoutParams(-1, -1))
        idle()
        // The keypad's back button is tinted with the chosen colour in SRC_ATOP mode; the equality
        // check compares the filter's colour and mode.
        val expected = PorterDuffColorFilter(LockColorCycle.getColors(app)[2], PorterDuff.Mode.SRC_ATOP)
        assertEquals(expected, lockView.findViewById<View>(R.id.vgNumberWidget).findViewById<ImageButton>(R.id.btnBack).colorFilter)
    }
}

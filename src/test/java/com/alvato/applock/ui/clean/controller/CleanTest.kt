/*
 * Drives the Clean tab of MainActivity and each list screen it opens. The files are written to
 * Robolectric's external storage and indexed in a DeviceMediaStore, with fixed storage and memory
 * figures. Helpers build files, read every visible text of a view tree in order, select rows by
 * text, and run a clean: tap clean, accept the dialog, run the CleanFlowActivity it starts and
 * return its result. Scans and deletions finish off the main thread, so each check after an action
 * goes through waitFor, which idles the main looper between polls.
 */
package com.alvato.applock.ui.clean.controller

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.MessageDialog
import app.media.info.DeviceMediaStore
import app.media.info.DeviceMediaStore.Companion.add
import app.media.info.MediaStoreHelper
import app.media.info.VideoStore
import com.alvato.applock.R
import com.alvato.applock.ui.boost.controller.SBoostFlowActivity
import com.alvato.applock.ui.main.controller.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.RandomAccessFile
import java.util.TimeZone

/** The Clean tab and the screens it opens, on files made in the host's external storage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp") // tall enough for every list row
class CleanTest {
    /**
     * JUnit builds one instance per test method, so these fields are made anew for each test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val ext: File = Environment.getExternalStorageDirectory()
    /**
     * The store that file() indexes into and that tests count rows in.
     */
    private val store = DeviceMediaStore.install()
    private val filesUri = MediaStore.Files.getContentUri("external")
    private val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    private val apkType = "application/vnd.android.package-archive"

    init {
        // The store adds its columns on first use: done here once, not by parallel scans.
        MediaStoreHelper.queryLargeFiles(app)
        VideoStore.listBySize()
        // 1,000 blocks of 4,096 bytes give 4,096,000 bytes in total and 1,024,000 free, so
        // 3,072,000 are used.
        ShadowStatFs.registerStats(ext, 1000, 250, 250) // 4 kB blocks, a quarter free
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Scans and deletions run on coroutines and background threads: the looper is idled until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 10 s, and the final assertTrue then fails the test.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(done())
    }

    /** A file of [size] bytes under external storage, indexed in MediaStore under [uri] when given. */
    private fun file(path: String, size: Long, uri: Uri? = null, type: String = "application/octet-stream"): File {
        val file = File(ext, path)
        // Without a uri, only the parent folders are made here.
        if (uri != null) store.add(uri, file, ByteArray(0), type) { put(MediaStore.MediaColumns.SIZE, size) } else file.parentFile!!.mkdirs()
        // RandomAccessFile in rw mode creates the file if absent and sets its length, so the size
        // on disk matches the SIZE column.
        RandomAccessFile(file, "rw").use { it.setLength(size) }
        return file
    }

    private fun pkg(name: String, label: String) = PackageInfo().apply {
        packageName = name
        // A nonLocalizedLabel gives the app a label without resources.
        applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun texts(view: View): List<String> {
        // Only shown, non-blank TextViews count. A view's own text comes before its children's,
        // depth first, which fixes the order the lists below assert.
        val own = if (view is TextView && view.isShown && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }

    private fun cleanTab(): Pair<MainActivity, Fragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_clean
        idle()
        // Returns the activity and the CleanFragment that the navigation switch put up.
        return main to main.supportFragmentManager.fragments.first { it is CleanFragment }
    }

    private fun confirm(activity: FragmentActivity) {
        // Idles first so the dialog opened by the click is attached; the newest fragment is then
        // taken as that dialog.
        idle()
        (activity.supportFragmentManager.fragments.last() as DialogFragment).requireView().findViewById<View>(R.id.txvConfirm).performClick()
        idle()
    }

    /** Waits for a list screen's rows, taps the select mark of the rows whose texts hold [names]. */
    private fun select(list: RecyclerView, vararg names: String) {
        waitFor { list.childCount > 0 }
        // Only rows laid out as children are checked; the tall-screen qualifier keeps every row
        // laid out.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // A name must equal one whole text of the row, so big does not match bigger.
            if (names.any { it in texts(row) }) row.findViewById<View>(R.id.txvSelect).performClick()
        }
        idle()
    }

    /** Confirms the clean on [screen], runs the clean flow it starts and hands the result back. */
    private fun clean(screen: FragmentActivity): CleanFlowActivity {
        screen.findViewById<View>(R.id.txvCleanNow).performClick()
        confirm(screen)
        val intent = shadowOf(screen).nextStartedActivity
        // The clean runs in CleanFlowActivity, which the screen starts.
        assertEquals(CleanFlowActivity::class.java.name, intent.component!!.className)
        val flow = Robolectric.buildActivity(CleanFlowActivity::class.java, intent).setup().get()
        // The flow's size text reading 0 B is taken as the end of the clean.
        waitFor { text(flow.window.decorView, R.id.txvFormatSize) == "0 B" }
        // Returns RESULT_OK to the screen, as a real return from the flow would.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null)
        idle()
        return flow
    }

    @Test
    fun dashboardShowsStorageMemoryAndCardsAndRefreshesOnResults() {
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // 4,000,000,000 bytes total and 1,000,000,000 free: 3.00 GB used of 4.00 GB, in decimal
        // units.
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000; availMem = 1_000_000_000 })
        shadowOf(app.packageManager).installPackage(pkg("com.whatsapp", "WhatsApp"))
        file("WhatsApp/Media/WhatsApp Images/a.jpg", 700)
        val video = file("Movies/a.mp4", 500, videoUri, "video/mp4")
        // 11L shl 20 is 11,534,336 bytes, large enough for the big-files card.
        file("Download/big.zip", 11L shl 20, filesUri)
        file("Download/x.apk", 300, filesUri, apkType)

        val (main, tab) = cleanTab()
        val view = tab.requireView()
        // The tab asks for both storage permissions, in this order.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        // 750 of 1,000 blocks are used, so 75%; 3,072,000 of 4,096,000 bytes show as 3.07 MB/4.10
        // MB.
        assertEquals("75%", text(view, R.id.txvPercent))
        assertEquals("3.07 MB/4.10 MB", text(view.findViewById(R.id.storageGauge), R.id.txvDesc))
        assertEquals("3.00 GB/4.00 GB", text(view.findViewById(R.id.boostView), R.id.txvDesc))
        val cards = mapOf(
            R.id.appDatumsView to R.string.clean_hints_app_data_msg, R.id.bigFilesView to R.string.clean_hints_large_file_msg,
            R.id.videoListView to R.string.clean_hints_videos_msg, R.id.apkListView to R.string.clean_hints_apks_msg)
        // Each card counts the one matching item among the files made above.
        cards.forEach { (card, msg) -> waitFor { text(view.findViewById(card), R.id.txvDesc) == app.getString(msg, "1") } }

        // Each card opens its screen; a result reloads the card (the video was deleted meanwhile).
        video.delete()
        // The video was deleted just before this, so only a card that reloads can show it gone.
        val screens = listOf(R.id.appDatumsView to AppDatumsActivity::class.java, R.id.bigFilesView to BigFilesActivity::class.java,
            R.id.videoListView to VideoListActivity::class.java, R.id.apkListView to ApkListActivity::class.java)
        screens.forEach { (card, screen) ->
            view.findViewById<View>(card).findViewById<View>(R.id.txvCleanNow).performClick()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            // Only the video screen returns RESULT_OK; the other cards must keep their counts.
            shadowOf(main).receiveResult(intent, if (card == R.id.videoListView) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        waitFor { text(view.findViewById(R.id.videoListView), R.id.txvDesc) == app.getString(R.string.deepclean_video_summary_empty) }
        cards.forEach { (card, msg) -> if (card != R.id.videoListView) assertEquals(app.getString(msg, "1"), text(view.findViewById(card), R.id.txvDesc)) }

        view.findViewById<View>(R.id.boostView).findViewById<View>(R.id.txvBoostNow).performClick()
        val boost = shadowOf(main).nextStartedActivity
        assertEquals(SBoostFlowActivity::class.java.name, boost.component!!.className)
        // Free memory rises to 3,000,000,000 before the result returns, so the card reads 1.00 GB
        // used.
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000; availMem = 3_000_000_000 })
        shadowOf(main).receiveResult(boost, Activity.RESULT_OK, null)
        assertEquals("1.00 GB/4.00 GB", text(view.findViewById(R.id.boostView), R.id.txvDesc))
    }

    @Test
    fun junkCleanDeletesTheSelectedJunkAndNotTwiceInFiveMinutes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).installPackage(pkg("com.facebook.katana", "Facebook"))
        // Lies under the Android/data cache of the installed package, so it counts as that app's
        // cache.
        val appCache = file("Android/data/com.facebook.katana/cache/img.bin", 100)
        val cacheFile = file("Download/cache/a.tmp", 200, filesUri)
        val apk = file("Download/old.apk", 300, filesUri, apkType)
        // Gives the apk a package that is not installed, so it is listed as Not installed.
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, pkg("com.old.game", "Old Game"))
        // Sits in a folder named for no installed package and is listed as residual.
        val leftover = file("Snapseed/edit.jpg", 400)
        val keep = file("Download/keep.txt", 50, filesUri)

        val (main, tab) = cleanTab()
        tab.requireView().findViewById<View>(R.id.junkButton).performClick()
        val junkIntent = shadowOf(main).nextStartedActivity
        val junk = Robolectric.buildActivity(CleanJunkActivity::class.java, junkIntent).setup().get()
        waitFor { junk.findViewById<TextView>(R.id.txvCleanNow).isEnabled }
        val list = junk.findViewById<RecyclerView>(R.id.rlvBucketList)
        // Each group row shows a title and its total, then its items; the 50-byte keep.txt is not
        // junk.
        assertEquals(listOf("App cache", "100 B", "Facebook", "Junk file", "100 B", "Cache folders", "200 B", "cache", "Cache files", "200 B",
            "APK files", "300 B", "Old Game", "Not installed", "300 B", "Residual files", "400 B", "Snapseed", "Junk file", "400 B"), texts(list))
        // 100 + 200 + 300 + 400 = 1,000 bytes, shown as 1.00 kB.
        assertEquals(app.getString(R.string.mainbtn_text_quick_cleanup, "1.00 kB"), text(junk.window.decorView, R.id.txvCleanNow))
        // Rows start selected, so tapping this row's mark leaves the leftover out of the clean.
        select(list, "Snapseed") // the leftover folder is kept
        clean(junk)

        assertFalse(appCache.exists() || cacheFile.exists() || apk.exists())
        assertTrue(leftover.exists() && keep.exists())
        // Deleted files also leave the store's index, while the kept file stays indexed.
        assertEquals(listOf(0, 0, 1), listOf(cacheFile, apk, keep).map { store.count(it.path) })
        assertTrue(junk.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(junk).resultCode)

        // Cleaned a moment ago: the junk button shows the message instead of a new scan.
        shadowOf(main).receiveResult(junkIntent, Activity.RESULT_OK, null)
        tab.requireView().findViewById<View>(R.id.junkButton).performClick()
        idle()
        // No scan screen starts; a MessageDialog shows in the tab's child fragments instead.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        assertTrue(tab.childFragmentManager.fragments.single() is MessageDialog)
    }

    /** Selects the row named [gone] on a list screen, cleans it, and returns the row texts after the rescan. */
    private fun cleanRow(screen: FragmentActivity, listId: Int, gone: String): List<String> {
        val list = screen.findViewById<RecyclerView>(listId)
        select(list, gone)
        val flow = clean(screen)
        // Free space is fixed by the registered stats: 250 × 4,096 = 1,024,000 bytes, or 1.02 MB
        // of 4.10 MB, whatever was deleted.
        assertEquals(app.getString(R.string.hints_storage_free_size, "1.02 MB", "4.10 MB"), text(flow.window.decorView, R.id.txvDesc))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The rescan is over when rows are back and none of them holds the deleted name.
        waitFor { list.childCount > 0 && gone !in texts(list) }
        return texts(list)
    }

    @Test
    fun appDataCleanDeletesTheSelectedFolder() {
        shadowOf(app.packageManager).installPackage(pkg("com.whatsapp", "WhatsApp"))
        val images = file("WhatsApp/Media/WhatsApp Images/a.jpg", 700)
        val videos = file("WhatsApp/Media/WhatsApp Video/b.mp4", 900)
        val (main, tab) = cleanTab()
        val card = tab.requireView().findViewById<View>(R.id.appDatumsView)
        waitFor { texts(card).contains("WhatsApp") }
        card.findViewById<View>(R.id.txvCleanNow).performClick()
        val screen = Robolectric.buildActivity(AppDatumsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // 700 + 900 = 1,600 bytes, shown as 1.60 kB for the app; its folders follow, largest
        // first.
        assertEquals(listOf("WhatsApp", "1.60 kB", "900 B", "700 B"), texts(screen.findViewById(R.id.rlvAppDatums)))

        // Only the 900-byte folder is left, so the app's total equals it.
        assertEquals(listOf("WhatsApp", "900 B", "900 B"), cleanRow(screen, R.id.rlvAppDatums, "700 B"))
        assertFalse(images.exists())
        assertTrue(videos.exists())
    }

    @Test
    fun bigFilesCleanDeletesTheSelectedFileAndPreviewsARow() {
        val big = file("Download/big.zip", 11L shl 20, filesUri)
        val bigger = file("Movies/bigger.mkv", 12L shl 20, filesUri)
        file("Download/small.zip", 10L shl 20, filesUri)
        val screen = Robolectric.buildActivity(BigFilesActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rlvBigFiles)
        // The 10 MiB file is not listed, only the 11 MiB and 12 MiB ones.
        waitFor { list.childCount == 2 }
        list.getChildAt(0).performClick()
        idle()
        // Row 0 is the 12 MiB file, the largest, and tapping it shows its path.
        assertEquals(bigger.path, text((screen.supportFragmentManager.fragments.single() as MessageDialog).requireView(), R.id.txvMessage))

        // select matches the exact text big, so bigger stays.
        assertEquals(listOf("bigger"), cleanRow(screen, R.id.rlvBigFiles, "big").filter { it.startsWith("big") })
        assertFalse(big.exists())
        // big drops out of the store's index, while bigger keeps its row.
        assertEquals(listOf(0, 1), listOf(big, bigger).map { store.count(it.path) })
    }

    @Test
    fun videoCleanDeletesTheSelectedVideo() {
        val a = file("Movies/a.mp4", 500, videoUri, "video/mp4")
        // b's row is then given a taken time in milliseconds, found by its DATA path.
        val b = file("DCIM/b.mp4", 800, videoUri, "video/mp4")
        // b was taken at 20:00 UTC on 1 March 2026, the next morning in Tokyo, where the device is.
        app.contentResolver.update(videoUri, ContentValues().apply { put(MediaStore.MediaColumns.DATE_TAKEN, 1772395200000L) }, "${MediaStore.MediaColumns.DATA} = ?", arrayOf(b.path))
        val zone = TimeZone.getDefault()
        // The device zone is changed before the screen formats dates, and restored in finally so
        // later tests keep the default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        val screen = Robolectric.buildActivity(VideoListActivity::class.java).setup().get()
        val rest = try { cleanRow(screen, R.id.rlvVideoList, "a") } finally { TimeZone.setDefault(zone) }
        // Keeps the name and the byte-size texts of the one row that is left.
        assertEquals(listOf("b", "800 B"), rest.filter { it == "b" || it.endsWith(" B") })
        // The date shown is the day in the device zone, one day later than the UTC day.
        assertTrue("Mar 2, 2026" in rest)
        assertFalse(a.exists())
        assertTrue(b.exists())
        assertEquals(0, store.count(a.path))
    }

    @Test
    fun apkCleanShowsLabelAndInstalledStateAndDeletesTheSelectedApk() {
        val pm = shadowOf(app.packageManager)
        val mine = file("Download/mine.apk", 300, filesUri, apkType)
        pm.setPackageArchiveInfo(mine.path, pkg("com.mine.app", "My App"))
        pm.installPackage(pkg("com.mine.app", "My App"))
        val old = file("Download/old.apk", 200, filesUri, apkType)
        pm.setPackageArchiveInfo(old.path, pkg("com.old.game", "Old Game"))
        val screen = Robolectric.buildActivity(ApkListActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rlvApkList)
        waitFor { list.childCount == 2 }
        // The apk whose package is installed reads Installed, and the other reads Not installed.
        assertEquals(listOf("My App", "Installed", "300 B", "Old Game", "Not installed", "200 B"), texts(list))

        // After the clean, only the installed app's row remains.
        assertEquals(listOf("My App", "Installed", "300 B"), cleanRow(screen, R.id.rlvApkList, "Old Game"))
        assertFalse(old.exists())
        assertTrue(mine.exists())
    }
}

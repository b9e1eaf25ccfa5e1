/*
 * Drives JunkScanner and BoostUtils against Robolectric's package manager, external storage and
 * ActivityManager shadows. Files are laid out under external storage and packages are installed
 * through the shadow package manager. The timing cases move stored timestamps relative to the
 * value AppPreferences itself records, so every age is measured on the app's own clock.
 */
package app.download.ui

import android.app.ActivityManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import app.boost.BoostUtils
import app.broadcast.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rules the cleaner and the booster rest on: the kcore rule files, the five-minute rules, size sums. */
@RunWith(RobolectricTestRunner::class)
class JunkScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ext: File = Environment.getExternalStorageDirectory()

    /**
     * Makes missing parent folders and writes size zero bytes, so the file's length is exactly
     * size.
     */
    private fun file(path: String, size: Int) = File(ext, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    /**
     * The label is the part after the last dot, so the installed messenger package is reported
     * under the name messenger.
     */
    private fun install(name: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name.substringAfterLast('.') }
    })

    @Test
    fun rulesMatchInstalledAppsCachesAndDataAndLeftoversOfRemovedApps() {
        install("org.telegram.messenger")
        file("Android/data/org.telegram.messenger/cache/a", 10)
        file("Android/data/com.instagram.android/cache/b", 20) // not installed: not its cache
        file("Telegram/Telegram Images/c.jpg", 30)
        file("Telegram/Telegram Video/d.mp4", 40)
        file("UCDownloads/e.bin", 50)

        val caches = JunkScanner.scanInstalledApps(app, null)
        assertEquals(listOf("messenger" to 10L), caches.map { it.name to it.size })
        assertTrue(caches.single().isSelected)
        val data = JunkScanner.scanAppData(app).single()
        // 70 is the 30- and 40-byte media files under the messenger's top-level folder; the cache
        // file under Android/data is not part of it.
        assertEquals(70L, data.size)
        assertEquals(listOf("Telegram Video", "Telegram Images"), data.children.map { it.name }) // largest first
        // Telegram's folder is no leftover while Telegram is installed; UC Browser's is.
        assertEquals(listOf("UCDownloads"), JunkScanner.scanResidualFiles(app, null).map { it.name })

        // MyTemplates must count as a cache name too, as TMP_01 and .cache do; only Documents does
        // not.
        assertEquals(listOf(true, true, true, false), listOf("MyTemplates", "TMP_01", ".cache", "Documents").map { JunkScanner.isCacheName(it) })
    }

    @Test
    fun cleanAndBoostAreStaleAfterFiveMinutesAndBoostIsDueAtHalfMemory() {
        val minute = 60_000L
        AppPreferences.setCleanJunkTime() // the app's clock
        // Reading the stamp back gives the current time on the app's clock, and the offsets below
        // start from it.
        val now = AppPreferences.getCleanJunkTime()
        AppPreferences.setCleanJunkTime(now - 4 * minute)
        assertFalse(JunkScanner.isStale)
        AppPreferences.setCleanJunkTime(now - 6 * minute)
        // Four minutes old is fresh and six is stale, so the cut lies between them.
        assertTrue(JunkScanner.isStale)

        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // 2000 of 4000 is exactly half: needsBoost is true at half free memory and false at 2001.
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4000; availMem = 2000 })
        AppPreferences.setLastBoostTime(now - 4 * minute)
        assertFalse(BoostUtils.isBoostStale())
        AppPreferences.setLastBoostTime(now - 6 * minute)
        assertTrue(BoostUtils.isBoostStale())
        // Six minutes is stale for the boost screen, yet a boost that recent still keeps
        // needsBoost false.
        assertFalse(BoostUtils.needsBoost(app)) // boosted within half an hour
        AppPreferences.setLastBoostTime(now - 31 * minute)
        assertTrue(BoostUtils.needsBoost(app))
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4000; availMem = 2001 })
        assertFalse(BoostUtils.needsBoost(app))
    }

    @Test
    fun sizesAreSummedOverFilesAndItems() {
        val a = file("a", 100)
        val b = file("b", 23)
        // The missing path adds nothing: 100 + 23 = 123.
        assertEquals(123L, JunkScanner.sumFileLengths(listOf(a.path, b.path, File(ext, "missing").path)))
        assertEquals(30L, JunkScanner.sumItemSizes(listOf(FileItem().apply { size = 10 }, FileItem().apply { size = 20 })))
    }
}

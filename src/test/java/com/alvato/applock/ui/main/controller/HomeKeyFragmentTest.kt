/*
 * Checks the apps tab of MainActivity. Launcher apps installed through the shadow package manager
 * must appear in HomeKeyFragment's list with their names and icons. The toolbar search must narrow
 * the list by label, and a tap on a row must toggle its package in the lock table. Usage access
 * and overlay drawing are granted first. Because the list and the icons load on other threads,
 * each expectation is polled with waitFor instead of a single idle.
 */
package com.alvato.applock.ui.main.controller

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.lock.applist.LockAppDao
import app.ui.bucket.AppBucketAdapter
import com.alvato.applock.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeKeyFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs only the tasks already queued on the main looper; it does not wait for work on
     * background threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Background loads (the app list, Glide's icons) finish on other threads. */
    private fun waitFor(check: () -> Boolean) {
        // At most 200 rounds, each advancing the looper clock 20 ms and sleeping 25 ms of real
        // time, about 9 s in all. The final assert fails with "timed out" if the check never held.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (check()) return
            Thread.sleep(25)
        }
        assertTrue("timed out", check())
    }

    /**
     * Besides installing the package, an activity answering MAIN with the LAUNCHER category is
     * registered, so a query for launcher activities returns the app.
     */
    private fun installLauncherApp(pkg: String, label: String) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        val component = ComponentName(pkg, "$pkg.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // A real 48x48 bitmap, so the row's ImageView holding a BitmapDrawable shows the app's own
        // icon was loaded.
        val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        shadowOf(app.packageManager).setApplicationIcon(pkg, BitmapDrawable(app.resources, icon))
    }

    /**
     * Only rows currently attached are scanned; this returns null for a label that is filtered out
     * or not laid out.
     */
    private fun row(list: RecyclerView, label: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.txvName)?.text?.toString() == label }

    @Test
    fun launcherAppsListedSearchedAndToggledIntoLockTable() {
        // The app's database lives as long as the test JVM: rows other tests locked are taken away.
        LockAppDao.getAllLockedPackages().forEach { LockAppDao.deleteByPackage(it) }
        installLauncherApp("com.example.chat", "Chat")
        installLauncherApp("com.example.notes", "Notes")
        // Usage-stats access for this app's uid, granted through AppOps.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<HomeKeyFragment>().single()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rlvBucketList)
        // With both permissions granted, the permission guide stays hidden.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.guideView).visibility)

        // Search narrows the list to the matching app, shown with its name and its own icon.
        val toolbar = fragment.requireView().findViewById<Toolbar>(R.id.toolbar)
        // The search item is waited for too, because the toolbar menu may appear after the
        // fragment's view.
        waitFor { list.adapter!!.itemCount > 1 && toolbar.menu.findItem(R.id.action_search) != null }
        val search = toolbar.menu.findItem(R.id.action_search)
        // Expands the search item so its SearchView is live; the query below is set without
        // submitting, which still filters the list.
        search.expandActionView()
        (search.actionView as SearchView).setQuery("cha", false)
        waitFor { row(list, "Chat") != null && row(list, "Chat")!!.findViewById<ImageView>(R.id.imvIcon).drawable is BitmapDrawable }
        // "Notes" does not contain "cha", so it has no row.
        assertEquals(null, row(list, "Notes"))

        // The first lock also locks the Settings app; a second tap removes the row again.
        assertFalse(LockAppDao.isPackageLocked("com.android.settings"))
        // The first tap locks Chat and the Settings package with it. The second tap unlocks Chat
        // only, and Settings stays locked.
        row(list, "Chat")!!.performClick()
        idle()
        assertTrue(LockAppDao.isPackageLocked("com.example.chat"))
        assertTrue(LockAppDao.isPackageLocked("com.android.settings"))
        row(list, "Chat")!!.performClick()
        idle()
        assertFalse(LockAppDao.isPackageLocked("com.example.chat"))
        assertTrue(LockAppDao.isPackageLocked("com.android.settings"))

        // Collapsing the search clears the filter, so every section is listed again.
        search.collapseActionView()
        idle()
        val adapter = list.adapter as AppBucketAdapter
        // Labels are gathered from the adapter's sections rather than from attached rows, so apps
        // scrolled off screen still count.
        val labels = (0 until adapter.getSectionCount()).flatMap { s -> adapter.getBucket(s)!!.items.map { it.label } }
        assertTrue(labels.containsAll(listOf("Chat", "Notes")))
    }
}

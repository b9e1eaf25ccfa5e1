package com.alvato.applock.ui.vault.controller

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.ui.main.controller.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScratchVaultProbe {
    private fun idle(n: Int = 10) { repeat(n) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) } }
    private fun texts(view: View, d: String = ""): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = listOf(d + view.javaClass.simpleName + (if (view.id > 0) "#" + runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else "") + (if (view is TextView) " '" + view.text + "'" else ""))
        if (view !is ViewGroup) return own
        return own + (0 until view.childCount).flatMap { texts(view.getChildAt(it), "$d  ") }
    }
    private fun layout(v: View) { v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); v.layout(0,0,1080,1920) }
    private fun dialog(a: FragmentActivity) = a.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()

    @Test
    fun probe() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        TestMediaStore.install()
        listOf(app.filesDir, Environment.getExternalStorageDirectory()).forEach { org.robolectric.shadows.ShadowStatFs.registerStats(it, 100000, 50000, 50000) }
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.jpg")
        photo.parentFile!!.mkdirs()
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) setRGB(x, x % 48, 0xFF8800) }, "jpg", photo)
        val bytes = photo.readBytes()
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DATA, photo.path); put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); put(MediaStore.Images.Media.SIZE, bytes.size)
        })

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_vault
        idle()
        val vk = main.supportFragmentManager.fragments.first { it is VaultKeyFragment }
        vk.requireView().findViewById<View>(R.id.layMenu2).performClick(); idle()
        val pick = shadowOf(main).nextStartedActivityForResult
        println("PROBE started ${pick?.intent}")
        val picker = Robolectric.buildActivity(Class.forName(pick.intent.component!!.className) as Class<Activity>, pick.intent).setup().get() as FragmentActivity
        repeat(20) { idle() }
        val list = picker.findViewById<RecyclerView>(R.id.rlvPhotoList)
        layout(list)
        println("PROBE picker items ${list.adapter?.itemCount}")
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        picker.findViewById<View>(R.id.btnMore).performClick(); idle()
        dialog(picker).requireView().findViewById<View>(R.id.txvConfirm).performClick(); idle()
        println("PROBE picker finishing ${picker.isFinishing}")
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null); idle()
        val sel = shadowOf(main).nextStartedActivityForResult
        println("PROBE started ${sel?.intent}")
        val selA = Robolectric.buildActivity(Class.forName(sel.intent.component!!.className) as Class<Activity>, sel.intent).setup().get() as FragmentActivity
        idle()
        val albums = selA.findViewById<RecyclerView>(R.id.rlvAlbumList); layout(albums)
        texts(albums).forEach { println("PROBE $it") }
        albums.findViewHolderForAdapterPosition(1)!!.itemView.performClick(); idle()
        shadowOf(main).receiveResult(sel.intent, Activity.RESULT_OK, null); idle()
        val move = shadowOf(main).nextStartedActivity
        println("PROBE started $move")
        val moveA = Robolectric.buildActivity(Class.forName(move.component!!.className) as Class<Activity>, move).setup().get()
        var n = 0
        while (!moveA.isFinishing && n++ < 100) idle(3)
        val nx = shadowOf(moveA).nextStartedActivity; println("PROBE move finished ${moveA.isFinishing} next=$nx ${nx?.extras?.keySet()?.map { it + "=" + nx.extras!!.get(it) }}")
        println("PROBE rows ${MediaDao.getMediaByAlbum("00001").map { it.uid + " " + it.srcPath + " " + it.mimeType }}")
        println("PROBE photo exists ${photo.exists()}; vault files ${File(app.filesDir, "medias").listFiles()?.map { it.name + ":" + it.length() }}")
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { println("PROBE store rows ${it.count}") }
    
        // V4
        val mediaPage = vk.childFragmentManager.fragments.first { it is VaultMediaFragment }
        val rv = mediaPage.requireView().findViewById<RecyclerView>(R.id.rlvAlbumList); layout(rv)
        repeat(5) { idle() }
        println("PROBE dao ${com.alvato.applock.modules.vault.AlbumDao.listByType(1).map { it.name + it.mediaCount }} adapter ${(rv.adapter as app.vault.media.adapter.AlbumListAdapter).albums.map { it.mediaCount }} state ${mediaPage.viewLifecycleOwner.lifecycle.currentState}")
        layout(rv); texts(rv).forEach { println("PROBE home $it") }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        val gi = shadowOf(main).nextStartedActivity
        println("PROBE started $gi")
        val gal = Robolectric.buildActivity(Class.forName(gi.component!!.className) as Class<Activity>, gi).setup().get() as FragmentActivity
        repeat(5) { idle() }
        val grid = gal.findViewById<RecyclerView>(R.id.rlvMediaList); layout(grid)
        texts(grid).forEach { println("PROBE gallery $it") }
        val cell = (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.findViewById<View>(R.id.imvPhoto) != null }
        cell.performLongClick(); idle()
        gal.findViewById<View>(R.id.btnRevert).performClick(); idle()
        dialog(gal).requireView().findViewById<View>(R.id.txvConfirm).performClick(); idle()
        val oi = shadowOf(gal).nextStartedActivity
        println("PROBE started $oi")
        val out = Robolectric.buildActivity(Class.forName(oi.component!!.className) as Class<Activity>, oi).setup().get()
        n = 0
        while (!out.isFinishing && n++ < 100) idle(3)
        val nx2 = shadowOf(out).nextStartedActivity; println("PROBE out finished ${out.isFinishing} next=$nx2 ${nx2?.extras?.keySet()?.map { it + "=" + nx2.extras!!.get(it) }}")
        println("PROBE same bytes ${photo.exists() && photo.readBytes().contentEquals(bytes)}; rows ${MediaDao.getMediaByAlbum("00001").size}; vault ${File(app.filesDir, "medias").listFiles()?.map { it.name }}")
        println("PROBE scanned ${org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths()}")
    }
}

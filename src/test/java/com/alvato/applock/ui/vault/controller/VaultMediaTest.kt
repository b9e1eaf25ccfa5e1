/*
 * Runs the vault's album and media jobs through real screens under Robolectric, starting either
 * from MainActivity's Vault tab or by launching vault screens directly. Each test starts from the
 * device state that VaultTestKit.setUpDevice prepares. Started intents are opened as activities,
 * activity results are relayed by hand, and background work is awaited with waitFor on a visible
 * condition. The assertions check the UI and the stored state alike: AlbumDao and MediaDao
 * records, sealed files under filesDir/medias, the originals on shared storage and the media
 * store.
 */
package com.alvato.applock.ui.vault.controller

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R
import com.alvato.applock.Steps.waitFor
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.ui.common.controller.CompleteActivity
import com.alvato.applock.ui.main.controller.MainActivity
import com.alvato.applock.ui.vault.controller.VaultTestKit.dialog
import com.alvato.applock.ui.vault.controller.VaultTestKit.idle
import com.alvato.applock.ui.vault.controller.VaultTestKit.open
import com.alvato.applock.ui.vault.controller.VaultTestKit.rows
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

/** The vault's photo and video jobs, run from the Vault tab as a user would. */
@RunWith(RobolectricTestRunner::class)
class VaultMediaTest {
    /**
     * Kept as a controller rather than the activity itself, so a test can drive lifecycle steps
     * such as pause and stop.
     */
    private lateinit var main: ActivityController<MainActivity>

    /**
     * Runs before each test, so every test starts from the same device state.
     */
    @Before
    fun setUp() { VaultTestKit.setUpDevice() }

    private fun vaultTab(): VaultKeyFragment {
        // Builds a new MainActivity on each call and switches it to the vault tab; the
        // VaultKeyFragment is looked up after idling, once the tab change has been applied.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_vault
        idle()
        return main.get().supportFragmentManager.fragments.filterIsInstance<VaultKeyFragment>().single()
    }

    /**
     * Finds the single child page of this vault fragment that has the given class, and fails if
     * there is none or more than one.
     */
    private fun VaultKeyFragment.page(type: Class<*>) = childFragmentManager.fragments.single { type.isInstance(it) }

    /**
     * mapNotNull skips rows that have no txvName view or text, so only album names are returned.
     */
    private fun names(list: RecyclerView) = rows(list).mapNotNull { it.findViewById<TextView>(R.id.txvName)?.text?.toString() }

    @Test
    fun homeShowsDefaultAlbumsAndCreatesReordersRenamesDeletesAlbums() {
        val vault = vaultTab()
        val pages = vault.childFragmentManager.fragments.filterIsInstance<BaseAlbumFragment>()
        // The vault tab holds three album pages, and each one starts with only the default album.
        assertEquals(3, pages.size)
        pages.forEach { assertEquals(listOf("Default"), names(it.requireView().findViewById(R.id.rlvAlbumList))) }

        val media = vault.page(VaultMediaFragment::class.java)
        // Creation starts from layMenu1 on the tab, but the name dialog belongs to the media
        // page's child fragment manager.
        fun create(name: String) {
            vault.requireView().findViewById<View>(R.id.layMenu1).performClick(); idle()
            val dlg = dialog(media.childFragmentManager)
            dlg.requireView().findViewById<EditText>(R.id.edtName).setText(name)
            dlg.requireView().findViewById<View>(R.id.txvConfirm).performClick(); idle()
        }
        // An empty name is refused: the dialog stays added and has to be dismissed by hand before
        // the next creation.
        create("")
        assertTrue(dialog(media.childFragmentManager).isAdded)
        dialog(media.childFragmentManager).dismiss()
        create("Trips")
        create("Pets")
        val list = media.requireView().findViewById<RecyclerView>(R.id.rlvAlbumList)
        assertEquals(listOf("Default", "Trips", "Pets"), names(list))

        // A drag puts Pets before Trips; the order is saved when the screen stops.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The helper is found among the list's item decorations, and its callback is read from the
        // private mCallback field so that position 2 can be moved onto position 1 without
        // simulating a drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        assertTrue(callback.onMove(list, list.findViewHolderForAdapterPosition(2)!!, list.findViewHolderForAdapterPosition(1)!!))
        main.pause().stop(); idle()
        // The default album is stored with an empty name and displayed as Default in the list.
        assertEquals(listOf("", "Pets", "Trips"), AlbumDao.listByType(1).map { it.name })
        // Resumes the activity so the list is live again for the settings step.
        main.start().resume(); idle()

        // Rename, then delete, Trips from its settings screen.
        rows(list)[2].findViewById<View>(R.id.btnSettings).performClick()
        // After the move, row 2 is Trips; its settings button starts the album settings screen
        // from MainActivity.
        val settings = open<FragmentActivity>(shadowOf(main.get()).nextStartedActivity)
        settings.findViewById<View>(R.id.itvAlbumRename).performClick(); idle()
        dialog(settings.supportFragmentManager).requireView().findViewById<EditText>(R.id.edtName).setText("Travel")
        dialog(settings.supportFragmentManager).requireView().findViewById<View>(R.id.txvConfirm).performClick(); idle()
        assertEquals(listOf("", "Pets", "Travel"), AlbumDao.listByType(1).map { it.name })
        settings.findViewById<View>(R.id.itvAlbumDelete).performClick(); idle()
        dialog(settings.supportFragmentManager).requireView().findViewById<View>(R.id.txvConfirm).performClick(); idle()
        // Deleting finishes the settings screen and removes the record at once, while the tab's
        // list catches up later, which is why the test waits for it.
        assertTrue(settings.isFinishing)
        assertEquals(listOf("", "Pets"), AlbumDao.listByType(1).map { it.name })
        waitFor { names(list) == listOf("Default", "Pets") }
    }

    @Test
    fun pickedPhotoIsHiddenAndUnhiddenByteForByte() {
        // Creates a photo at this relative path on shared storage and keeps its bytes to compare
        // after hiding and unhiding.
        val photo = VaultTestKit.photo("DCIM/Camera/beach.jpg")
        val original = photo.readBytes()
        val vault = vaultTab()

        // Picker: the device's photo, picked and confirmed.
        vault.requireView().findViewById<View>(R.id.layMenu2).performClick(); idle()
        // The picker is started for a result, and the same request intent is returned with
        // RESULT_OK once the picker finishes.
        val pickRequest = shadowOf(main.get()).nextStartedActivityForResult
        val picker = open<FragmentActivity>(pickRequest.intent)
        val grid = picker.findViewById<RecyclerView>(R.id.rlvPhotoList)
        // The grid loads the device's photos in the background, so the test waits until the single
        // photo is listed.
        waitFor { grid.adapter!!.itemCount == 1 }
        rows(grid)[0].performClick()
        picker.findViewById<View>(R.id.btnMore).performClick(); idle()
        dialog(picker.supportFragmentManager).requireView().findViewById<View>(R.id.txvConfirm).performClick(); idle()
        assertTrue(picker.isFinishing)
        shadowOf(main.get()).receiveResult(pickRequest.intent, Activity.RESULT_OK, null); idle()

        // Album choice, then the move-in screen and its completion screen.
        val albumRequest = shadowOf(main.get()).nextStartedActivityForResult
        val albums = open<FragmentActivity>(albumRequest.intent)
        // Clicking row 1 chooses the album, and the hidden item is afterwards found under album
        // uid 00001.
        rows(albums.findViewById(R.id.rlvAlbumList))[1].performClick(); idle()
        shadowOf(main.get()).receiveResult(albumRequest.intent, Activity.RESULT_OK, null); idle()
        val moveIn = open<Activity>(shadowOf(main.get()).nextStartedActivity)
        waitFor { moveIn.isFinishing }
        assertEquals(CompleteActivity::class.java.name, shadowOf(moveIn).nextStartedActivity.component!!.className)

        // single() fails unless exactly one item was hidden into the album.
        val hidden = MediaDao.getMediaByAlbum("00001").single()
        val sealed = File(VaultTestKit.app.filesDir, "medias/${hidden.uid}")
        // The record keeps the source path relative to shared storage, and unhiding later restores
        // the file at that same path.
        assertEquals("DCIM/Camera/beach.jpg", hidden.srcPath)
        assertFalse(photo.exists())
        // The photo is gone from the media store as well as from disk.
        assertEquals(0, VaultTestKit.app.contentResolver.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count })
        assertTrue(sealed.isFile)
        // Reading both sides as ISO-8859-1 maps every byte to one char, so this shows that the
        // original's first 32 bytes appear nowhere in the sealed file.
        assertFalse(String(sealed.readBytes(), Charsets.ISO_8859_1).contains(String(original.copyOfRange(0, 32), Charsets.ISO_8859_1)))

        // Unhide from the album's gallery.
        val mediaPage = vault.page(VaultMediaFragment::class.java)
        val albumList = mediaPage.requireView().findViewById<RecyclerView>(R.id.rlvAlbumList)
        // The album row's count updates in the background, so the gallery is opened only once the
        // row shows 1.
        waitFor { rows(albumList)[0].findViewById<TextView>(R.id.txvCount).text == "1" }
        rows(albumList)[0].performClick()
        val gallery = open<FragmentActivity>(shadowOf(main.get()).nextStartedActivity)
        // Rows without imvPhoto are skipped; a long press on the first media cell enters the
        // selection mode that the revert button acts on.
        rows(gallery.findViewById(R.id.rlvMediaList)).first { it.findViewById<View>(R.id.imvPhoto) != null }.performLongClick()
        gallery.findViewById<View>(R.id.btnRevert).performClick(); idle()
        dialog(gallery.supportFragmentManager).requireView().findViewById<View>(R.id.txvConfirm).performClick(); idle()
        val moveOut = open<Activity>(shadowOf(gallery).nextStartedActivity)
        waitFor { moveOut.isFinishing }

        // Unhiding restores the original bytes exactly, deletes the sealed copy and the record,
        // and passes the restored path to the media scanner.
        assertArrayEquals(original, photo.readBytes())
        assertFalse(sealed.exists())
        assertTrue(MediaDao.getMediaByAlbum("00001").isEmpty())
        assertTrue(photo.path in ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun galleryShowsStylesAndPlayerShowsPhotoPlaysVideoAndShares() {
        val photo = VaultTestKit.photo("DCIM/Camera/beach.jpg")
        val original = photo.readBytes()
        // Hides a photo and a video directly through the kit, skipping the UI, so the test can
        // start in the gallery.
        VaultTestKit.hide(AlbumDao.findByUid("00001")!!, photo, VaultTestKit.video("DCIM/Camera/clip.mp4"))
        // Sorting by isVideo puts false first, so the destructuring yields the photo and then the
        // clip.
        val (image, clip) = MediaDao.getMediaByAlbum("00001").sortedBy { it.isVideo }
        // startedBy captures the intent that MediaGalleryActivity.launch starts, and open builds
        // the gallery from it.
        val gallery = open<FragmentActivity>(VaultTestKit.startedBy { MediaGalleryActivity.launch(it, "00001") })
        val list = gallery.findViewById<RecyclerView>(R.id.rlvMediaList)
        waitFor { rows(list).count { it.findViewById<View>(R.id.imvPhoto) != null } == 2 }

        // The list style is saved on the album and lays the items out one per row.
        shadowOf(gallery).clickMenuItem(R.id.action_more); idle()
        shadowOf(VaultTestKit.app).latestPopupWindow.contentView.findViewById<View>(R.id.imgSB).performClick(); idle()
        // Choosing the list style stores 2 on the album, and the grid switches to a single span.
        assertEquals(2, AlbumDao.findByUid("00001")!!.style)
        assertEquals(1, (list.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount)

        // The player shows the photo decrypted, its details, and shares a plain copy.
        rows(list).first { it.findViewById<View>(R.id.imvPhoto) != null }.performClick()
        val player = open<FragmentActivity>(shadowOf(gallery).nextStartedActivity)
        // The shape check below compares width*3 with height*4; a 64x48 photo scaled to 1080x810
        // gives 3240 - 3240 = 0, and the margin of 4 allows for rounding.
        val photoView = player.findViewById<android.widget.ImageView>(R.id.imageView)
        // Glide scales the 64x48 photo to the screen, so its 4:3 shape is what shows it is the photo.
        waitFor { (photoView.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.let { it.width * 3 - it.height * 4 in -4..4 } == true }
        shadowOf(player).clickMenuItem(R.id.action_more); idle()
        shadowOf(VaultTestKit.app).latestPopupWindow.contentView.findViewById<View>(R.id.txvDetails).performClick(); idle()
        assertTrue(dialog(player.supportFragmentManager) is app.ui.photo.PhotoInfoDialog)
        shadowOf(player).clickMenuItem(R.id.action_more); idle()
        shadowOf(VaultTestKit.app).latestPopupWindow.contentView.findViewById<View>(R.id.txvShare).performClick()
        waitFor { shadowOf(player).peekNextStartedActivity() != null }
        // The share goes through a chooser, so the started intent wraps the actual send intent in
        // EXTRA_INTENT.
        val send = shadowOf(player).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.alvato.applock.fileprovider", uri.authority)
        // The URI is served by the app's FileProvider and names the decrypted temp copy, whose
        // bytes equal the original.
        assertEquals(File(image.getTempPath(player)).name, uri.lastPathSegment)
        assertArrayEquals(original, File(image.getTempPath(player)).readBytes())

        // The video plays from the vault file through the decrypting data source.
        player.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).setCurrentItem(1, false); idle()
        val videoPage = player.supportFragmentManager.fragments.filterIsInstance<VideoPlayerFragment>().single()
        // Tapping the operate view starts playback and gives the player view its player.
        videoPage.requireView().findViewById<View>(R.id.operateView).performClick(); idle()
        val exo = videoPage.requireView().findViewById<com.google.android.exoplayer2.ui.PlayerView>(R.id.playerView).player!!
        // The media item's URI path equals the vault path that getMediaPath returns for the clip.
        assertEquals(clip.getMediaPath(player), exo.currentMediaItem!!.localConfiguration!!.uri.path)
    }

    @Test
    fun gallerySetsCoverMovesToAnotherAlbumAndDeletes() {
        VaultTestKit.hide(AlbumDao.findByUid("00001")!!, VaultTestKit.photo("DCIM/a.jpg"), VaultTestKit.photo("DCIM/b.jpg"))
        // Creates a second album for the move below.
        val trips = AlbumHelper.createFavoriteAlbum("Trips")

        // The cover is picked on the album's settings screen.
        val settings = open<FragmentActivity>(VaultTestKit.startedBy { AlbumSettingsActivity.start(it, "00001") })
        settings.findViewById<View>(R.id.clMediaSettings).performClick(); idle()
        val covers = dialog(settings.supportFragmentManager).requireView().findViewById<RecyclerView>(R.id.rlvMediaList)
        // The item chosen in row 1 of the cover dialog becomes the album's hotMediaId; it matches
        // the second item in MediaDao's order for the album.
        rows(covers)[1].performClick(); idle()
        assertEquals(MediaDao.getMediaByAlbum("00001")[1].uid, AlbumDao.findByUid("00001")!!.hotMediaId)

        val gallery = open<FragmentActivity>(VaultTestKit.startedBy { MediaGalleryActivity.launch(it, "00001") })
        val list = gallery.findViewById<RecyclerView>(R.id.rlvMediaList)
        // Only rows that have imvPhoto are media cells; all other rows are left out.
        fun cells() = rows(list).filter { it.findViewById<View>(R.id.imvPhoto) != null }
        waitFor { cells().size == 2 }

        // Move one item to Trips through the album picker.
        cells()[0].performLongClick(); idle()
        gallery.findViewById<View>(R.id.btnSecondFun).performClick(); idle()
        rows(dialog(gallery.supportFragmentManager).requireView().findViewById(R.id.rlvAlbumList))[1].performClick(); idle()
        // Each album now holds one item, so the move updated both counters.
        assertEquals(1, AlbumDao.findByUid(trips.uid)!!.mediaCount)
        assertEquals(1, AlbumDao.findByUid("00001")!!.mediaCount)

        // Delete the other one from the vault.
        val left = MediaDao.getMediaByAlbum("00001").single()
        val sealed = File(VaultTestKit.app.filesDir, "medias/${left.uid}")
        assertTrue(sealed.isFile)
        // The gallery refreshes in the background after the move, so the test waits until one cell
        // remains before selecting it.
        waitFor { cells().size == 1 }
        cells()[0].performLongClick(); idle()
        // btnFirstFun deletes the selection after confirmation, through a separate screen that
        // finishes when it is done.
        gallery.findViewById<View>(R.id.btnFirstFun).performClick(); idle()
        dialog(gallery.supportFragmentManager).requireView().findViewById<View>(R.id.txvConfirm).performClick(); idle()
        val delete = open<Activity>(shadowOf(gallery).nextStartedActivity)
        waitFor { delete.isFinishing }
        assertFalse(sealed.exists())
        assertTrue(MediaDao.getMediaByAlbum("00001").isEmpty())
    }

    @Test
    fun photosSharedFromAnotherAppAreHidden() {
        val a = VaultTestKit.photo("Pictures/a.jpg")
        val b = VaultTestKit.photo("Pictures/b.jpg")
        // Queries the media store for both photos' ids in _id order and builds their content URIs,
        // as a sharing app would send them.
        val uris = VaultTestKit.app.contentResolver.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), null, null, "_id")!!
            .use { c -> (0 until c.count).map { c.moveToPosition(it); android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) } }
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))

        // Android finds the screen that takes shared images and starts it with the share.
        val target = VaultTestKit.app.packageManager.queryIntentActivities(send, 0).single().activityInfo
        // The target is resolved from the manifest, and single() fails unless exactly one activity
        // accepts several shared JPEGs; the share is then sent to that activity.
        val entry = open<Activity>(Intent(send).setClassName(target.packageName, target.name))
        // The entry screen forwards the share to the move-in screen, which finishes once the items
        // are hidden.
        val moveIn = open<Activity>(shadowOf(entry).nextStartedActivity)
        waitFor { moveIn.isFinishing }

        // Both photos land in album 00001 under their relative paths; sorting keeps the check
        // independent of the order in which they were processed.
        assertEquals(listOf("Pictures/a.jpg", "Pictures/b.jpg"), MediaDao.getMediaByAlbum("00001").map { it.srcPath }.sorted())
        assertFalse(a.exists() || b.exists())
    }
}

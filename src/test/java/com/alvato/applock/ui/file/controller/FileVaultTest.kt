/*
 * Robolectric tests that drive the file vault through its screens as a user would: picking a
 * device file, choosing or creating a folder, hiding the file, and reading it back in the text
 * viewer. They also check the picker's tabs by file kind, renaming and deleting a folder, and
 * sharing a plain copy from a folder. Each screen is built from the intent the previous one
 * started, and results go back to the host activity with receiveResult on the same intent. The
 * shared store comes from VaultTestKit.setUpDevice before every test, which grants storage
 * permissions, registers disk space and resets the database helper and FileProvider cache.
 */
package com.alvato.applock.ui.file.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ui.picker.SelectablePickerAdapter
import com.google.android.material.tabs.TabLayout
import app.media.info.DeviceMediaStore
import app.media.info.DeviceMediaStore.Companion.add
import com.alvato.applock.R
import com.alvato.applock.Steps.confirmDialog
import com.alvato.applock.Steps.dialogView
import com.alvato.applock.Steps.enterName
import com.alvato.applock.Steps.idle
import com.alvato.applock.Steps.nextStarted
import com.alvato.applock.Steps.tapRow
import com.alvato.applock.Steps.tapRowWithText
import com.alvato.applock.Steps.waitFor
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.VaultFixture
import com.alvato.applock.ui.move.controller.FileMoveInActivity
import com.alvato.applock.ui.source.controller.FilePickerActivity
import com.alvato.applock.ui.source.controller.PickerFragmentFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.alvato.applock.ui.vault.controller.VaultTestKit
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileVaultTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set before each test; the first two tests seed device files into it, and the first also
     * counts the index rows left for a path.
     */
    private lateinit var store: DeviceMediaStore

    @Before
    fun device() {
        store = VaultTestKit.setUpDevice()
    }

    @Test
    fun pickedTextFileIsHiddenAndShownInTheViewer() {
        val text = "Meeting at nine.\nBring the keys."
        val note = File(Environment.getExternalStorageDirectory(), "Documents/note.txt")
        // Registers the note with its text and MIME type under the external Files URI, so the
        // picker can list it.
        store.add(MediaStore.Files.getContentUri("external"), note, text.toByteArray(), "text/plain")

        // The Vault tab's files page and its add button.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = VaultFileFragment.create()
        // commitNow attaches the page and builds its view right away, before its add action is
        // called.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        page.onAddMediaRequested()

        // This pops the picker request; the same intent is handed back to receiveResult below so
        // the host can match the result to it.
        val pickIntent = shadowOf(host).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, pickIntent).setup().get()
        // Page 6 is the TXT tab, going by the labels that pickerTabsListTheDeviceFilesByKind
        // checks at tab indices 1 to 6.
        picker.findViewById<ViewPager2>(R.id.viewPager).currentItem = 6
        waitFor { picker.supportFragmentManager.fragments.size == 7 }
        // first throws if no attached page has EXTRA_TYPE 7.
        val txtPage = picker.supportFragmentManager.fragments.filterIsInstance<PickerFragmentFactory>()
            .first { it.requireArguments().getInt("EXTRA_TYPE") == 7 }
        val rows = txtPage.requireView().findViewById<RecyclerView>(R.id.rlvFileList)
        tapRow(rows, 0)
        // The list must hold only the seeded note, so the tapped row 0 is that file.
        assertEquals(1, rows.adapter!!.itemCount)
        picker.findViewById<TextView>(R.id.txvConfirm).performClick()
        // Confirming opens a dialog, whose own confirm button is tapped here.
        confirmDialog(picker, R.id.txvConfirm)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The result carries null data, so the page cannot read the chosen file from it.
        shadowOf(host).receiveResult(pickIntent, Activity.RESULT_OK, null)

        // The next request after the pick result is the folder chooser.
        val folderIntent = shadowOf(host).nextStartedActivityForResult.intent
        val folders = Robolectric.buildActivity(FileBucketSelActivity::class.java, folderIntent).setup().get()
        val folderRows = folders.findViewById<RecyclerView>(R.id.rlvAlbumList)
        // Rows are bound asynchronously, so the test waits until position 0 has a holder.
        waitFor { folderRows.findViewHolderForAdapterPosition(0) != null }
        folderRows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.bodyView).performClick()
        enterName(folders, "Notes")
        tapRowWithText(folderRows, "Notes")
        shadowOf(host).receiveResult(folderIntent, Activity.RESULT_OK, null)
        // single throws unless exactly one album of type 3 is named Notes, so creating the folder
        // twice would fail here.
        val album = AlbumDao.listByType(3).single { it.name == "Notes" }

        val move = Robolectric.buildActivity(FileMoveInActivity::class.java, nextStarted(host)).setup().get()
        // The move-in screen finishes itself once the move is done.
        waitFor { move.isFinishing }
        assertFalse(note.exists())
        // The note's rows in the media index must be gone as well as the file.
        assertEquals(0, store.count(note.path))
        val hidden = MediaDao.getMediaByAlbum(album.uid).single()
        // The stored copy must not contain the plain words.
        assertFalse(File(hidden.getMediaPath(app)).readText().contains("Meeting"))

        // The folder's screen lists it; a tap opens the text viewer with the plain text.
        tapRowWithText(page.requireView().findViewById(R.id.rlvAlbumList), "Notes")
        val details = Robolectric.buildActivity(FileDetailsActivity::class.java, nextStarted(host)).setup().get()
        tapRow(details.findViewById(R.id.rlvFileList), 0)
        val viewer = Robolectric.buildActivity(TextViewerActivity::class.java, nextStarted(details)).setup().get()
        // The viewer fills in its text asynchronously; the match must be exact, newline included.
        waitFor { viewer.findViewById<TextView>(R.id.txvContent).text.toString() == text }
        // The toolbar shows the file name without its extension.
        assertEquals("note", viewer.findViewById<Toolbar>(R.id.toolbar).title)
    }
    @Test
    fun pickerTabsListTheDeviceFilesByKind() {
        // Seven kinds in the order the picker pages sort by EXTRA_TYPE, as the last assertion
        // relies on.
        val kinds = listOf(
            "app.apk" to "application/vnd.android.package-archive",
            "sheet.xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "letter.doc" to "application/msword",
            "slides.pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "paper.pdf" to "application/pdf",
            "bundle.zip" to "application/zip",
            "note.txt" to "text/plain"
        )
        val docs = File(Environment.getExternalStorageDirectory(), "Download")
        // Every file has the same four bytes, so only the name and MIME type set it apart.
        kinds.forEach { (name, mime) -> store.add(MediaStore.Files.getContentUri("external"), File(docs, name), "data".toByteArray(), mime) }

        val picker = Robolectric.buildActivity(FilePickerActivity::class.java).setup().get()
        val tabs = picker.findViewById<TabLayout>(R.id.tabLayout)
        // Tab 0's label is not checked.
        assertEquals(listOf("EXCEL", "WORD", "PPT", "PDF", "ZIP", "TXT"), (1..6).map { tabs.getTabAt(it)!!.text.toString() })
        waitFor { picker.supportFragmentManager.fragments.size == 7 }
        // The cast throws if a page uses another adapter type.
        val pages = picker.supportFragmentManager.fragments.filterIsInstance<PickerFragmentFactory>()
            .sortedBy { it.requireArguments().getInt("EXTRA_TYPE") }
            .map { it.requireView().findViewById<RecyclerView>(R.id.rlvFileList).adapter as SelectablePickerAdapter }
        // Each page must list exactly one of the seven files.
        waitFor { pages.all { it.itemCount == 1 } }
        // Names are shown without extensions, for example paper.pdf lists as paper.
        assertEquals(kinds.map { File(it.first).nameWithoutExtension }, pages.map { it.items.single().name })
    }

    @Test
    fun folderIsRenamedFromItsSettingsButtonAndDeletedOnALongPress() {
        val folder = AlbumHelper.createPhotoAlbum("Notes")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = VaultFileFragment.create()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        val list = page.requireView().findViewById<RecyclerView>(R.id.rlvAlbumList)
        fun row(name: String): View {
            // children covers only rows laid out on screen, so the test waits until one shows the
            // name.
            waitFor { list.children.any { it.findViewById<TextView>(R.id.txvName)?.text == name } }
            return list.children.first { it.findViewById<TextView>(R.id.txvName)?.text == name }
        }
        fun tapInDialog(id: Int) {
            waitFor { page.childFragmentManager.fragments.any { it is DialogFragment && it.view != null } }
            // The newest dialog is the last in the list, and idle lets the click's effects run
            // before the next step.
            page.childFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView().findViewById<View>(id).performClick()
            idle()
        }

        row("Notes").findViewById<View>(R.id.btnSettings).performClick()
        tapInDialog(R.id.txvRename)
        // The rename dialog's field is filled in directly before it is confirmed.
        page.childFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView()
            .findViewById<EditText>(R.id.edtName).setText("Letters")
        tapInDialog(R.id.txvConfirm)
        // The folder is looked up by its uid, so the rename must keep the same record.
        assertEquals("Letters", AlbumDao.findByUid(folder.uid)!!.name)

        row("Letters").performLongClick()
        tapInDialog(R.id.txvDelete)
        tapInDialog(R.id.txvConfirm)
        // After the delete is confirmed, no record is left for that uid.
        assertNull(AlbumDao.findByUid(folder.uid))
    }

    @Test
    fun optionsShareHandsAPlainCopyToAnotherApp() {
        val folder = AlbumHelper.createPhotoAlbum("Notes")
        // The MIME type is saved through updateMedia so that the details screen reads the file as
        // text/plain.
        val note = VaultFixture.hide("note.txt", "Meeting at nine.".toByteArray(), folder.uid).apply { mimeType = "text/plain"; MediaDao.updateMedia(this) }
        // startedBy captures the intent that FileDetailsActivity.start fires from a plain
        // activity.
        val details = Robolectric.buildActivity(FileDetailsActivity::class.java, VaultTestKit.startedBy { FileDetailsActivity.start(it, folder) }).setup().get()
        val list = details.findViewById<RecyclerView>(R.id.rlvFileList)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnMore).performClick()
        dialogView(details).findViewById<View>(R.id.txvShare).performClick()
        // peek leaves the started intent in place, so the next line can pop it.
        waitFor { shadowOf(details).peekNextStartedActivity() != null }
        // The started intent wraps the send intent in EXTRA_INTENT.
        val send = shadowOf(details).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared Uri must point at the temp copy's file name.
        assertEquals(File(note.getTempPath(details)).name, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        // The temp copy holds the plain text, unlike the stored file.
        assertEquals("Meeting at nine.", File(note.getTempPath(details)).readText())
    }
}

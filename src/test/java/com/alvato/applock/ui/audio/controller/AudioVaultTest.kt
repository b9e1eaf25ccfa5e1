/*
 * Exercises the audio part of the vault end to end on Robolectric, with a MediaStore set up for
 * each test. It covers picking songs and hiding them into a new album, listing them and playing
 * them through MusicPlayer, cycling play modes, hiding audio shared by another app, sharing a
 * plain copy out, and keeping the playlist highlight after a deletion. Screens are chained by
 * taking each started intent from the previous activity's shadow and building it.
 * MusicPlayer.instance outlives a test, so tests that fill its playlist empty it and wait for
 * playback to end.
 */
package com.alvato.applock.ui.audio.controller

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.audio.dialog.AudioPlaylistDialog
import app.broadcast.AppPreferences
import app.media.info.DeviceMediaStore
import app.media.info.DeviceMediaStore.Companion.add
import app.music.player.MediaPlaybackListener
import app.music.player.MusicPlayer
import com.alvato.applock.R
import com.alvato.applock.Steps.confirmDialog
import com.alvato.applock.Steps.dialogView
import com.alvato.applock.Steps.enterName
import com.alvato.applock.Steps.find
import com.alvato.applock.Steps.idle
import com.alvato.applock.Steps.nextStarted
import com.alvato.applock.Steps.tapRow
import com.alvato.applock.Steps.tapRowWithText
import com.alvato.applock.Steps.waitFor
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SMedia
import com.alvato.applock.modules.vault.VaultFixture
import com.alvato.applock.ui.audio.view.SimpleAudioPlayerView
import com.alvato.applock.ui.move.controller.FileMoveInActivity
import com.alvato.applock.ui.source.controller.AudioPickerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.alvato.applock.ui.vault.controller.VaultTestKit
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioVaultTest {
    /**
     * A getter, so the application is fetched from Robolectric on every use rather than held.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var store: DeviceMediaStore

    @Before
    fun device() {
        // Runs before each test; the returned store is where tests add device audio and count its
        // rows.
        store = VaultTestKit.setUpDevice()
    }

    @Test
    fun pickedAudioIsHiddenListedAndPlayed() {
        val songs = listOf("one", "two").map { name ->
            File(Environment.getExternalStorageDirectory(), "Music/$name.wav").also {
                // Each song is registered with the WAV bytes and a DURATION of 30,000 ms.
                store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it, wav(), "audio/x-wav") { put(MediaStore.Audio.Media.DURATION, 30000) }
            }
        }
        // Read before hiding, because hiding deletes the source file, as checked below.
        val plain = songs.first().readBytes()

        // The Vault tab's audio page: add, pick both songs, make an album for them, hide them.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = AudioAlbumFragment.newInstance()
        // commitNow attaches the fragment at once, so its view and host exist when the add request
        // runs.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        page.onAddMediaRequested()
        // The fragment's request for a result is recorded on the host's shadow, which hands back
        // the picker intent.
        val pickIntent = shadowOf(host).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(AudioPickerActivity::class.java, pickIntent).setup().get()
        picker.findViewById<RecyclerView>(R.id.rlvAudioList).let { tapRow(it, 0); tapRow(it, 1) }
        picker.findViewById<View>(R.id.galleryOptionsView).findViewById<View>(R.id.btnMore).performClick()
        confirmDialog(picker, R.id.txvConfirm)
        // Passes the picker's result code back to the host with no data, as a real return would;
        // the host then starts album selection.
        shadowOf(host).receiveResult(pickIntent, shadowOf(picker).resultCode, null)

        val albumIntent = shadowOf(host).nextStartedActivityForResult.intent
        val albums = Robolectric.buildActivity(AudioAlbumSelActivity::class.java, albumIntent).setup().get()
        val albumRows = albums.findViewById<RecyclerView>(R.id.rlvAlbumList)
        waitFor { albumRows.findViewHolderForAdapterPosition(0) != null }
        // Row 0's body is tapped before a name is entered, so that tap opens the prompt for a new
        // album.
        albumRows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.bodyView).performClick()
        enterName(albums, "Road trip")
        // The new album shows up as a row with its name, and tapping it selects the album.
        tapRowWithText(albumRows, "Road trip")
        shadowOf(host).receiveResult(albumIntent, shadowOf(albums).resultCode, null)

        val move = Robolectric.buildActivity(FileMoveInActivity::class.java, nextStarted(host)).setup().get()
        // The move screen finishing marks the end of hiding.
        waitFor { move.isFinishing }
        // single() fails unless exactly one type-2 album has that name.
        val hidden = MediaDao.getMediaByAlbum(AlbumDao.listByType(2).single { it.name == "Road trip" }.uid)
        assertEquals(2, hidden.size)
        // Each source file is gone from disk and from the store's index.
        songs.forEach { assertFalse(it.exists()); assertEquals(0, store.count(it.path)) }
        val sealed = File(hidden.first { it.name == "one" }.getMediaPath(app)).readBytes()
        // The vault copy differs from the plain file, so it is not stored as a plain copy.
        assertFalse(sealed.contentEquals(plain))

        // The album's screen lists them; a tap plays the decrypted file, the bar pauses it, the
        // player screen's next moves on.
        val events = mutableListOf<String>()
        // Events are kept as strings in order, so waits can match a given event or the last one.
        MusicPlayer.instance.addListener(object : MediaPlaybackListener {
            override fun onMediaSelected(media: SMedia) { events += "selected ${media.name}" }
            override fun onMediaPlayingChanged(media: SMedia, isPlaying: Boolean) { events += "playing ${media.name} $isPlaying" }
            override fun onPlaybackEnded() { events += "ended" }
        })
        tapRowWithText(page.requireView().findViewById(R.id.rlvAlbumList), "Road trip")
        val details = Robolectric.buildActivity(AudioDetailsActivity::class.java, nextStarted(host)).setup().get()
        val list = details.findViewById<RecyclerView>(R.id.rlvAudioList)
        // A bound view at position 1 means both rows are shown.
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        // Titles are read off the list, so the order checked is the screen's own.
        val shown = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.txvTitle).text.toString() }
        tapRow(list, 0)
        waitFor { "playing ${shown[0]} true" in events }
        assertEquals(shown, MusicPlayer.instance.playlist.map { it.name })
        // The WAV holds 240,000 samples at 8,000 a second, which is 30,000 ms; the 5 ms slack
        // allows for rounding.
        assertEquals(30000.0, MusicPlayer.instance.duration.toDouble(), 5.0)

        val bar = find(details.window.decorView, SimpleAudioPlayerView::class.java)!!
        bar.findViewById<View>(R.id.btnPlay).performClick()
        // Pausing appends a playing event that ends in false.
        waitFor { events.last().endsWith("false") }
        bar.performClick()
        val player = Robolectric.buildActivity(AudioPlayerActivity::class.java, nextStarted(details)).setup().get()
        // The host plays faster than real time, so the playing track is read, not assumed.
        val at = MusicPlayer.instance.currentIndex
        val next = player.findViewById<View>(R.id.btnNext)
        next.performClick()
        // With two tracks, next wraps: from index 1 it goes to (1 + 1) % 2 = 0.
        assertEquals((at + 1) % 2, MusicPlayer.instance.currentIndex)
        assertEquals("selected ${shown[(at + 1) % 2]}", events.last())

        // Play modes cycle repeat-all, repeat-one, shuffle: repeat-one stops "next" at the last
        // track, repeat-all wraps to the first.
        val mode = player.findViewById<View>(R.id.btnPlayMode)
        mode.performClick()
        // One click leaves the stored mode at 1.
        assertEquals(1, AppPreferences.getMusicPlayMode())
        // From index 0 the first next goes to 1, and from 1 it stays, so both clicks end on the
        // last track either way.
        repeat(2) { next.performClick(); assertEquals(1, MusicPlayer.instance.currentIndex) }
        mode.performClick()
        mode.performClick()
        // Two more clicks pass through the third mode and back to 0, so the cycle has three modes.
        assertEquals(0, AppPreferences.getMusicPlayMode())
        next.performClick()
        // Repeat-all wraps next from the last track, 1, to 0.
        assertEquals(0, MusicPlayer.instance.currentIndex)

        // The player outlives the test: emptied and ended, it sends no track change to a later test's screens.
        MusicPlayer.instance.playlist = mutableListOf()
        waitFor { events.last() == "ended" }
    }

    @Test
    fun audioSharedFromAnotherAppIsHidden() {
        val song = File(Environment.getExternalStorageDirectory(), "Music/shared.wav")
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, wav(), "audio/x-wav") { put(MediaStore.Audio.Media.DURATION, 30000) }
        // Only one audio row was added, so the first row's _id is the shared song's.
        val id = app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), null, null, null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        // ACTION_SEND with a content URI for that row in EXTRA_STREAM, as another app would share
        // it.
        val send = Intent(Intent.ACTION_SEND).setType("audio/x-wav")
            .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id))

        // Android finds the screen that takes shared audio and starts it with the share.
        val target = app.packageManager.queryIntentActivities(send, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val entry = Robolectric.buildActivity(Class.forName(target.name) as Class<Activity>, Intent(send).setClassName(target.packageName, target.name)).setup().get()
        val move = Robolectric.buildActivity(FileMoveInActivity::class.java, nextStarted(entry)).setup().get()
        waitFor { move.isFinishing }
        // The song lands in album 00002 under its file name without the extension.
        assertEquals(listOf("shared"), MediaDao.getMediaByAlbum("00002").map { it.name })
        assertFalse(song.exists())
    }

    @Test
    fun optionsShareHandsAPlainCopyToAnotherApp() {
        // 4,000 bytes cycling through 0..96, a known pattern to compare after decryption.
        val tune = ByteArray(4000) { (it % 97).toByte() }
        // The mime type is set after hiding and saved with updateMedia, so the stored row carries
        // it.
        val song = VaultFixture.hide("song.wav", tune, "00002").apply { mimeType = "audio/x-wav"; MediaDao.updateMedia(this) }
        // startedBy captures the intent that AudioDetailsActivity.start builds for album 00002.
        val details = Robolectric.buildActivity(AudioDetailsActivity::class.java, VaultTestKit.startedBy { AudioDetailsActivity.start(it, AlbumDao.findByUid("00002")!!) }).setup().get()
        val list = details.findViewById<RecyclerView>(R.id.rlvAudioList)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnMore).performClick()
        // Lets the options dialog appear before its view is looked up.
        idle()
        dialogView(details).findViewById<View>(R.id.txvShare).performClick()
        waitFor { shadowOf(details).peekNextStartedActivity() != null }
        // The started intent is a chooser, and the share itself sits in its EXTRA_INTENT.
        val send = shadowOf(details).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared URI ends with the temp file's name.
        assertEquals(File(song.getTempPath(details)).name, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        // The temp copy holds the plain bytes, not the sealed ones.
        assertArrayEquals(tune, File(song.getTempPath(details)).readBytes())
    }

    @Test
    fun deletingAPlaylistRowAboveThePlayingOneKeepsThatOneHighlighted() {
        // The second of three songs is the current one, paused.
        MusicPlayer.instance.playlist = listOf("one", "two", "three").map { VaultFixture.hide("$it.wav", wav(), "00002") }.toMutableList()
        // Index 1 is the song named two.
        MusicPlayer.instance.selectIndex(1)
        MusicPlayer.instance.togglePlayPause()

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // idle() runs the show transaction, so requireView works.
        val dialog = AudioPlaylistDialog.newInstance(host.supportFragmentManager).also { idle() }
        val rows = dialog.requireView().findViewById<RecyclerView>(R.id.rlvMediaList)
        // Null until the row at that position is bound.
        fun title(position: Int) = rows.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.txvTitle)
        waitFor { title(2) != null }
        // Deletes the first row, which sits one above the current song.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnDelete).performClick()
        VaultTestKit.rows(rows)
        assertTrue(title(0)!!.text.startsWith("two") && title(1)!!.text.startsWith("three"))
        // The highlight follows the song, now at position 0, not position 1 where it was before.
        assertEquals(app.getColor(R.color.playSelected), title(0)!!.currentTextColor)
        assertNotEquals(app.getColor(R.color.playSelected), title(1)!!.currentTextColor)
        // Closed, the list stops listening to the player; emptied and ended, the player is ready for a later test.
        dialog.dismissSilently()
        var ended = false
        MusicPlayer.instance.addListener(object : MediaPlaybackListener { override fun onPlaybackEnded() { ended = true } })
        MusicPlayer.instance.playlist = mutableListOf()
        waitFor { ended }
    }

    /** A mono 16-bit PCM WAV file of 30 s at 8 kHz. */
    private fun wav(): ByteArray {
        // 480,000 bytes of data: 8,000 samples a second × 2 bytes × 30 s.
        val data = 8000 * 2 * 30
        // WAV fields are little-endian, and 44 bytes of header precede the samples.
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
            // data.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVE".toByteArray())
            // The fmt chunk: 16 bytes long, PCM (1), one channel, 8,000 Hz, 16,000 bytes a second,
            // 2-byte frames, 16 bits.
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
            // 240,000 samples of a sine at amplitude 8,000, about 127 Hz at this rate.
            for (i in 0 until data / 2) putShort((Math.sin(i / 10.0) * 8000).toInt().toShort())
        }.array()
    }
}

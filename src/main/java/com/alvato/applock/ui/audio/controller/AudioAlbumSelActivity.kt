/*
 * Lets the user pick an audio album and returns it to the fragment that launched the screen for a
 * result. The list shows albums of type 2 with a header row. Confirming the create dialog adds a
 * new album to the list and broadcasts the change. Tapping an album stores it in GlobalApp under
 * "EXTRA_ALBUM" and finishes with RESULT_OK and no data intent, so the caller must read the album
 * from GlobalApp.
 */
package com.alvato.applock.ui.audio.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.AnalyticsLogger
import app.broadcast.LocalBroadcaster
import app.media.adapter.AlbumSelectAdapter
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.vault.media.adapter.BaseAlbumAdapter
import app.ui.photo.CreateAlbumDialog
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.getPixelSize
import kotlinx.android.synthetic.main.activity_audio_album_select.*
import d.a.b.b.n.decoration.HorizontalVerticalSpacingDecoration

class AudioAlbumSelActivity : BaseActivity(), Marker, BaseAlbumAdapter.AlbumListener {

    companion object Launcher {

        /**
         * The result goes to the fragment's onActivityResult with requestCode; ctx only builds the
         * intent.
         */
        fun start(ctx: Context, fragment: Fragment, requestCode: Int) {
            val intent = Intent(ctx, AudioAlbumSelActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private val adapter: AlbumSelectAdapter by lazy {
        AlbumSelectAdapter(this)
    }

    private fun onAlbumPicked(name: String) {
        // The new album is appended to the adapter, not reloaded from AlbumDao, and announced with
        // its uid and code 101.
        val album = AlbumHelper.createMusicAlbum(name)
        adapter.addAlbum(album)
        LocalBroadcaster.sendAlbumChanged(album.uid, 101)
    }

    private fun loadAudioList() {
        // Replaces the whole list with a mutable copy, so addAlbum can append to it later.
        adapter.albums = AlbumDao.listByType(2).toMutableList()
    }

    private fun trackPageView(){
        AnalyticsLogger.logStringEvent(this, "album_select_audio_pv")
    }

    private fun setupRecycler() {
        rlvAlbumList.setHasFixedSize(true)
        rlvAlbumList.layoutManager = LinearLayoutManager(this)
        rlvAlbumList.adapter = adapter

        // Spacing of 8 dp between items in both directions, also applied at the outer edges.
        rlvAlbumList.addItemDecoration(HorizontalVerticalSpacingDecoration().apply {
            setIncludeEdge(true)
            setVerticalSpacing(this@AudioAlbumSelActivity.getPixelSize(R.dimen.viewEdge8dp))
            setHorizontalSpacing(this@AudioAlbumSelActivity.getPixelSize(R.dimen.viewEdge8dp))
        })
        adapter.listener = this
        adapter.setHasHeader(true)
    }

    private fun setupToolbar() {
        setSupportActionBar(this.toolbar)
        this.toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onAddAlbum() {
        CreateAlbumDialog.show(supportFragmentManager)
            .setOnConfirmListener {
                onAlbumPicked(it)
            }
    }

    override fun onAlbumClick(item: SAlbum) {
        // The album travels through GlobalApp, not the result intent, which is why setResult
        // carries no data.
        GlobalApp.instance.putExtra("EXTRA_ALBUM", item)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_album_select)

        // setupRecycler runs before loadAudioList, so the albums land in an adapter that is
        // already attached.
        setupToolbar()
        setupRecycler()
        loadAudioList()
        trackPageView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_album_select, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Cancel finishes without setResult, so the caller receives RESULT_CANCELED. Every item
        // returns true, whatever it is.
        if (item.itemId == R.id.action_cancel) {
            finish()
        }
        return true
    }
}

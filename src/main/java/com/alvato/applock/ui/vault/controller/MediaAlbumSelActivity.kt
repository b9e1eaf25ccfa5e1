/*
 * Lets the user pick an album of type 1 and hands it back to the fragment that started this
 * screen. The albums are shown in a two-column grid that has a header, and the adapter calls
 * onAddAlbum and onAlbumClick on this activity. A newly created album is appended to the list and
 * broadcast. The chosen album is stored in GlobalApp under "EXTRA_ALBUM" and not in a result
 * intent, so after RESULT_OK the caller has to read it from there.
 */
package com.alvato.applock.ui.vault.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.AlbumHelper as AlbumRepository
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.getPixelSize
import app.broadcast.LocalBroadcaster
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.vault.media.adapter.AlbumSelectAdapter
import app.vault.media.adapter.BaseAlbumAdapter
import app.ui.photo.CreateAlbumDialog
import analytics.AnalyticsLogger
import d.a.b.b.n.decoration.GridSpacingDecoration

class MediaAlbumSelActivity : BaseActivity(), Marker, BaseAlbumAdapter.AlbumListener {
    companion object Launcher {
        /**
         * Started through the fragment, so the result goes to that fragment together with
         * requestCode.
         */
        fun start(ctx: Context, fragment: Fragment, requestCode: Int) {
            Intent(ctx, MediaAlbumSelActivity::class.java).run {
                fragment.startActivityForResult(this, requestCode)
            }
        }
    }

    /**
     * Lazy, so it is created after the activity exists; it receives this activity, and
     * setupRecyclerView later sets the activity as its listener.
     */
    private val adapter: AlbumSelectAdapter by lazy { AlbumSelectAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_media_album_select)

        setupToolbar()
        setupRecyclerView()
        loadAlbums()

        trackPageView()
    }

    private fun trackPageView() {
        AnalyticsLogger.logStringEvent(this, "album_select_media_pv")
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.rlvAlbumList).apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(this@MediaAlbumSelActivity, 2)
            adapter = this@MediaAlbumSelActivity.adapter

            // Adds spacing of viewEdge8dp between cells, and with setIncludeEdge(true) at the
            // grid's outer edges too.
            addItemDecoration(GridSpacingDecoration().apply {
                setIncludeEdge(true)
                setSpacing(getPixelSize(R.dimen.viewEdge8dp))
            })
        }
        // The listener is set here, after the adapter is attached, and the header is switched on.
        adapter.listener = this
        adapter.setHasHeader(true)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun loadAlbums() {
        // Only albums of type 1 are listed; the list is copied into a mutable one so that addAlbum
        // can append to it.
        adapter.albums = AlbumDao.listByType(1).toMutableList()
    }


    //menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_album_select, menu)
        return true
    }

    /**
     * Returns true for every item id. Cancel finishes without calling setResult.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_cancel -> {
                finish()
            }
        }
        return true
    }

    override fun onAddAlbum() {
        CreateAlbumDialog.show(supportFragmentManager).apply {
            setOnConfirmListener {
                createAlbumAndAdd(it)
            }
        }
    }

    private fun createAlbumAndAdd(name: String) {
        // The new album goes straight into the adapter and is broadcast with code 101 and no third
        // argument.
        val album = AlbumRepository.createFavoriteAlbum(name)
        adapter.addAlbum(album)
        LocalBroadcaster.sendAlbumChanged(album.uid, 101)
    }

    override fun onAlbumClick(item: SAlbum) {
        // The album is handed back through the global store; setResult sends no Intent data.
        GlobalApp.getInstance().putData("EXTRA_ALBUM", item)
        setResult(Activity.RESULT_OK)
        finish()
    }

}

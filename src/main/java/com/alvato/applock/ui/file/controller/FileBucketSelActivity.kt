/*
 * Lets the user pick an album from AlbumDao's type-3 list, or create a new one, and returns the
 * choice to the fragment that launched it for a result. onCreate attaches AlbumSelectAdapter to
 * the list with this activity as its listener, then loads the albums. A tap on an album stores it
 * in GlobalApp under EXTRA_ALBUM and finishes with RESULT_OK, so the caller reads the album from
 * there rather than from a result intent. Cancel and back finish without setting a result.
 */
package com.alvato.applock.ui.file.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R
import com.alvato.applock.app.GlobalApp
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.AlbumHelper
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.R.id as ViewIds
import app.broadcast.LocalBroadcaster
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.vault.media.adapter.BaseAlbumAdapter
import app.vault.adapter.AlbumSelectAdapter
import app.vault.dialog.FolderCreateDialog
import analytics.AnalyticsLogger

class FileBucketSelActivity: BaseActivity(), Marker, BaseAlbumAdapter.AlbumListener {
    companion object Launcher {
        fun start(ctx: Context, from: Fragment, requestCode: Int) {
            from.startActivityForResult(Intent(ctx, FileBucketSelActivity::class.java), requestCode)
        }
    }

    /**
     * Lazy, but setupRecyclerView touches it before loadAlbums assigns its list.
     */
    private val presenter: AlbumSelectAdapter by lazy { AlbumSelectAdapter(this) }

    /**
     * Creates the album, appends it to the list and broadcasts the change, but does not return it,
     * so the user must still tap it to select it.
     */
    private fun selectAlbum(name: String) {
        val album = AlbumHelper.createPhotoAlbum(name)
        presenter.addAlbum(album)
        LocalBroadcaster.sendAlbumChanged(album.uid, 101)
    }

    private fun loadAlbums() {
        // Read once at creation; later additions reach the list only through selectAlbum.
        presenter.albums = AlbumDao.listByType(3).toMutableList()
    }

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "album_select_file_pv")
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(ViewIds.rlvAlbumList).setHasFixedSize(true)
        findViewById<RecyclerView>(ViewIds.rlvAlbumList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.rlvAlbumList).adapter = presenter

        presenter.listener = this
        presenter.setHasHeader(true)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener{
            onBackPressed()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_bucket_select)
        setupToolbar()
        setupRecyclerView()
        loadAlbums()
        trackPageView()
    }

    override fun onAddAlbum() {
        FolderCreateDialog.show(supportFragmentManager).setOnNameEntered {
            selectAlbum(it)
        }
    }

    override fun onAlbumClick(item: SAlbum) {
        // Must be stored before setResult and finish hand control back to the caller.
        GlobalApp.instance.putExtra("EXTRA_ALBUM", item)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_file_select, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_cancel -> {
                finish()
            }
            else -> {}
        }
        // Returns true for every item, including ones that match no case.
        return true
    }
}

/*
 * Shows the user's covers in a grid through an adapter that each subclass supplies, and adds new
 * covers from a picked image. Tapping add calls pickImage, and the picked image arrives in
 * onImagePicked. That method opens a UCrop screen sized to the screen's aspect ratio and writes
 * its output to a new CoverManager path. A successful crop comes back through onActivityResult to
 * onCropResult, which builds the cover, stores it in CoverDao and appends it to the adapter.
 * Subclasses fill the adapter's items in their onViewCreated, after this class has attached the
 * adapter to the list.
 */
package com.alvato.applock.ui.theme.controller

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.alvato.applock.R
import com.alvato.support.core.exts.attachContext2
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.mkdirsParent
import com.alvato.support.core.widget.recyclerview.GridSpacingDecoration
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.fragment_lock_cover.*
import java.io.File

abstract class BaseCoverFragment : app.ui.base.BaseFragment(),
    app.ui.cover.adapter.CoverListAdapter.CoverListener {

    /**
     * Lazy, so createPresenter runs once, on first access, normally from setupRecyclerView.
     */
    protected val presenter by lazy { createPresenter() }

    abstract fun createPresenter(): app.ui.cover.adapter.CoverListAdapter
    /**
     * Overrides inherit this default, so calling getSpanCount() with no argument picks columns for
     * the orientation at that moment.
     */
    abstract fun getSpanCount(isLand: Boolean = app.helper.AppKit.isNotPortrait(attachContext2)): Int
    abstract fun isPortraitCrop(): Boolean

    override fun getStableId(): Long {
        return hashCode().toLong()
    }

    private fun setupRecyclerView() {
        // The adapter reports add, item and delete taps back to this fragment.
        presenter.listener =  this

        rlvCoverList.setHasFixedSize(true)
        rlvCoverList.addItemDecoration(
            GridSpacingDecoration().apply {
                setSpacing(getPixelSize(R.dimen.viewEdge4dp))
            }
        )
        // The column count is fixed here, from the orientation at the time the view is created.
        rlvCoverList.layoutManager = GridLayoutManager(attachContext2, getSpanCount())
        rlvCoverList.adapter = presenter
    }

    override fun onAddClick() {
        com.alvato.applock.app.GlobalApp.getInstance().enterOfflineMode()

        pickImage()
    }

    override fun onItemClick(position: Int) {
    }

    override fun onDeleteClick(position: Int) {
        // A position with no item does nothing. Otherwise the cover is deleted through
        // CoverManager before its row is removed from the adapter.
        presenter.getItem(position)?.also {
            app.qualeza.CoverManager.deleteCover(it)

            presenter.removeItem(position)
        }
    }

    override fun onImagePicked(uri: Uri) {
        super.onImagePicked(uri)

        // On a 1080x2340 screen, the crop is 2340:1080 when isPortraitCrop is true and 1080:2340
        // when it is false.
        val width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth().toFloat()
        val height = com.blankj.utilcode.util.ScreenUtils.getScreenHeight().toFloat()
        val path = app.qualeza.CoverManager.newCoverPath(attachContext2)
        val targetFile = File(path)
        // Parent folders are created first so the crop output can be written to this path.
        targetFile.mkdirsParent()
        val targetUri = Uri.fromFile(targetFile)

        val uCrop = UCrop.of(uri, targetUri)
            .also {
                if (isPortraitCrop()) it.withAspectRatio(height, width)
                else it.withAspectRatio(width, height)
            }

        val uCropOptions = UCrop.Options().apply {
            val toolbarColor = attachContext2.getColorOfAttr(R.attr.colorPrimary)
            setStatusBarColor(toolbarColor)
            setToolbarColor(toolbarColor)
            setToolbarWidgetColor(Color.WHITE)

            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(90)

            setMaxBitmapSize(1048576)
        }

        uCrop.withOptions(uCropOptions)

        // The crop is started for this fragment, so its result arrives in this fragment's
        // onActivityResult.
        uCrop.start(attachContext2, this)
    }

    /**
     * Without a URI or a file path, nothing is saved. The cover is created with the same
     * isPortraitCrop flag that shaped the crop.
     */
    protected open fun onCropResult(uri: Uri?) {
        if (uri == null) return
        val path = uri.path?:return

        val qualeZa = app.qualeza.CoverManager.createCover(path, isPortraitCrop())

        app.qualeza.CoverDao.add(qualeZa)

        presenter.addItem(qualeZa)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled crops and any other result that is not OK are ignored.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            UCrop.REQUEST_CROP -> {
                if (data == null) return
                val uri = UCrop.getOutput(data)

                onCropResult(uri)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_lock_cover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after super so the inflated rlvCoverList exists.
        setupRecyclerView()
    }
}

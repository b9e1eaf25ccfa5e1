/*
 * Shows one local image full screen, reading its path from the EXTRA_VALUE string extra that
 * launch sets. onCreate sets the immersive status bar and cutout mode first. readFilePath must
 * then run before showImage, because showImage loads the image from filePath. Toolbar setup and
 * the page-view log finish the sequence.
 */
package com.alvato.applock.ui.source.controller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.alvato.applock.R
import com.alvato.support.core.exts.allowDisplayCutout
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.immersiveStatusBar
import com.alvato.support.core.exts.setPaddingFast
import com.alvato.support.media.image.ImageSource
import analytics.AnalyticsLogger
import app.qualeza.CoverStyle
import app.ui.base.BaseActivity
import app.ui.base.Marker
import app.util.DrawableUtils
import app.util.SystemInfoUtils
import kotlinx.android.synthetic.main.activity_photo_viewer.*
import java.io.File

class PhotoViewerActivity : BaseActivity(), Marker {

    companion object {
        fun launch(ctx: Context, filepath: String) {
            val intent = Intent(ctx, PhotoViewerActivity::class.java)
            intent.putExtra("EXTRA_VALUE", filepath)
            ctx.startActivity(intent)
        }
    }

    /**
     * Gives BaseActivity the COMMON_POPUP style through its theme hook.
     */
    override fun getThemeType(): CoverStyle {
        return CoverStyle.COMMON_POPUP
    }

    private var filePath: String = ""

    private fun trackPageView() {
        AnalyticsLogger.logPageView(this, "photo_viewer_pv")
    }

    private fun readFilePath() {
        // A missing extra falls back to an empty string instead of null.
        filePath = intent.getStringExtra("EXTRA_VALUE") ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_viewer)

        immersiveStatusBar()
        allowDisplayCutout()
        readFilePath()
        setupToolbar()
        showImage()

        trackPageView()
    }

    private fun showImage() {
        // The image is loaded from a file URI, then rotated by the orientation that DrawableUtils
        // reports for the same path.
        val image = ImageSource.fromUri(Uri.fromFile(File(filePath)))
        photoView.setImage(image)
        photoView.setOrientation(DrawableUtils.getOrientation(filePath))
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // The top padding equals the status bar height, so the toolbar content sits below the
        // status bar.
        toolbar.setPaddingFast(top = SystemInfoUtils.getStatusBarHeight(this))
        toolbar.setTitleTextColor(getColorCompat(R.color.textColorWhite))
        // Cleared after setSupportActionBar, so no title text is shown.
        toolbar.title = null
    }

}

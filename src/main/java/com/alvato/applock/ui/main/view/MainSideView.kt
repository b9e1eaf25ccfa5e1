/*
 * A side drawer that routes clicks from its item views to SideMenuListener and shows a profile
 * header. All eight item rows share this view as their click listener, and onClick maps each view
 * id to one listener method. refreshProfile fills the email, name and avatar from AppPreferences.
 * It runs once during setup and is public so the header can be refreshed after the stored profile
 * changes. The drawer consumes all touches so nothing behind it reacts.
 */
package com.alvato.applock.ui.main.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import app.helper.AppKit
import app.broadcast.AppPreferences
import app.util.SystemInfoUtils
import app.ui.deferredview.BaseFrameLayout

/**
 * Implements OnClickListener so a single onClick dispatches every item by id.
 */
class MainSideView : BaseFrameLayout, View.OnClickListener {

    var listener: SideMenuListener? = null

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        setupViews(context)
    }

    private fun setupViews(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_main_side, this, true)

        findViewById<MainSideItemView>(R.id.itvTheme).setOnClickListener(this)
        findViewById<MainSideItemView>(R.id.itvAbout).setOnClickListener(this)
        findViewById<MainSideItemView>(R.id.itvLanguage).setOnClickListener(this)
        findViewById<MainSideItemView>(R.id.itvBackup).setOnClickListener(this)
        findViewById<MainSideItemView>(R.id.itvCloud).setOnClickListener(this)
        findViewById<MainSideItemView>(R.id.itvSecurity).setOnClickListener(this)
        findViewById<MainSideItemView>(R.id.itvClean).setOnClickListener(this)
        findViewById<MainSideItemView>(R.id.itvRate).setOnClickListener(this)
        // The language row starts hidden; its long-press handler also sets it to GONE and consumes
        // the press.
        findViewById<MainSideItemView>(R.id.itvLanguage).visibility = GONE
        findViewById<MainSideItemView>(R.id.itvLanguage).setOnLongClickListener {
            findViewById<MainSideItemView>(R.id.itvLanguage).visibility = GONE
            true
        }

        // The cloud row appears only when AppKit.isGoogleFlavor() is true.
        findViewById<MainSideItemView>(R.id.itvCloud).visibility = if (AppKit.isGoogleFlavor()) VISIBLE else GONE

        // Fills the header once at construction; later profile changes need another refreshProfile
        // call.
        refreshProfile()
    }

    /**
     * Ids not listed are ignored, and nothing happens while listener is null.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.itvTheme -> listener?.onThemeClick(this)
            R.id.itvAbout -> listener?.onAboutClick(this)
            R.id.itvLanguage -> listener?.onLanguageClick(this)
            R.id.itvBackup -> listener?.onBackupClick(this)
            R.id.itvCloud -> listener?.onCloudClick(this)
            R.id.itvSecurity -> listener?.onSecurityClick(this)
            R.id.itvClean -> listener?.onCleanClick(this)
            R.id.itvRate -> listener?.onRateClick(this)
        }
    }

    /**
     * Falls back to the app_name string when the stored user name is empty, and to the app icon
     * when the stored avatar is empty.
     */
    fun refreshProfile() {
        findViewById<TextView>(R.id.txvEmail).apply {
            text = AppPreferences.getUserEmail()
        }

        val displayName = AppPreferences.getUserName()
        if (displayName.isEmpty()) {
            findViewById<TextView>(R.id.txvAppName).apply {
                text = context.getString(R.string.app_name)
            }
        } else {
            findViewById<TextView>(R.id.txvAppName).apply {
                text = displayName
            }
        }

        if (AppPreferences.getUserAvatar().isEmpty()) {
            findViewById<ImageView>(R.id.ivAvatar).apply {
                setImageDrawable(SystemInfoUtils.getAppIcon(context))
            }
        } else {
            // Center crop and then circle crop give a round avatar, and DiskCacheStrategy.ALL
            // caches both the source and the transformed result. The logo shows while loading and
            // on failure.
            GlideApp.with(this)
                .load(AppPreferences.getUserAvatar())
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.logo)
                .error(R.drawable.logo)
                .into(findViewById<ImageView>(R.id.ivAvatar))
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consumes every touch so the drawer's empty areas do not pass touches through.
        return true
    }

    interface SideMenuListener {

        fun onThemeClick(view: MainSideView)
        fun onAboutClick(view: MainSideView)
        fun onLanguageClick(view: MainSideView)
        fun onBackupClick(view: MainSideView)
        fun onSecurityClick(view: MainSideView)
        fun onRateClick(view: MainSideView)
        fun onCleanClick(view: MainSideView)
        fun onCloudClick(view: MainSideView)
    }
}

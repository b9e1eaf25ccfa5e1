/*
 * Shows the user's cloud storage header: the email, an avatar with a usage ring, and a progress
 * message. Construction inflates the layout, shows the stored email, writes a placeholder message
 * and starts the avatar load. Callers then invoke refresh. With auto sync on, it asks CloudUtils
 * for cloud info and, on success, updates the ring percent and the message and reloads the avatar.
 * With auto sync off, it restores the placeholder.
 */
package com.alvato.applock.ui.cloud.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import app.cloud.CloudPrefs
import app.cloud.CloudUtils
import app.broadcast.AppPreferences
import drive.rest.TransferProgress
import app.ui.deferredview.BaseFrameLayout
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.R
import com.alvato.applock.modules.glide.GlideApp
import com.alvato.support.core.exts.getColorCompat
import com.alvato.support.core.exts.keepContext as safeContext

class GGStorageQuotaView(
    context: Context,
    attrs: AttributeSet
) : BaseFrameLayout(context, attrs) {
    init {
        initView(context)
    }

    private fun loadAvatar() {
        // The image is center-cropped, then circle-cropped, cached on disk in all forms, and
        // cross-faded in over the placeholder. The target is GUserAvatarView, whose onDraw paints
        // the ring over the loaded image.
        GlideApp.with(safeContext)
            .load(AppPreferences.getUserAvatar())
            .transform(
                MultiTransformation(
                    CenterCrop(),
                    CircleCrop(),
                )
            )
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .transition(DrawableTransitionOptions.withCrossFade())
            .placeholder(R.drawable.img_cloud_avatar)
            .into(findViewById<GUserAvatarView>(R.id.imvAvatar))
    }

    private fun showQuota(quota: TransferProgress) {
        // The progress is multiplied by 100 to match the avatar view's percent range, so 0.25
        // becomes 25, drawn as a 90-degree arc.
        findViewById<GUserAvatarView>(R.id.imvAvatar).percent = quota.getProgress() * 100
        setMessage(" ${quota.formatProgress(context)}")
    }

    private fun setMessage(text: String) {
        val message = context.getString(R.string.cloud_storage_prefix) + text
        // The appended text is drawn in the secondary color
        val separatorIndex = message.indexOf(text)
        // The span runs from where the appended text starts to its end. With an 8-character prefix
        // and " --/--" (6 characters), it covers indices 8 to 14, leaving the prefix in the
        // default color.
        val messageEndIndex = separatorIndex + text.length

        val spannable = SpannableString(message).apply {
            setSpan(
                ForegroundColorSpan(context.getColorCompat(R.color.textColorSecondary)),
                separatorIndex,
                messageEndIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        findViewById<TextView>(R.id.txvMsg).text = spannable
    }

    private fun initView(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_gg_storage_quota, this, true)

        findViewById<TextView>(R.id.txvEmail).text = AppPreferences.getUserEmail()

        // The placeholder stays until refresh supplies real values.
        setMessage(" --/--")
        loadAvatar()
    }

    fun refresh() {
        // No cloud request is made here, and the ring keeps whatever percent it last had.
        if (!CloudPrefs.isAutoSync(context)) {
            setMessage(" --/--")
            return
        }
        // Only the success callback acts. On failure the message and ring stay as they were.
        CloudUtils.loadCloudInfo(
            context,
            {
                showQuota(it)
                loadAvatar()
            },
            {}
        )
    }
}

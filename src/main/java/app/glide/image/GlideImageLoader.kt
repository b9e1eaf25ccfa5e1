/*
 * Wraps common Glide calls in three helpers. The first decodes a file path into a bitmap and
 * blocks until done. The other two build requests for a drawable resource that center-crop the
 * image and then blur it or round its corners. These two return their builders unstarted, so the
 * caller must add a target before anything loads.
 */
package app.glide.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.io.File

object GlideImageLoader {

    // Blocks until the bitmap is decoded; returns null when loading fails.
    fun loadBitmap(ctx: Context, path: String, width: Int, height: Int): Bitmap? {
        var result: Bitmap? = null
        try {
            // This runs synchronously, so the caller must be off the main thread.
            val task = Glide.with(ctx)
                .asBitmap()
                .load(File(path))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .submit(width, height)

            result = task.get()
        } catch (error: Throwable) {
            // Any failure, including interruption, is printed and leaves result null.
            error.printStackTrace()
        }

        return result
    }

    fun loadBlurred(
        ctx: Context,
        @DrawableRes res: Int,
        scale: Float = 0.1f
    ): RequestBuilder<Drawable> {
        return Glide.with(ctx)
            .load(res)
            .transform(MultiTransformation(CenterCrop(), BlurTransform(scale)))
    }

    fun loadRounded(
        ctx: Context,
        @DrawableRes res: Int,
        radius: Int
    ): RequestBuilder<Drawable> {
        return Glide.with(ctx)
            .load(res)
            .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
    }

}

// Stand-in for uCrop, which no registry here serves: UCropActivity crops the picked image to the
// requested aspect ratio around its centre, with no editing screen, and writes it to the target.
package com.yalantis.ucrop

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment

class UCrop private constructor(private val source: Uri, private val target: Uri) {
    private val extras = Bundle()

    fun withAspectRatio(x: Float, y: Float): UCrop = apply {
        extras.putFloat(EXTRA_ASPECT_X, x)
        extras.putFloat(EXTRA_ASPECT_Y, y)
    }

    fun withOptions(options: Options): UCrop = apply { extras.putAll(options.extras) }

    fun start(context: Context, fragment: Fragment) {
        val intent = Intent(context, UCropActivity::class.java)
            .putExtra(EXTRA_INPUT, source)
            .putExtra(EXTRA_OUTPUT, target)
            .putExtras(extras)
        fragment.startActivityForResult(intent, REQUEST_CROP)
    }

    class Options {
        internal val extras = Bundle()

        fun setStatusBarColor(color: Int) {}

        fun setToolbarColor(color: Int) {}

        fun setToolbarWidgetColor(color: Int) {}

        fun setCompressionFormat(format: Bitmap.CompressFormat) = extras.putString(EXTRA_FORMAT, format.name)

        fun setCompressionQuality(quality: Int) = extras.putInt(EXTRA_QUALITY, quality)

        fun setMaxBitmapSize(size: Int) = extras.putInt(EXTRA_MAX_SIZE, size)
    }

    companion object {
        const val REQUEST_CROP = 69
        internal const val EXTRA_INPUT = "com.yalantis.ucrop.InputUri"
        internal const val EXTRA_OUTPUT = "com.yalantis.ucrop.OutputUri"
        internal const val EXTRA_ASPECT_X = "com.yalantis.ucrop.AspectRatioX"
        internal const val EXTRA_ASPECT_Y = "com.yalantis.ucrop.AspectRatioY"
        internal const val EXTRA_FORMAT = "com.yalantis.ucrop.CompressionFormat"
        internal const val EXTRA_QUALITY = "com.yalantis.ucrop.CompressionQuality"
        internal const val EXTRA_MAX_SIZE = "com.yalantis.ucrop.MaxBitmapSize"

        fun of(source: Uri, target: Uri) = UCrop(source, target)

        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT)
    }
}

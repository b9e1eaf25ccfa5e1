// Stand-in for uCrop's crop screen (see UCrop.kt): crops at once and returns the target uri.
package com.yalantis.ucrop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import kotlin.math.sqrt

class UCropActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT)
        val target = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT)
        val cropped = runCatching {
            val bitmap = contentResolver.openInputStream(source!!).use { BitmapFactory.decodeStream(it) }!!
            val result = scaleDown(crop(bitmap), intent.getIntExtra(UCrop.EXTRA_MAX_SIZE, 0))
            val format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(UCrop.EXTRA_FORMAT) ?: "JPEG")
            contentResolver.openOutputStream(target!!).use {
                result.compress(format, intent.getIntExtra(UCrop.EXTRA_QUALITY, 90), it!!)
            }
        }.isSuccess
        setResult(if (cropped) RESULT_OK else RESULT_CANCELED, intent)
        finish()
    }

    /** The largest centred part of the image with the requested width:height ratio. */
    private fun crop(bitmap: Bitmap): Bitmap {
        val x = intent.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0f)
        val y = intent.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0f)
        if (x <= 0f || y <= 0f) return bitmap
        var width = bitmap.width
        var height = (width * y / x).toInt()
        if (height > bitmap.height) {
            height = bitmap.height
            width = (height * x / y).toInt()
        }
        return Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
    }

    /** Keeps the pixel count within maxSize, when one is given. */
    private fun scaleDown(bitmap: Bitmap, maxSize: Int): Bitmap {
        val pixels = bitmap.width.toLong() * bitmap.height
        if (maxSize <= 0 || pixels <= maxSize) return bitmap
        val scale = sqrt(maxSize.toDouble() / pixels)
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }
}

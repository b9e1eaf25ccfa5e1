package app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import androidx.exifinterface.media.ExifInterface
import com.alvato.support.core.exts.getFormat
import java.io.ByteArrayOutputStream
import java.io.InputStream

object DrawableUtils {

    fun toBitmap(drawable: Drawable): Bitmap = drawable.toBitmap()

    /** PNG for a bitmap with alpha, JPEG otherwise. */
    fun bitmapToBytes(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(bitmap.getFormat(null), 100, out)
        return out.toByteArray()
    }

    /** The image's pixel size read from its header; 0x0 when it cannot be read. */
    fun getImageSize(path: String): Size2 {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return Size2(maxOf(options.outWidth, 0), maxOf(options.outHeight, 0))
    }

    /** Same as for a path; the stream is closed afterwards. */
    fun getImageSize(stream: InputStream): Size2 {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        stream.use { BitmapFactory.decodeStream(it, null, options) }
        return Size2(maxOf(options.outWidth, 0), maxOf(options.outHeight, 0))
    }

    /**
     * Decodes the image at a power-of-two scale down, the largest that keeps both sides at least
     * [reqWidth] x [reqHeight]; null when it cannot be decoded.
     */
    fun decodeSampled(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        val size = getImageSize(path)
        var sampleSize = 1
        while (size.width / (sampleSize * 2) >= reqWidth && size.height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeFile(path, options)
    }

    /** Clockwise rotation in degrees (0, 90, 180, 270) for an EXIF orientation value. */
    fun getRotationDegree(orientation: Int): Int {
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }
    }

    /** Rotation in degrees from the image's EXIF data; 0 when it has none or cannot be read. */
    fun getExifOrientation(path: String): Int {
        return try {
            val exif = ExifInterface(path)
            getRotationDegree(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
        } catch (e: Throwable) {
            e.printStackTrace()
            0
        }
    }

    fun getImageOrientation(path: String): Int = getExifOrientation(path)

    fun getOrientation(path: String): Int = getExifOrientation(path)
}

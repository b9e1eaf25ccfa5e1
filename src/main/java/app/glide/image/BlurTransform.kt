/*
 * Blurs bitmaps in a Glide request by passing them to ImageUtils.fastBlur with this instance's
 * scale and radius. The disk cache key, equals and hashCode all depend on those two fields. Two
 * transforms with equal values therefore share cached results, and a change to either value gives
 * a new cache entry.
 */
package app.glide.image

import android.graphics.Bitmap
import androidx.annotation.FloatRange
import com.blankj.utilcode.util.ImageUtils
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.util.Util
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * The annotations keep scale within (0, 1] and radius within (0, 25] for lint checks only; nothing
 * checks them at runtime.
 */
class BlurTransform(
    @param:FloatRange(from = 0.0, fromInclusive = false, to = 1.0)
    private val scale: Float = 0.35f,
    @param:FloatRange(from = 0.0, fromInclusive = false, to = 25.0)
    private val radius: Float = 16f
) : BitmapTransformation() {

    companion object {
        // Disk cache key prefix; scale and radius are added per instance
        private val cacheKeyBytes = "com.alvato.support.core.modules.glide.BlurTransform".toByteArray()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(cacheKeyBytes)
        // Each Float takes 4 bytes, so the 8-byte buffer holds scale followed by radius, for
        // example 0.35 and 16.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(scale).putFloat(radius).array())
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        return ImageUtils.fastBlur(toTransform, scale, radius)
    }

    override fun equals(other: Any?): Boolean {
        // Floats are compared exactly, so 0.35f and 0.3500001f count as different transforms.
        return other is BlurTransform && other.scale == scale && other.radius == radius
    }

    /**
     * The hash matches equals, which compares scale and radius.
     */
    override fun hashCode(): Int {
        return Util.hashCode(1771601400, Util.hashCode(scale, Util.hashCode(radius)))
    }

}

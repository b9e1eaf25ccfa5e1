package app.util

import android.graphics.PointF
import kotlin.math.cos
import kotlin.math.sin

object PlayModeHelper {

    val instance: PlayModeHelper get() = this

    /** The value after [current] in [min]..[max], wrapping from max back to min. */
    fun nextMode(current: Int, min: Int, max: Int): Int {
        return if (current >= max || current < min) min else current + 1
    }

    fun nextInRange(current: Int, min: Int, max: Int): Int = nextMode(current, min, max)

    /** A date taken in ms: the stored token when it is set, else the file's modified time. */
    fun resolveDateTaken(dateToken: Long, lastModified: Long): Long {
        return if (dateToken > 0) dateToken else lastModified
    }

    /**
     * MediaStore keeps DATE_MODIFIED in seconds and DATE_TAKEN in milliseconds; this gives
     * milliseconds for both. Values below 10^11 are seconds (10^11 ms is in 1973).
     */
    fun convert(time: Long): Long = if (time < 100_000_000_000L) time * 1000 else time

    /**
     * Writes into [result] the point at [angle] degrees on the circle around [center]: 0 is to the
     * right and 90 straight up (screen y grows downwards).
     */
    fun pointOnCircle(center: PointF, radius: Float, angle: Float, result: PointF) {
        val radians = Math.toRadians(angle.toDouble())
        result.set(
            center.x + radius * cos(radians).toFloat(),
            center.y - radius * sin(radians).toFloat()
        )
    }
}

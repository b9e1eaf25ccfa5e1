/*
 * Holds one cover record: a uid, whether the image is a bundled drawable (type 0) or a file on
 * disk (type 1), the file path, an orientation flag land, and lastTime, which CoverDao uses for
 * ordering. Identity rests on uid alone, so two records with the same uid are equal even if their
 * other fields differ. Bundled images are resolved from uid. createDefaults supplies eight
 * built-in entries: a portrait and a landscape one for each of four images.
 */
package app.qualeza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.annotation.DrawableRes
import com.alvato.applock.R
import java.io.File

class QualeZa {
    var uid: String = ""
    var type: Int = 0 // 0 => 默认图片， 1 => 自定义文件
    var photoPath: String = ""
    var land: Int = 0 // 1 => 横向， 0 => 竖向
    var lastTime: Long = 0

    val isFileCover: Boolean
        get() = type == 1

    /**
     * Yields either a file Uri or an Int resource id, so callers must handle both types; type 0
     * gives the drawable chosen from uid.
     */
    val coverUri: Any
        get() = if (type == 1) Uri.fromFile(File(photoPath)) else drawableRes

    /**
     * Decodes the whole file at full size on the calling thread. It returns null when the path is
     * empty or missing, or the file is not a decodable image.
     */
    fun loadBitmap(): Bitmap? = BitmapFactory.decodeFile(photoPath)

    /**
     * Only the six uids below have their own image. Every other uid, including default,
     * default_land and the generated uids of file covers, falls back to bg_lock_default. The
     * screen uids map to the peachblossom drawables.
     */
    @get:DrawableRes
    val drawableRes: Int
        get() = when(uid) {
            "ginkgo_land" -> R.drawable.bg_lock_ginkgo_land
            "pinwheel_land" -> R.drawable.bg_lock_pinwheel_land
            "screen_land" -> R.drawable.bg_lock_peachblossom_land

            "ginkgo" -> R.drawable.bg_lock_ginkgo_port
            "pinwheel" -> R.drawable.bg_lock_pinwheel_port
            "screen" -> R.drawable.bg_lock_peachblossom_port

            else -> R.drawable.bg_lock_default
        }

    /**
     * Equality compares uid only, matching hashCode, so sets and maps hold at most one record per
     * uid.
     */
    override fun equals(other: Any?): Boolean {
        if (other is QualeZa) {
            return other.uid == uid
        }
        return false
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }

    /**
     * Only these two uids count as default; showCover draws them as a plain colour, not an image.
     */
    fun isDefault(): Boolean {
        return uid == "default" || uid == "default_land"
    }

    companion object {
        /**
         * Each image gets a portrait (land 0) and a landscape (land 1) entry with the same
         * lastTime. The values 1000 to 1003 sort these before createCover records, whose lastTime
         * is the current time, in CoverDao.listByLand. A new list is built on every call.
         */
        fun createDefaults(): List<QualeZa> {
            val list = ArrayList<QualeZa>()

            list.add(QualeZa().apply {
                uid = "default"
                type = 0
                photoPath = ""
                land = 0
                lastTime = 1000
            })
            list.add(QualeZa().apply {
                uid = "default_land"
                type = 0
                photoPath = ""
                land = 1
                lastTime = 1000
            })

            list.add(QualeZa().apply {
                uid = "screen"
                type = 0
                photoPath = ""
                land = 0
                lastTime = 1001
            })
            list.add(QualeZa().apply {
                uid = "screen_land"
                type = 0
                photoPath = ""
                land = 1
                lastTime = 1001
            })

            list.add(QualeZa().apply {
                uid = "pinwheel"
                type = 0
                photoPath = ""
                land = 0
                lastTime = 1002
            })
            list.add(QualeZa().apply {
                uid = "pinwheel_land"
                type = 0
                photoPath = ""
                land = 1
                lastTime = 1002
            })

            list.add(QualeZa().apply {
                uid = "ginkgo"
                type = 0
                photoPath = ""
                land = 0
                lastTime = 1003
            })
            list.add(QualeZa().apply {
                uid = "ginkgo_land"
                type = 0
                photoPath = ""
                land = 1
                lastTime = 1003
            })

            return list
        }
    }
}

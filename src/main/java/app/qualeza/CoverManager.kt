/*
 * Connects cover records to image files and views. createCover builds a file-backed record for an
 * image path. deleteCover removes both the file and its row. showCover looks up the record whose
 * uid AppPreferences holds for the requested orientation and draws it into an ImageView.
 */
package app.qualeza

import android.content.Context
import android.widget.ImageView
import app.broadcast.AppPreferences
import app.util.FileNameUtils
import com.alvato.support.core.exts.deleteFile
import java.io.File

object CoverManager {
    private fun getCoversDir(ctx: Context): String {
        return ctx.filesDir.absolutePath + File.separator + "covers"
    }

    /**
     * Only builds the record; it must be stored, for example with CoverDao.add, before findByUid
     * can return it. uid and lastTime derive from the same timestamp, and type 1 marks a file
     * cover.
     */
    fun createCover(path: String, isLand: Boolean): QualeZa {
        val now = System.currentTimeMillis()
        return QualeZa().apply {
            uid = FileNameUtils.generateName(now)
            type = 1
            photoPath = path
            land = if (isLand) 1 else 0
            lastTime = now
        }
    }

    /**
     * Deletes the image file first, then the database row for the same uid.
     */
    fun deleteCover(cover: QualeZa) {
        deleteFile(cover.photoPath)
        CoverDao.deleteByUid(cover.uid)
    }

    /**
     * A missing record, or either default uid, clears the image and paints the theme's primary
     * colour instead. Type 1 decodes the file, where a null bitmap clears the image. Any other
     * type shows the bundled drawable chosen by uid.
     */
    fun showCover(view: ImageView, isLand: Boolean) {
        val uid = if (isLand) AppPreferences.getQualeZaLandId() else AppPreferences.getQualeZaPortId()
        val cover = CoverDao.findByUid(uid)
        if (cover == null || cover.isDefault()) {
            view.setImageDrawable(null)
            view.setBackgroundColor(ThemeResources.getPrimaryColor(view.context))
        } else if (cover.type == 1) {
            view.setImageBitmap(cover.loadBitmap())
        } else {
            view.setImageResource(cover.drawableRes)
        }
    }

    /**
     * Produces filesDir/covers/<millis>.jpg as a string only; the covers directory is not created
     * here.
     */
    fun newCoverPath(ctx: Context): String {
        return getCoversDir(ctx) + File.separator + System.currentTimeMillis() + ".jpg"
    }
}

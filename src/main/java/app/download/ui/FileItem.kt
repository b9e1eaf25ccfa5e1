/*
 * Holds one entry in a file list: its path, size, MIME type, selection and lock flags, and
 * optional child items for grouped entries. The preview and icon getters map the MIME type and
 * extension to something an image loader or view can show. The child helpers summarize a group's
 * members.
 */
package app.download.ui

import android.net.Uri
import androidx.annotation.DrawableRes
import app.glide.image.loader.ApkIconModel
import app.glide.image.loader.AppItem
import app.glide.image.loader.AudioCoverModel
import app.media.info.MediaFileHelper
import com.alvato.applock.R
import com.alvato.support.core.exts.getFileExt
import java.io.File

class FileItem {
    var name = ""
    var mimeType = ""
    var tag: Any? = null
    var title = ""
    var path = ""
    var size = 0L
    var selected = false
    var marked = false
    var locked = false
    /**
     * isSelected, isMarked and isLocked delegate to selected, marked and locked, so both names
     * share one field. Without the JvmName, the setter of isSelected would compile to setSelected
     * and clash with the setter of selected.
     */
    @set:JvmName("setIsSelected")
    var isSelected by this::selected
    @set:JvmName("setIsMarked")
    var isMarked by this::marked
    @set:JvmName("setIsLocked")
    var isLocked by this::locked

    /**
     * Created empty on first access and filled by callers; children_names and
     * isAllChildrenSelected read it.
     */
    val children: MutableList<FileItem> by lazy {
        arrayListOf<FileItem>()
    }

    /**
     * Builds a new file Uri from path on every read.
     */
    val uri: Uri
        get() {
            return Uri.fromFile(File(path))
        }

    /**
     * Checks run in order and the first match wins. Install-app types give an AppItem from title;
     * images, GIFs and videos give the file Uri; audio gives an AudioCoverModel; APKs give an
     * ApkIconModel; anything else gives a drawable id from getIconRes.
     */
    val preview: Any
        get() {
            val fileExtension = path.getFileExt()
            return when {
                MediaFileHelper.isInstallAppType(mimeType) -> {
                    AppItem(title)
                }
                MediaFileHelper.isImageFile(mimeType, fileExtension) -> {
                    uri
                }
                MediaFileHelper.isGifFile(mimeType, fileExtension) -> {
                    uri
                }
                MediaFileHelper.isVideoFile(mimeType, fileExtension) -> {
                    uri
                }
                MediaFileHelper.isAudioFile(mimeType, fileExtension) -> {
                    AudioCoverModel(path)
                }
                MediaFileHelper.isApkFile(mimeType, fileExtension) -> {
                    ApkIconModel(path)
                }
                else -> {
                    getIconRes(fileExtension)
                }
            }
        }

    /**
     * Checks folder, zip, spreadsheet, word, PDF, presentation and text in that order, using the
     * item's MIME type with the given extension, and falls back to a generic icon.
     */
    @DrawableRes
    fun getIconRes(fileExt: String): Int {
        return when {
            MediaFileHelper.isFolder(this.mimeType) -> {
                R.drawable.format_folder
            }

            MediaFileHelper.isZipFile(this.mimeType, fileExt) -> {
                R.drawable.format_zip
            }

            MediaFileHelper.isSpreadsheetFile(this.mimeType, fileExt) -> {
                R.drawable.format_excel
            }

            MediaFileHelper.isWordDocument(this.mimeType, fileExt) -> {
                R.drawable.format_word
            }

            MediaFileHelper.isPdfFile(this.mimeType, fileExt) -> {
                R.drawable.format_pdf
            }

            MediaFileHelper.isPresentationFile(this.mimeType, fileExt) -> {
                R.drawable.format_ppt
            }

            MediaFileHelper.isTextFile(this.mimeType, fileExt) -> {
                R.drawable.format_text
            }

            else -> {
                R.drawable.format_unkown
            }
        }
    }

    /**
     * Each child path is followed by a newline, so children a and b give "a\nb\n"; with no
     * children the result is an empty string.
     */
    val children_names: String
        get() {
            var names = ""
            for (item in children) {
                names += "${item.path}\n"
            }
            return names
        }

    /**
     * Returns false for an empty group, so a group with no children never reads as fully selected.
     */
    val isAllChildrenSelected: Boolean
        get() {
            if (children.isEmpty()) {
                return false
            }
            for (item in children) {
                if (!item.selected) {
                    return false
                }
            }
            return true
        }

    var description = ""
}

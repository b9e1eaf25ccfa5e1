/*
 * Chooses the object handed to the image and media loaders for a MediaInfo. Items with an empty
 * albumId whose path exists on disk load straight from the file. All other items use the encrypted
 * models built by CloudFileFactory, which take albumId as the path and attach the app-wide iv and
 * key. getGModelOfAll covers every kind of item and falls back to a drawable id from getFormatIcon
 * for documents and unknown files.
 */
package app.ext

import androidx.annotation.DrawableRes
import app.crypt.glide.FileModel
import app.crypt.glide.GifModel
import app.crypt.glide.PathModel
import app.glide.image.loader.ApkIconModel
import app.helper.CloudFileFactory
import app.media.info.MediaFileHelper
import app.media.info.MediaInfo
import com.alvato.applock.R
import com.alvato.support.core.exts.getFileExt
import com.alvato.support.core.exts.isFileAvailable

fun MediaInfo.getAESFile(): FileModel {
    return CloudFileFactory.createEncryptedFileModel(albumId)
}

fun MediaInfo.getAESGif(): GifModel {
    return CloudFileFactory.createEncryptedGifModel(albumId)
}

fun MediaInfo.getAESImage(): PathModel {
    return CloudFileFactory.createEncryptedImageModel(albumId)
}

/**
 * Video is checked before gif, so an item flagged as both gets a FileModel. Anything else is
 * treated as a still image.
 */
fun MediaInfo.getAESModelOfMedia(): Any {
    return when {
        isVideo -> {
            getAESFile()
        }
        isGif -> {
            getAESGif()
        }
        else -> {
            getAESImage()
        }
    }
}

@DrawableRes
fun MediaInfo.getFormatIcon(): Int {
    // The mime type and the extension taken from the path are tested in this order, so the first
    // matching format wins. A file matching none of them gets the generic icon.
    val ext = path.getFileExt()
    return when {
        MediaFileHelper.isZipFile(mimeType, ext) -> R.drawable.format_zip
        MediaFileHelper.isSpreadsheetFile(mimeType, ext) -> R.drawable.format_excel
        MediaFileHelper.isWordDocument(mimeType, ext) -> R.drawable.format_word
        MediaFileHelper.isPdfFile(mimeType, ext) -> R.drawable.format_pdf
        MediaFileHelper.isPresentationFile(mimeType, ext) -> R.drawable.format_ppt
        MediaFileHelper.isTextFile(mimeType, ext) -> R.drawable.format_text
        else -> R.drawable.format_unkown
    }
}

/**
 * Image, gif and video all load from the file uri, so among those three the branch order only
 * matters for overlapping flags.
 */
fun MediaInfo.getGModelOfAll(): Any {
    return when {
        isImage -> {
            uriFromFile
        }
        isGif -> {
            uriFromFile
        }
        isVideo -> {
            uriFromFile
        }
        isAudio -> {
            toPathModel()
        }
        isApk -> {
            ApkIconModel(path)
        }
        else -> {
            getFormatIcon()
        }
    }
}

fun MediaInfo.getGModelOfApk(): Any {
    // Either a non-empty albumId or a missing file at path sends the item to the encrypted
    // FileModel, whose path is albumId.
    return if (albumId.isEmpty() && path.isFileAvailable()) {
        toPathInfo()
    } else {
        getAESFile()
    }
}

/**
 * Same test as for apks, but the encrypted fallback is split by media kind through
 * getAESModelOfMedia.
 */
fun MediaInfo.getGModelOfMedia(): Any {
    return if (albumId.isEmpty() && path.isFileAvailable()) {
        uriFromFile
    } else {
        getAESModelOfMedia()
    }
}

fun MediaInfo.getGModelOfAudio(): Any {
    return if (albumId.isEmpty() && path.isFileAvailable()) {
        toPathModel()
    } else {
        getAESFile()
    }
}

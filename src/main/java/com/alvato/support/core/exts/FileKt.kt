/*
 * String helpers for file paths and text: deleting a file, reading its size and checking
 * availability with failures turned into false or 0, slicing extensions and names at the last '.'
 * and '/', MD5 digests upper-cased in the default locale, and URL decoding. The functions at the
 * end only forward to these helpers under other names.
 */
package com.alvato.support.core.exts

import com.blankj.utilcode.util.EncryptUtils
import java.io.File
import java.net.URLDecoder
import java.util.Locale

fun String.fileDelete(): Boolean {
    if (isEmpty()) return false
    return try {
        // Any Throwable, such as a SecurityException, is printed and becomes false, so callers see
        // a single failure value.
        File(this).delete()
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }
}

fun String.getFileExt(def: String = ""): String {
    if (isEmpty()) return def
    val ext = lastIndexOf(".")
    if (ext <= -1) return def

    // The dot is dropped: "a/b.tar.gz" gives "gz", and a string with no dot returns def.
    return substring(ext + 1)
}

fun String.getFileExtX(def: String = ""): String {
    if (isEmpty()) return def
    val ext = lastIndexOf(".")
    if (ext <= -1) return def

    // The dot is kept: "a/b.tar.gz" gives ".gz".
    return substring(ext)
}

fun String.getFileMD5(): String {
    val md5 = EncryptUtils.encryptMD5File2String(this)
    return md5.toUpperCaseDef()
}

fun String.getFileNameFill(): String {
    if (isEmpty()) return this
    val ext = lastIndexOf("/")
    if (ext <= -1) return this

    return substring(ext + 1)
}

fun String.getFileNameLite(): String {
    if (isEmpty()) return this
    val ext = lastIndexOf(".")
    val index = lastIndexOf("/")
    // Example: for "a.b/c" the slash gives start 4 and the dot at 1 lies before it, so the result
    // is "c"; "a/c.txt" also gives "c".
    val start = if (index > -1) index + 1 else 0
    // A dot before the last slash belongs to a directory, not to the file name
    return if (ext <= -1 || ext < start) {
        substring(start)
    } else {
        substring(start, ext)
    }
}

fun String.getFileSize(): Long {
    return try {
        File(this).length()
    } catch (e: Throwable) {
        e.printStackTrace()
        0L
    }
}

fun String.isFileAvailable(): Boolean {
    if (isEmpty()) return false
    return try {
        File(this).isAvailable
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }
}

fun String.isFileUnavailable(): Boolean {
    if (isEmpty()) return false
    return try {
        File(this).isUnavailable
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }
}

fun String.safeURLDecode(): String {
    return try {
        URLDecoder.decode(this, "UTF-8")
    } catch (e: Throwable) {
        // decode throws on malformed percent escapes, and the raw input is then returned
        // unchanged.
        this
    }
}

fun String.toFirstUpperCase(): String {
    // The string needs at least one character, because substring(0, 1) throws on an empty string.
    return substring(0, 1).toUpperCaseDef() + substring(1)
}

fun String.toTextMD5(): String {
    val md5 = EncryptUtils.encryptMD5ToString(this)
    return md5.toUpperCaseDef()
}

fun String.toUpperCaseDef(): String {
    return this.uppercase(Locale.getDefault())
}

fun String.deleteFile(): Boolean = fileDelete()

/**
 * String.deleteFile and this function would both compile to a static deleteFile(String) in the
 * same class, so a different JVM name keeps the two signatures apart.
 */
@JvmName("deleteFileAt")
fun deleteFile(path: String): Boolean = path.fileDelete()

fun String.getFileExtWithDot(): String = getFileExtX()

fun String.getFileNameNoExt(): String = getFileNameLite()

fun String.getFileName(): String = getFileNameFill()

@JvmName("getFileNameOf")
fun getFileName(path: String): String = path.getFileNameFill()

@get:JvmName("fileSizeOf")
val String.fileSize: Long get() = getFileSize()

/*
 * Converts vault albums and media to and from the string appProperties map of a Drive file. The
 * toProperties functions flatten fields into strings, and toAlbum and toMedia read them back with
 * optString, optInt and optLong. srcPath alone is split into numbered chunks by addLongText and
 * joined again by getLongText, so both sides must use the same key. The media name and fileSize
 * come from the DriveFile itself, not from the properties.
 */
package app.cloud

import com.alvato.applock.modules.vault.SAlbum
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.optInt
import com.alvato.support.core.exts.optLong
import com.alvato.support.core.exts.optString
import drive.rest.DriveFile

// Stores a long value as numbered chunks plus a "_c" entry holding the chunk count
fun HashMap<String, String>.addLongText(key: String, value: String) {
    // The chunk size shrinks as the key grows; for "srcPath" it is 112 − (7 + 10) = 95. A
    // 200-character value gives 200 / 95 = 2 with remainder 10, so count is 3.
    val length = 112 - (key.length + 10)
    var count = value.length / length
    if (value.length % length != 0) {
        count += 1
    }
    put("${key}_c", count.toString())

    // With that example, chunks cover [0,95), [95,190) and the last 10 characters from 190; an
    // empty value writes only "_c" with count 0.
    for (i in 0..<count) {
        val start = i * length
        val end = start + length
        put("${key}_${i}", if (end >= value.length) {
            value.substring(start)
        } else {
            value.substring(start, end)
        })
    }
}
fun HashMap<String, String>.getLongText(key: String): String {
    // With no "_c" entry the result is an empty string; a missing chunk adds nothing, and a
    // non-numeric count makes toInt throw.
    return this["${key}_c"]?.let {
        val count = it.toInt()
        buildString {
            repeat(count) {
                append(this@getLongText["${key}_${it}"] ?: "")
            }
        }
    } ?: ""
}

fun DriveFile.toAlbum(): SAlbum {
    val album = SAlbum()
    album.cloudId = this.id
    album.uid = this.appProperties.optString("uid")
    album.type = this.appProperties.optInt("type")
    album.style = this.appProperties.optInt("style")
    album.mode = this.appProperties.optInt("mode")
    album.hotMediaId = this.appProperties.optString("hotMediaId")
    album.password = this.appProperties.optString("password")
    album.lastTime = this.appProperties.optLong("lastTime")
    album.sortId = this.appProperties.optString("sortId")
    album.delState = this.appProperties.optInt("delState")

    // Default albums get an empty name instead of the Drive file name.
    album.name = if (album.isDefault()) "" else this.name
    return album
}
fun DriveFile.toMedia(): SMedia {
    val media = SMedia()
    media.cloudId = this.id
    media.name = this.name
    media.fileSize = this.size
    media.uid = this.appProperties.optString("uid")
    media.albumId = this.appProperties.optString("albumId")
    media.mimeType = this.appProperties.optString("mimeType")
    media.orientation = this.appProperties.optInt("orientation")
    media.width = this.appProperties.optInt("width")
    media.height = this.appProperties.optInt("height")
    media.duration = this.appProperties.optLong("duration")
    media.dateToken = this.appProperties.optLong("dateToken")
    media.attrArtist = this.appProperties.optString("attrArtist")
    media.attrAlbum = this.appProperties.optString("attrAlbum")
    // Read through getLongText because toProperties writes srcPath in chunks with addLongText.
    media.srcPath = this.appProperties.getLongText("srcPath")
    media.srcMd5 = this.appProperties.optString("srcMd5")
    media.srcSize = this.appProperties.optLong("srcSize")
    media.lastTime = this.appProperties.optLong("lastTime")
    media.sortId = this.appProperties.optString("sortId")
    media.delState = this.appProperties.optInt("delState")

    return media
}


fun SAlbum.toProperties(): HashMap<String, String> {
    val properties = HashMap<String, String>()
    properties["uid"] = this.uid
    properties["type"] = this.type.toString()
    properties["style"] = this.style.toString()
    properties["mode"] = this.mode.toString()
    properties["hotMediaId"] = this.hotMediaId
    properties["password"] = this.password
    properties["lastTime"] = this.lastTime.toString()
    properties["sortId"] = this.sortId
    properties["delState"] = this.delState.toString()

    return properties
}

fun SMedia.toProperties(): HashMap<String, String> {
    val properties = HashMap<String, String>()
    properties["uid"] = this.uid
    properties["albumId"] = this.albumId
    properties["mimeType"] = this.mimeType
    properties["orientation"] = this.orientation.toString()
    properties["width"] = this.width.toString()
    properties["height"] = this.height.toString()
    properties["duration"] = this.duration.toString()
    properties["dateToken"] = this.dateToken.toString()
    properties["attrArtist"] = this.attrArtist
    properties["attrAlbum"] = this.attrAlbum
    // Stored as srcPath_c plus srcPath_0, srcPath_1 and so on, instead of one srcPath entry.
    properties.addLongText("srcPath", this.srcPath)
    properties["srcMd5"] = this.srcMd5
    properties["srcSize"] = this.srcSize.toString()
    properties["lastTime"] = this.lastTime.toString()
    properties["sortId"] = this.sortId
    properties["delState"] = this.delState.toString()

    return properties
}

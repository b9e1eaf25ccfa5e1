/*
 * Creates, deletes and reorders vault albums, saves each change through AlbumDao, and converts
 * albums to and from JSON. The three create methods differ only in the type they store. Each takes
 * one current-time reading and uses it for the uid, lastTime and sortId. The cloud helpers copy
 * fields from another album and write to AlbumDao only when the copy method returns true.
 */
package com.alvato.applock.modules.vault

import android.content.Context
import android.graphics.drawable.Drawable
import com.alvato.applock.R
import com.alvato.support.core.exts.getDrawableSafe
import app.media.info.MediaFileHelper
import app.util.FileNameUtils
import d.a.b.b.n.drawable.CenteredDrawable
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

object AlbumHelper {
    val Instance: AlbumHelper get() = this


    /**
     * Stores type 1, which getAlbumIcon maps to the favorite drawable; the album is inserted
     * before it is returned.
     */
    fun createFavoriteAlbum(name: String): SAlbum {
        val newAlbum = SAlbum().apply {
            val now = System.currentTimeMillis()
            uid = FileNameUtils.generateUid(now)
            this.name = name
            type = 1
            style = 0
            lastTime = now
            sortId = lastTime.toString()
        }
        AlbumDao.insert(newAlbum)
        return newAlbum
    }

    fun createPhotoAlbum(name: String): SAlbum {
        val newAlbum = SAlbum().apply {
            val now = System.currentTimeMillis()
            uid = FileNameUtils.generateUid(now)
            this.name = name
            type = 3
            style = 0
            lastTime = now
            sortId = lastTime.toString()
        }
        AlbumDao.insert(newAlbum)
        return newAlbum
    }

    /**
     * Flagging sets delState to 1, resets synState to 0, refreshes lastTime and then updates the
     * row; an album with an empty cloudId is deleted by its uid.
     */
    fun deleteAlbum(album: SAlbum) {
        // Albums that have a cloud copy are only flagged as deleted instead of being removed
        if (album.cloudId.isNotEmpty()) {
            album.apply {
                delState = 1
                synState = 0
                lastTime = System.currentTimeMillis()
            }
            AlbumDao.update(album)
        } else {
            AlbumDao.deleteByUid(album.uid)
        }
    }

    fun createMusicAlbum(name: String): SAlbum {
        val newAlbum = SAlbum().apply {
            val now = System.currentTimeMillis()
            uid = FileNameUtils.generateUid(now)
            this.name = name
            type = 2
            style = 0
            lastTime = now
            sortId = lastTime.toString()
        }
        AlbumDao.insert(newAlbum)
        return newAlbum
    }

    fun classifyMimeType(mimeType: String): String {
        // Images and videos go to the default media album, audio to the default audio album, and
        // any other type, including an empty string, to the default file album.
        return if (MediaFileHelper.isImageFile(mimeType) || MediaFileHelper.isVideoFile(mimeType)) {
            "00001"
        } else if (MediaFileHelper.isAudioFile(mimeType)) {
            "00002"
        } else {
            "00003"
        }
    }

    /**
     * Writes the album only when copyCloudAttrs reports a change, so an unchanged album is not
     * written.
     */
    fun syncCloudAttrs(album: SAlbum, other: SAlbum) {
        if (album.copyCloudAttrs(other)) {
            AlbumDao.update(album)
        }
    }

    /**
     * Gives each non-default album a sortId from a run of consecutive values ending just below the
     * current time, in list order. With 3 albums at time 1000 the run starts at 997, giving 997,
     * 998 and 999 by index. A default album at index 0 keeps its own sortId, but 997 is still used
     * up. All albums, defaults included, are passed to updateLastTime.
     */
    fun sortAlbums(albums: List<SAlbum>) {
        var minSortId = System.currentTimeMillis() - albums.size

        for ((index, album) in albums.withIndex()) {
            if (album.isDefault()) {
                continue
            }
            album.sortId = (index + minSortId).toString()
        }
        AlbumDao.updateLastTime(albums)
    }

    fun syncCloudId(album: SAlbum, other: SAlbum) {
        if (album.copyCloudId(other)) {
            AlbumDao.update(album)
        }
    }

    /**
     * Returns null for any type other than 1 or 2, so callers must handle a missing icon.
     */
    fun getAlbumIcon(ctx: Context, album: SAlbum): Drawable? {
        return when (album.type) {
            2 -> ctx.getDrawableSafe(R.drawable.img_music_cover)
            1 -> CenteredDrawable(
                ctx,
                R.drawable.img_favorite_white_small,
                R.drawable.bg_photo_album_def_rect
            )

            else -> null
        }
    }

    /**
     * A missing key falls back to the opt default, an empty string or 0, so partial JSON still
     * yields an album. The keys match those written by toJson.
     */
    fun fromJson(json: JSONObject): SAlbum {
        val album = SAlbum()
        try {
            album.uid = json.optString("uid")
            album.cloudId = json.optString("cloudId")
            album.name = json.optString("name")
            album.type = json.optInt("type")
            album.style = json.optInt("style")
            album.mode = json.optInt("mode")
            album.hotMediaId = json.optString("hotMediaId")
            album.lastTime = json.optLong("lastTime")
            album.sortId = json.optString("sortId")
            album.password = json.optString("password")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return album
    }

    /**
     * album is the source album. If a moved media is its cover, the cover is cleared and the album
     * is saved before that media. Every media gets a fresh lastTime and is saved one at a time.
     */
    fun moveMediasTo(album: SAlbum, medias: List<SMedia>, dstAlbumId: String) {
        for (media in medias) {
            media.apply {
                albumId = dstAlbumId
                if (album.hotMediaId == media.uid) {
                    album.hotMediaId = ""
                    album.lastTime = System.currentTimeMillis()
                    AlbumDao.update(album)
                }
            }
            media.lastTime = System.currentTimeMillis()
            VaultMediaHelper.saveChangedMedia(media)
        }
    }

    fun fillCloudIdFrom(album: SAlbum, other: SAlbum){
        if (album.fillCloudId(other)) {
            AlbumDao.update(album)
        }
    }

    /**
     * Moves the item at fromPosition to toPosition by adjacent swaps, so the items in between each
     * shift by one place. Moving 1 to 3 in [A,B,C,D] gives [A,C,D,B], and equal positions change
     * nothing. The list must support set, because Collections.swap writes through it.
     */
    fun moveAlbumPosition(
        albums: List<SAlbum>,
        fromPosition: Int,
        toPosition: Int
    ) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(albums, i, i+1)
            }
        } else {
            for (i in fromPosition downTo toPosition+1) {
                Collections.swap(albums, i, i-1)
            }
        }
    }

    /**
     * Clears synState only for an album with a cloud copy, but writes the album in every case.
     */
    fun markSynced(album: SAlbum) {
        if (album.cloudId.isNotEmpty()) {
            album.synState = 0
        }
        AlbumDao.update(album)
    }

    /**
     * Writes the same keys that fromJson reads, so the two round-trip an album.
     */
    @Throws(JSONException::class)
    fun toJson(album: SAlbum): JSONObject {
        val json = JSONObject().apply {
            put("uid", album.uid)
            put("cloudId", album.cloudId)
            put("name", album.name)
            put("type", album.type)
            put("style", album.style)
            put("mode", album.mode)
            put("hotMediaId", album.hotMediaId)
            put("password", album.password)
            put("lastTime", album.lastTime)
            put("sortId", album.sortId)
        }
        return json
    }
}

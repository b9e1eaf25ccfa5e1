/*
 * Models a vault album: its uid, type, display style, counts, cover media and cloud-sync state,
 * with factory functions for the three default albums. Most companion factories build a new
 * instance on each call, while empty and empty() return one shared instance. Identity rests only
 * on uid: equals and hashCode use it, isUnavailable checks whether it is empty, and isDefault
 * compares it with the three default uids. The copy and fill methods merge cloud fields from
 * another album and each return a Boolean, and the cover is resolved through MediaDao or AlbumDao.
 */
package com.alvato.applock.modules.vault

import android.content.Context
import android.text.format.Formatter
import androidx.annotation.Keep
import com.alvato.applock.R

@Keep
class SAlbum {

    companion object {
        /**
         * Used as the sortId by all three default-album factories.
         */
        const val ZERO = "0000000000000"

        const val TYPE_MEDIA = 1
        const val TYPE_AUDIO = 2
        const val TYPE_FILE = 3

        const val UID_MEDIA_DEFAULT = "00001"
        const val UID_AUDIO_DEFAULT = "00002"
        const val UID_FILE_DEFAULT = "00003"

        const val STYLE_GROUP = 0                   //分组流 0:默认
        const val STYLE_GRID = 1                    //网格流
        const val STYLE_LINEAR = 2                  //线性流

        /**
         * One instance shared by empty and empty(); the create functions below build new ones
         * instead.
         */
        private val EMPTY = SAlbum()

        val empty: SAlbum
            get() = EMPTY

        fun empty(): SAlbum = EMPTY

        /** A fresh album with an empty uid, not the shared empty instance. */
        fun createEmpty(): SAlbum = SAlbum()

        fun create(): SAlbum = SAlbum()

        fun defaultMediaAlbum(): SAlbum = createMediaAlbum()

        fun defaultAudioAlbum(): SAlbum = createAudioAlbum()

        fun defaultFileAlbum(): SAlbum = createFileAlbum()

        /** For a batch whose items each name their own album (MediaInfo.albumName). */
        fun mixedAlbum(): SAlbum = SAlbum()

        /** Stands for "all media, no album chosen"; equals() compares uids, so any album with an empty uid matches it. */
        val allMediaSentinel: SAlbum = SAlbum()

        fun createMediaAlbum(): SAlbum {
            return SAlbum().apply {
                this.uid = UID_MEDIA_DEFAULT
                this.type = TYPE_MEDIA
                this.lastTime = System.currentTimeMillis()
                this.sortId = ZERO
            }
        }

        fun createAudioAlbum(): SAlbum {
            return SAlbum().apply {
                this.uid = UID_AUDIO_DEFAULT
                this.type = TYPE_AUDIO
                this.lastTime = System.currentTimeMillis()
                this.sortId = ZERO
            }
        }

        fun createFileAlbum(): SAlbum {
            return SAlbum().apply {
                this.uid = UID_FILE_DEFAULT
                this.type = TYPE_FILE
                this.lastTime = System.currentTimeMillis()
                this.sortId = ZERO
            }
        }
    }

    /**
     * The only input to equals and hashCode, and also checked by isUnavailable and isDefault.
     */
    var uid: String = ""                         //唯一标识 必传
    var cloudId: String = ""                     //云端id
    var type: Int = 0                            //类型 1:Media 2:Audio 3:File
    var mode: Int = 0
    var lastTime: Long = 0
    var name: String = ""                        //名称
    var password: String = ""                    //密码
    var sortId: String = ""                      //排序id
    var role: Int = 0
    var style: Int = 0                           //流 0:分组 1:网格 2:线性

    var mediaCount: Int = 0                      //图片总数
    var mediaBytes: Long = 0

    var hotMediaId: String = ""                  //当前专辑封面id
    var hotMedia: SMedia = SMedia.empty()     //当前专辑封面

    var fitState: Int = 0

    //同步状态
    var synState: Int = 0

    fun isSynced(): Boolean {
        return this.synState != 0
    }

    /**
     * Copies cloudId and synState together when either one differs, and returns true; for example,
     * equal cloudIds with synState 0 versus 1 still copy both fields.
     */
    fun copyCloudAttrs(other: SAlbum): Boolean {
        return if (this.cloudId != other.cloudId || this.synState != other.synState) {
            this.cloudId = other.cloudId
            this.synState = other.synState
            true
        } else {
            false
        }
    }

    fun copyCloudId(other: SAlbum): Boolean {
        return if (this.cloudId != other.cloudId) {
            this.cloudId = other.cloudId
            true
        } else {
            false
        }
    }

    /**
     * Albums with equal uids are equal whatever their other fields hold, so all albums with an
     * empty uid equal one another.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is SAlbum) {
            return other.uid == this.uid
        }

        return false
    }

    fun isUnavailable(): Boolean {
        return this.uid.isEmpty()
    }

    override fun hashCode(): Int {
        return this.uid.hashCode()
    }

    fun isDefault(): Boolean {
        return this.uid == UID_MEDIA_DEFAULT
                || this.uid == UID_AUDIO_DEFAULT
                || this.uid == UID_FILE_DEFAULT
    }

    val isLinearFlow: Boolean
        get() = this.style == STYLE_LINEAR

    val isEmptyList: Boolean
        get() = this.mediaCount == 0

    val isMedia: Boolean
        get() = this.type == TYPE_MEDIA

    val isAudio: Boolean
        get() = this.type == TYPE_AUDIO

    var delState: Int = 0               //删除状态 0:默认 1:删除
    val isDeleted: Boolean
        get() = this.delState != 0

    fun getName(ctx: Context): String {
        return if (isDefault()) {
            ctx.getString(R.string.defaults)
        } else {
            name
        }
    }

    val countText: String
        get() = "$mediaCount"

    /**
     * For example, 12 items give "12 · " followed by the platform's locale-formatted byte size.
     */
    fun formatSummary(ctx: Context): String {
        return "$mediaCount · " + Formatter.formatFileSize(ctx, mediaBytes)
    }

    /**
     * Looks up the cover by hotMediaId when one is set, and stops if the result is not equal to
     * SMedia.empty(); otherwise it falls back to the album's latest media, or to the empty media
     * when there is none.
     */
    fun obtainHotMedia() {
        if (this.hotMediaId.isNotEmpty()) {
            hotMedia = MediaDao.findByUid(this.hotMediaId) ?: SMedia.empty()
        }

        if (this.hotMedia != SMedia.empty()) return

        this.hotMedia = MediaDao.getLatestInAlbum(this.uid) ?: SMedia.empty()
        return
    }

    /**
     * Changes nothing when AlbumDao finds no cover for this uid.
     */
    fun reloadHotMedia() {
        AlbumDao.hotMediaByUid(this.uid)?.let {
            this.hotMediaId = it.uid
            this.hotMedia = it
        }
    }

    /**
     * Fills cloudId only while it is empty and then returns true, even when the other album's
     * cloudId is empty too.
     */
    fun fillCloudId(other: SAlbum): Boolean {
        return if (this.cloudId.isEmpty()) {
            this.cloudId = other.cloudId
            true
        } else {
            false
        }
    }
}

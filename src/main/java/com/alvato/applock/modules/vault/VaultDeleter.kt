/*
 * Deletes a queued set of vault media in the background and reports progress to registered
 * listeners. Callers load the queue and the target album with startDelete or startDeleteAll.
 * onRelease then starts a coroutine that deletes the items one by one until cancelFlag is set or
 * one fails, and it reports completion on the main thread. finishCount counts the successes, and
 * isAllDeleted compares it with the queue size. With autoDelete set, the album itself is deleted
 * once its queue is fully deleted.
 */
package com.alvato.applock.modules.vault

import android.os.SystemClock
import androidx.annotation.WorkerThread
import com.alvato.support.core.exts.nextSafe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.broadcast.LocalBroadcaster
import app.base.BaseHandler

class VaultDeleter private constructor(): VaultTaskBase() {

    companion object {
        val instance: VaultDeleter by lazy { VaultDeleter() }

        @JvmName("obtainInstance") fun getInstance(): VaultDeleter = instance
    }

    private val medias by lazy { mutableListOf<SMedia>() }
    private val listeners by lazy { mutableListOf<DeleteListener>() }
    private var autoDelete = false

    override fun onPrepare() {
        super.onPrepare()

        finishCount = 0
        album = SAlbum.empty()
        medias.clear()
    }

    override fun onRelease() {
        super.onRelease()

        cancelFlag.set(false)

        listeners.forEach {
            it.onDeleteCancelled()
        }

        // Waits 500 ms, then deletes each queued media on an IO thread. The first non-zero result
        // is posted to listeners and stops the loop, leaving the later items in place. A null from
        // nextSafe also ends the loop.
        GlobalScope.launch(Dispatchers.IO) {
            delay(500)
            val iterator = medias.iterator()
            while (!cancelFlag.get() && iterator.hasNext()) {
                val media = iterator.nextSafe() ?: break
                val ret = deleteMedia(media)
                if (cancelFlag.get()) {
                    break
                } else if (ret != 0) {
                    BaseHandler.handlerOf(this@VaultDeleter).post {
                        listeners.forEach { listener ->
                            listener.onDeleteError(ret)
                        }
                    }
                    break
                }
            }
            // Runs on the main thread whether the loop finished, broke or was cancelled.
            withContext(Dispatchers.Main) {
                finishDeleted()
                LocalBroadcaster.sendDeleteFinish()
                listeners.forEach {
                    it.onDeleteFinished(isAllDeleted())
                }
            }
        }
    }

    private fun finishDeleted() {
        // Deletes the album only when every queued media succeeded; an empty queue also counts as
        // all deleted.
        if (autoDelete && isAllDeleted()) {
            AlbumHelper.deleteAlbum(album)
            LocalBroadcaster.sendAlbumChanged(album.uid, 102)
        }
    }

    // Returns 0 on success and -1 on failure
    @WorkerThread
    private fun deleteMedia(media: SMedia): Int {
        // ret becomes 0 once the files are removed and the media is marked, so a throw in a later
        // step still returns 0. If the deleted media was the album's cover, the cover is cleared
        // and the album is saved.
        var ret = -1
        try {
            media.deleteAllFile(context)
            VaultMediaHelper.markMediaDeleted(media)

            media.aptState = -5
            ret = 0
            finishCount += 1
            notifyMediaDeleted(media)

            if (album.hotMediaId == media.uid) {
                album.hotMediaId = ""
                album.lastTime = System.currentTimeMillis()
                AlbumHelper.markSynced(album)
            }
            SystemClock.sleep(50)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return ret
    }

    private fun notifyMediaDeleted(media: SMedia) {
        BaseHandler.handlerOf(this).post {
            listeners.forEach {
                it.onMediaDeleted(media)
            }
        }
    }

    /**
     * Ignores a listener that is already registered, so each listener is notified once per event.
     */
    fun addListener(callback: DeleteListener) {
        if (listeners.contains(callback)) {
            return
        }
        listeners.add(callback)
    }

    fun removeListener(callback: DeleteListener) {
        listeners.remove(callback)
    }

    fun startDelete(albumId: String, media: SMedia, autoDelete: Boolean = false) {
        medias.clear()
        medias.add(media)
        finishCount = 0
        album = AlbumDao.findByUid(albumId) ?: SAlbum.empty()
        this.autoDelete = autoDelete
    }

    /**
     * Replaces any earlier queue and resets finishCount; an unknown albumId leaves an empty album.
     */
    fun startDeleteAll(albumId: String, medias: List<SMedia>, autoDelete: Boolean = false) {
        this.medias.clear()
        this.medias.addAll(medias)
        finishCount = 0
        album = AlbumDao.findByUid(albumId) ?: SAlbum.empty()
        this.autoDelete = autoDelete
    }

    /**
     * Returns a new list, so changes made by the caller don't affect the queue.
     */
    fun getMediaSnapshot(): List<SMedia> {
        val snapshot = mutableListOf<SMedia>()
        snapshot.addAll(medias)
        return snapshot
    }

    fun isAllDeleted(): Boolean {
        return medias.size == finishCount
    }

    interface DeleteListener {
        fun onDeleteCancelled()

        fun onMediaDeleted(media: SMedia)

        fun onDeleteError(ret: Int)

        fun onDeleteFinished(isAllDeleted: Boolean)
    }
}

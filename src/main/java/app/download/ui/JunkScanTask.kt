/*
 * Connects FileScanner's scan callbacks to a DownloadCallback. Each override first runs the
 * superclass behavior, then hands its data to one listener method through handler, so listener
 * calls run in the order they were posted. start() clears cancelFlag, runs scan() on the IO
 * dispatcher from a coroutine started on Main, and sets the flag again once scan() returns.
 */
package app.download.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JunkScanTask(context: Context) : FileScanner(context) {
    var listener: DownloadCallback? = null

    override fun onApksSorted(apks: List<FileItem>) {
        super.onApksSorted(apks)
        handler.post {
            // Listener calls are posted to the handler, not made on the scanning
            // thread. The listener is read when the post runs, so a null listener then skips the
            // call.
            listener?.onItemsFailed(apks)
        }
    }

    override fun onImagesFound(fileList: List<FileItem>) {
        super.onImagesFound(fileList)
        handler.post {
            listener?.onItemsDone(fileList)
        }
    }

    override fun onItemAdded() {
        super.onItemAdded()
        handler.post {
            // totalSize is read when the posted block runs, not when onItemAdded is called, so
            // additions made in between may already be counted.
            listener?.onProgressChanged(totalSize)
        }
    }

    override fun onScanFinished() {
        super.onScanFinished()
        handler.post {
            listener?.onAllFinished()
        }
    }

    override fun onFoldersSorted(folders: List<FileItem>) {
        super.onFoldersSorted(folders)
        handler.post {
            listener?.onItemsAdded(folders)
        }
    }

    override fun onVideosFound(fileList: List<FileItem>) {
        super.onVideosFound(fileList)
        handler.post {
            listener?.onItemsRemoved(fileList)
        }
    }

    override fun start() {
        super.start()
        // 重置取消标志
        cancelFlag.set(false)

        // 启动扫描协程
        GlobalScope.launch(Dispatchers.Main) {
            // The outer coroutine waits here until scan() finishes; if scan() throws, the line
            // after this block is skipped and the flag stays false.
            withContext(Dispatchers.IO){
                scan()
            }

            // 更新扫描状态
            cancelFlag.set(true)
        }
    }

}

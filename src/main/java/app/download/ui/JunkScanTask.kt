package app.download.ui

import android.content.Context
import app.base.handlerOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JunkScanTask(context: Context) : FileScanner(context) {
    var listener: DownloadCallback? = null

    override fun onApksSorted(apks: MutableList<FileItem>) {
        super.onApksSorted(apks)
        handlerOf().post {
            // Listener calls are posted to the handler from handlerOf(), not made on the scanning
            // thread. The listener is read when the post runs, so a null listener then skips the
            // call.
            listener?.onItemsFailed(apks)
        }
    }

    override fun onImagesFound(fileList: MutableList<FileItem>) {
        super.onImagesFound(fileList)
        handlerOf().post {
            listener?.onItemsDone(fileList)
        }
    }

    override fun onItemAdded() {
        super.onItemAdded()
        handlerOf().post {
            listener?.onProgressChanged(totalSize)
        }
    }

    override fun onScanFinished() {
        super.onScanFinished()
        handlerOf().post {
            listener?.onAllFinished()
        }
    }

    override fun onFoldersSorted(folders: MutableList<FileItem>) {
        super.onFoldersSorted(folders)
        handlerOf().post {
            listener?.onFoldersSorted(folders)
        }
    }

    override fun onVideosFound(fileList: MutableList<FileItem>) {
        super.onVideosFound(fileList)
        handlerOf().post {
            listener?.onItemsRemoved(fileList)
        }
    }

    override fun onStop() {
        super.onStop()
        // 重置取消标志
        cancelFlag.set(false)

        // 启动扫描协程
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO){
                scanAll()
            }

            // 更新扫描状态
            cancelFlag.set(true)
        }
    }

}

/*
 * Copies files and reads or writes text and bytes on the local file system, and walks directory
 * trees to list or total their files. The two copy methods share one loop shape: they check for
 * cancellation before each read, write each chunk as it arrives, flush, and delete the target if
 * the copy is cancelled or fails. flattenPaths uses collectFiles to recurse into folders, and
 * getSize recurses the same way to add up file lengths. Each stream is closed in a finally block,
 * so early returns and exceptions also release it.
 */
package app.util

import com.alvato.support.core.exts.getFileExtX
import com.alvato.support.core.exts.safeClose
import com.alvato.support.core.exts.mkdirsParent
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader

object FileUtils3 {
    /**
     * 复制文件，可通过 isCancelled 取消，并回调进度
     * 错误码：1 已取消，2 源文件不存在，3 复制出错
     */
    fun copyFileWithProgress(
        srcPath: String,
        dstPath: String,
        onProgress: ((progress: Long, total: Long) -> Unit)?,
        onComplete: (() -> Unit)?,
        onError: ((code: Int) -> Unit)?,
        isCancelled: (() -> Boolean)?
    ) {
        // Treats a null isCancelled callback as never cancelled, so callers may omit it.
        val cancelledCheck: () -> Boolean = {
            isCancelled?.invoke() == true
        }

        val sfile = File(srcPath)
        // A missing source is reported as code 2 before any target file or folder is touched.
        if (!sfile.exists()) {
            onError?.invoke(2)
            return
        }

        val dfile = File(dstPath)
        dfile.mkdirsParent()

        var inputStream: BufferedInputStream? = null
        var outputStream: BufferedOutputStream? = null

        try {
            inputStream = BufferedInputStream(FileInputStream(sfile))
            outputStream = BufferedOutputStream(FileOutputStream(dfile))
            // Reads in 512 KiB chunks; onProgress fires once per chunk, so a 1.2 MiB file gives
            // three calls, with done values of 524288, 1048576 and then the full length.
            val buffer = ByteArray(512 * 1024)
            val totalLength = sfile.length()
            var doneLength = 0L
            while (true) {
                // Cancellation is polled before every read, so it can stop the copy at most one
                // chunk late; the partial target is deleted and code 1 is reported, and the
                // finally block still closes both streams.
                if (cancelledCheck()) {
                    dfile.delete()
                    onError?.invoke(1)
                    return
                }

                val readLength = inputStream.read(buffer)
                if (readLength == -1) {
                    break
                }

                outputStream.write(buffer, 0, readLength)
                doneLength += readLength

                onProgress?.invoke(doneLength, totalLength)
            }
            outputStream.flush()

            // totalLength is taken once before the loop, so onComplete runs only when at least
            // that many bytes were copied; if nothing was read, both values are 0 and it still
            // fires.
            if (doneLength >= totalLength) {
                onComplete?.invoke()
            }
        } catch (e: Exception) {
            dfile.delete()
            onError?.invoke(3)
            return
        } finally {
            inputStream.closeQuietly()
            outputStream.closeQuietly()
        }

    }

    /**
     * 复制文件，文件过大时，可以通过 isCancel 来取消
     *
     * @param source   源文件路径
     * @param target   目标文件路径
     * @param isCancel 取消任务的标志
     */
    fun copyFileCancelable(source: String, target: String, isCancel: (() -> Boolean)? = null): Boolean {
        // Stays false unless the loop ends by reaching the end of the source.
        var r = false

        val srcFile = File(source)
        val dstFile = File(target)
        var bos: BufferedOutputStream? = null
        var bis: BufferedInputStream? = null
        try {
            // Set to true only by cancellation; reaching the end of the stream leaves it false,
            // which is what marks a finished copy below.
            var isFinished = false
            dstFile.mkdirsParent()
            // A missing source throws here and is handled by the catch below, so the method
            // returns false.
            bis = BufferedInputStream(FileInputStream(srcFile))
            bos = BufferedOutputStream(FileOutputStream(dstFile))

            val bufferReadSource = ByteArray(1024 * 64)
            var readSize = 0
            while (!isFinished) {
                if (isCancel?.invoke() == true) {
                    isFinished = true
                    break
                }

                readSize = bis.read(bufferReadSource, 0, bufferReadSource.size)
                if (readSize == -1) {
                    isFinished = false
                    break
                }

                bos.write(bufferReadSource, 0, readSize)
            }

            bos.flush()

            // A cancelled copy is flushed and then deleted, so the caller never sees a partial
            // target.
            if (isFinished) {
                dstFile.delete()
            } else {
                r = true
            }

        } catch (e: Throwable) {
            // Any Throwable is logged, removes the target and leaves the result false.
            e.printStackTrace()
            dstFile.delete()
        } finally {
            if (bis != null) {
                bis.safeClose()
            }
            if (bos != null) {
                bos.safeClose()
            }
        }

        return r
    }

    /**
     *  将传入的文件列表中的所有文件夹结构平铺开来，替换为文件列表
     */
    fun flattenPaths(paths: List<String>): List<String> {
        val result = mutableListOf<String>()

        paths.forEach { path ->
            val file = File(path)
            if (file.isDirectory) {
                collectFiles(result, file)
            } else {
                result.add(path)
            }
        }

        return result
    }


    /**
     * 将目录，转换成文件列表
     *
     * @param result 文件列表
     * @param file   目录文件
     */
    fun collectFiles(result: MutableList<String>, file: File) {
        // A folder that cannot be listed gives null, which is treated as empty so it adds nothing.
        val files = file.listFiles() ?: arrayOf<File>()
        for (item in files) {
            if (item.isDirectory) {
                // Recurses depth-first into subfolders; only non-folder entries are added, so
                // empty folders leave no trace.
                collectFiles(result, item) //递归调用
            } else {
                result.add(item.absolutePath)
            }
        }
    }

    /**
     * 读取文件到字符串中
     *
     * @param filePath 文件路径
     */
    fun readText(filePath: String): String? {
        var result: String? = null
        var reader: BufferedReader? = null

        try {
            // Decodes with the platform default charset and reads the whole file into memory.
            reader = BufferedReader(InputStreamReader(FileInputStream(filePath)))
            // Any failure, including a missing file, leaves the result null.
            result = reader.readText()
        } catch (ignore: Throwable) {
        } finally {
            if (reader != null) {
                reader.safeClose()
            }
        }

        return result
    }

    /**
     * 替换文件名
     *
     * @param filePath
     * @param newName 文件名（不包含路径）
     * @return 完整路径名（包含路径）
     */
    fun replaceFileName(filePath: String, newName: String): String {
        // Keeps the original folder and appends whatever getFileExtX returns for the original
        // path; a bare name such as "c.txt" has no parent, so the result starts with the
        // separator.
        return "${File(filePath).parent ?: ""}${File.separator}${newName}${filePath.getFileExtX()}"
    }

    fun getSize(file: File): Long {
        return if (file.isDirectory) {
            // Adds file lengths recursively; a folder that cannot be listed counts as 0.
            file.listFiles()?.sumOf { getSize(it) } ?: 0L
        } else {
            file.length()
        }
    }

    /**
     * 写字符串到文件中
     *
     * @param string   字符串内容
     * @param savePath 保存的路径
     */
    fun writeText(string: String, savePath: String): Boolean {
        var result = false
        var writer: BufferedWriter? = null

        try {
            // Creates the File and calls mkdirsParent on it before the writer opens it.
            val file = File(savePath).apply { mkdirsParent() }

            // FileWriter truncates an existing file and encodes with the platform default charset.
            writer = BufferedWriter(FileWriter(file))
            writer.write(string)

            // Set before the finally-block close, so data still buffered when close fails is not
            // reflected in the result.
            result = true
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            if (writer != null) {
                writer.safeClose()
            }
        }

        return result
    }

    fun writeBytes(bytes: ByteArray, savePath: String): Boolean {
        var result = false
        var file: File? = null
        var fos: FileOutputStream? = null

        try {
            file = File(savePath)
            file.mkdirsParent()
            fos = FileOutputStream(file)
            fos.write(bytes)
            fos.flush()
            result = true
        } catch (e: Exception) {
            // A failed write deletes whatever was partly written and returns false.
            file?.delete()
        } finally {
            if (fos != null) {
                fos.safeClose()
            }
        }

        return result
    }

    /**
     * Only IOException is caught and logged; other exceptions from close still propagate.
     */
    private fun Closeable?.closeQuietly() {
        try {
            this?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


}

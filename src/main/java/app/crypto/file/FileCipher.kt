/*
 * Reads and writes a container in which a length header, a carriage return, a plain text block and
 * an AES-encrypted binary block come before a body that is encrypted page by page. Encrypting
 * writes that prefix, then encrypts each 1 MiB page of the source on its own with the same key and
 * IV. Decrypting builds an AesHeader from the header bytes, skips the text and binary blocks, and
 * decrypts the body in ciphertext pages of DEFAULT_READER_SIZE into memory, a Bitmap or a file.
 * Smaller helpers read just the text block, the binary block or the body position.
 */
package app.crypto.file

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.blankj.utilcode.util.EncryptUtils
import com.alvato.support.core.exts.readBest
import com.alvato.support.core.exts.readHeaderBytes
import com.alvato.support.core.exts.skipBest
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * Holds no mutable state beyond a constant, and every method opens and closes its own streams, so
 * each call is independent.
 */
object FileCipher {

    /**
     * Size of one ciphertext page: a full 1 MiB plaintext page is a multiple of 16, so PKCS7
     * padding adds a whole block, giving 1048576 + 16 = 1048592. Decryption must read pages of
     * exactly this size to split the body where encryption split it.
     */
    private const val DEFAULT_READER_SIZE = 1024 * 1024 + 16

    /**
     * 从指定的文件中读取加密的数据，并解密成字节数组
     */
    @JvmStatic
    fun decryptFileToBytes(key: ByteArray, iv: ByteArray, srcPath: String): ByteArray? {
        // Returns the whole decrypted body in memory, or null when the file is missing or any step
        // throws; the text and binary blocks are not part of the result.
        val srcFile = File(srcPath)
        if (!srcFile.exists()) {
            return null
        }

        var inputStream: BufferedInputStream? = null
        var outputStream: ByteArrayOutputStream? = null

        try {
            inputStream = BufferedInputStream(FileInputStream(srcFile))
            outputStream = ByteArrayOutputStream()
            // The header gives the lengths of the prefix blocks after it; skipping textAndByteLen
            // bytes leaves the stream at the first ciphertext page.
            val header = AesHeader(inputStream.readHeaderBytes())
            val totalLen = header.totalLen()
            inputStream.skipBest(header.textAndByteLen().toLong())

            // The body length is the file size minus the header's totalLen. Example: a 2.5 MiB
            // source encrypts to pages of 1048592, 1048592 and 524304 bytes, so byteAvailable is
            // 2621488.
            var byteAvailable = srcFile.length() - totalLen
            var offset = 0L
            var byteRead = DEFAULT_READER_SIZE

            val byteArray = ByteArray(DEFAULT_READER_SIZE)

            while (offset < byteAvailable) {
                // 判断剩余可读数量大于缓存数组大小
                if (byteAvailable - offset >= DEFAULT_READER_SIZE) {
                    byteRead = DEFAULT_READER_SIZE
                } else {
                    // Only the last page is shorter, and the Long remainder fits in Int because
                    // here it is below DEFAULT_READER_SIZE.
                    byteRead = (byteAvailable - offset).toInt()
                }
                inputStream.read(byteArray, 0, byteRead)
                offset += byteRead

                // Each page is an independent CBC message with the same key and IV, so a short
                // final page is copied to an exact-size array before decryption; in the example
                // the third page is 524304 bytes and yields 524288.
                if (byteRead < DEFAULT_READER_SIZE) {
                    val trimArray = ByteArray(byteRead)
                    System.arraycopy(byteArray, 0, trimArray, 0, byteRead)
                    val decrypted = EncryptUtils.decryptAES(
                        trimArray,
                        key,
                        "AES/CBC/PKCS7Padding",
                        iv
                    )
                    outputStream.write(decrypted)
                } else {
                    // A full page decrypts to exactly 1 MiB because encryption padded it with one
                    // whole block.
                    val decrypted = EncryptUtils.decryptAES(
                        byteArray,
                        key,
                        "AES/CBC/PKCS7Padding",
                        iv
                    )
                    outputStream.write(decrypted)
                }
            }
            outputStream.flush()
            // finally still closes both streams before this value is returned; the bytes are
            // already copied out of the ByteArrayOutputStream.
            return outputStream.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            closeQuietly(inputStream)
            closeQuietly(outputStream)
        }
        return null
    }

    @JvmStatic
    fun decryptBitmap(key: ByteArray, iv: ByteArray, srcPath: String, options: BitmapFactory.Options?): Bitmap? {
        // Decodes the whole decrypted body as an image and returns null when decryption fails or
        // BitmapFactory cannot decode the bytes; options may be null for default decoding.
        decryptFileToBytes(key, iv, srcPath)?.run {
            return BitmapFactory.decodeByteArray(this, 0, this.size, options)
        }
        return null
    }

    /**
     * 解密文件
     */
    fun decryptFile(
        key: ByteArray,    // 秘钥
        iv: ByteArray,  // 初始化向量
        srcPath: String,    // 加密文件地址
        dstPath: String,    // 解密后保存的文件地址
        onPageRefresh: ((curBytes: Long, totalBytes: Long) -> Unit)? = null,  // 更新进度
        onSuccess: (() -> Unit)? = null,                            // 保存成功
        onFailure: ((failure: Int) -> Unit)? = null,                 // 失败回调
        onCancel: (() -> Boolean)? = null,
    ) {
        // Failure codes: 2 when the source is missing, 1 when onCancel asks to stop, 3 when any
        // step throws; in the last two cases the output file is deleted.
        val srcFile = File(srcPath)
        if (!srcFile.exists()) {
            onFailure?.invoke(2)
            return
        }
        val dstFile = File(dstPath)
        dstFile.mkdirsParent()
        var inputStream: BufferedInputStream? = null
        var outputStream: BufferedOutputStream? = null

        try {
            inputStream = BufferedInputStream(FileInputStream(srcFile))
            outputStream = BufferedOutputStream(FileOutputStream(dstFile))

            val header = AesHeader(inputStream.readHeaderBytes())
            val totalLen = header.totalLen()
            inputStream.skipBest(header.textAndByteLen().toLong())

            // Same body split as decryptFileToBytes: the file size minus the header's totalLen.
            var byteAvailable = srcFile.length() - totalLen
            var offset = 0L
            var byteRead = DEFAULT_READER_SIZE

            val byteArray = ByteArray(DEFAULT_READER_SIZE)

            while (offset < byteAvailable) {
                // Cancellation is polled once per page, so a request takes effect only between
                // pages of up to DEFAULT_READER_SIZE bytes.
                if (onCancel?.invoke() == true) {
                    dstFile.delete()
                    onFailure?.invoke(1) // 取消
                    // Breaking leaves offset below byteAvailable, which keeps onSuccess from
                    // running after a cancel.
                    break
                }
                // 判断剩余可读数量大于缓存数组大小
                if (byteAvailable - offset >= DEFAULT_READER_SIZE) {
                    byteRead = DEFAULT_READER_SIZE
                } else {
                    byteRead = (byteAvailable - offset).toInt()
                }
                inputStream.read(byteArray, 0, byteRead)
                offset += byteRead

                if (byteRead < DEFAULT_READER_SIZE) {
                    val trimArray = ByteArray(byteRead)
                    System.arraycopy(byteArray, 0, trimArray, 0, byteRead)
                    val decrypted = EncryptUtils.decryptAES(
                        trimArray,
                        key,
                        "AES/CBC/PKCS7Padding",
                        iv
                    )
                    outputStream.write(decrypted)
                } else {
                    val decrypted = EncryptUtils.decryptAES(
                        byteArray,
                        key,
                        "AES/CBC/PKCS7Padding",
                        iv
                    )
                    outputStream.write(decrypted)
                }
                // Progress counts ciphertext bytes: for the 2.5 MiB example the calls are
                // (1048592, 2621488), (2097184, 2621488) and (2621488, 2621488).
                onPageRefresh?.invoke(offset, byteAvailable)
            }
            outputStream.flush()

            // True only when every page was processed; an empty body, with byteAvailable 0, skips
            // the loop and still counts as success.
            if (offset >= byteAvailable) {
                onSuccess?.invoke()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            dstFile.delete()
            onFailure?.invoke(3)
        } finally {
            closeQuietly(inputStream)
            closeQuietly(outputStream)
        }
    }

    /**
     * Fills buffer up to size by repeating read, since one read may return fewer bytes than asked.
     * Returns the count actually read, which is less than size only when the stream ended, and 0
     * when it was already at its end.
     */
    private fun readPage(input: InputStream, buffer: ByteArray, size: Int): Int {
        var total = 0
        while (total < size) {
            val n = input.read(buffer, total, size - total)
            if (n < 0) break
            total += n
        }
        return total
    }

    /**
     * Closes with any IOException logged instead of thrown, so a close failure in a finally block
     * cannot replace the method's result or exception.
     */
    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Decrypts one complete AES/CBC/PKCS7 message; any Throwable, such as one from a wrong key or
     * bad padding, is logged and gives null.
     */
    fun decryptBytes(key: ByteArray, iv: ByteArray, bytes: ByteArray): ByteArray? {
        try {
            return EncryptUtils.decryptAES(
                bytes,
                key,
                "AES/CBC/PKCS7Padding",
                iv
            )
        } catch (error: Throwable) {
            error.printStackTrace()
        }
        return null
    }

    /**
     * Stream form of decryptFileToBytes: the body length is unknown, so pages are read until the
     * stream ends instead of being counted against a total. The caller's stream is wrapped and
     * closed here.
     */
    fun decryptStream(key: ByteArray, iv: ByteArray, ins: InputStream): ByteArray? {
        var inputStream: BufferedInputStream? = null
        var outputStream: ByteArrayOutputStream? = null

        try {
            inputStream = BufferedInputStream(ins)
            outputStream = ByteArrayOutputStream()
            val header = AesHeader(inputStream.readHeaderBytes())
            header.totalLen()
            inputStream.skipBest(header.textAndByteLen().toLong())

            var byteRead = DEFAULT_READER_SIZE

            val byteArray = ByteArray(DEFAULT_READER_SIZE)

            while (true) {
                // 按页读取直到流结束
                byteRead = readPage(inputStream, byteArray, DEFAULT_READER_SIZE)
                // A full page of DEFAULT_READER_SIZE bytes means more may follow; a short page can
                // only be the last one, because readPage returns less than the size only at end of
                // stream.
                if (byteRead <= 0) break

                if (byteRead < DEFAULT_READER_SIZE) {
                    val trimArray = ByteArray(byteRead)
                    System.arraycopy(byteArray, 0, trimArray, 0, byteRead)
                    val decrypted = EncryptUtils.decryptAES(
                        trimArray,
                        key,
                        "AES/CBC/PKCS7Padding",
                        iv
                    )
                    outputStream.write(decrypted)
                } else {
                    val decrypted = EncryptUtils.decryptAES(
                        byteArray,
                        key,
                        "AES/CBC/PKCS7Padding",
                        iv
                    )
                    outputStream.write(decrypted)
                }
            }
            outputStream.flush()
            return outputStream.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            closeQuietly(inputStream)
            closeQuietly(outputStream)
        }
        return null
    }

    /**
     * Expects Base64 text of one ciphertext message; the decrypted bytes are read as UTF-8,
     * Kotlin's default for String(ByteArray), and failures give null.
     */
    fun decryptBase64ToString(key: ByteArray, iv: ByteArray, data: String): String? {
        return try {
            String(EncryptUtils.decryptBase64AES(data.toByteArray(), key, "AES/CBC/PKCS7Padding", iv))
        } catch (error: Throwable) {
            error.printStackTrace()
            null
        }
    }

    /**
     * Writes the container for a file: header, carriage return, text block, encrypted binary
     * block, then the source encrypted page by page. Failure codes match decryptFile: 2 for a
     * missing source, 1 for a cancel, 3 for an exception.
     */
    fun encryptFileWithText(
        key: ByteArray, // 秘钥
        iv: ByteArray,  // 初始化向量
        srcPath: String,    // 原文地址
        dstPath: String,    // 加密后保存的文件地址
        textData: String, // 文本数据
        byteData: ByteArray,  // 二进制数据
        onPageRefresh: ((curBytes: Long, totalBytes: Long) -> Unit)? = null,
        onSuccess: (() -> Unit)? = null,
        onFailure: ((failure: Int) -> Unit)? = null,
        onCancel: (() -> Boolean)? = null,
    ) {
        val srcFile = File(srcPath)
        if (!srcFile.exists()) {
            onFailure?.invoke(2)
            return
        }
        val dstFile = File(dstPath)
        dstFile.mkdirsParent()

        var inputStream: BufferedInputStream? = null
        var outputStream: BufferedOutputStream? = null

        try {
            inputStream = BufferedInputStream(FileInputStream(srcFile))
            outputStream = BufferedOutputStream(FileOutputStream(dstFile))

            val textBytes = textData.toByteArray()
            // byteData is encrypted as one message; a null result is written as an empty block,
            // and the header then records a length of 0 for it.
            val encryptedByteData = EncryptUtils.encryptAES(byteData, key, "AES/CBC/PKCS7Padding", iv) ?: ByteArray(0)
            // The header is built from the lengths actually written, the text's byte count and the
            // ciphertext's, so readers can skip both blocks.
            val header = AesHeader.joinLengths(textBytes.size, encryptedByteData.size)

            outputStream.write(header.toByteArray())
            // A single carriage return separates the header from the text block.
            outputStream.write('\r'.toInt())
            outputStream.write(textBytes)
            outputStream.write(encryptedByteData)

            // Here lengths count plaintext, so progress reports plaintext bytes rather than
            // ciphertext.
            var byteAvailable = srcFile.length()
            // Plaintext page size; each full page becomes DEFAULT_READER_SIZE bytes of ciphertext,
            // the page size the decrypt methods read back.
            val pageSize = 1024 * 1024
            var offset = 0L
            var byteRead = DEFAULT_READER_SIZE
            val byteArray = ByteArray(pageSize)
            while (offset < byteAvailable) {
                if (onCancel?.invoke() == true) {
                    dstFile.delete()
                    onFailure?.invoke(1) // 取消
                    break
                }
                // 判断剩余可读数量大于缓存数组大小
                if (byteAvailable - offset >= pageSize) {
                    byteRead = pageSize
                } else {
                    byteRead = (byteAvailable - offset).toInt()
                }
                inputStream.read(byteArray, 0, byteRead)
                offset += byteRead

                // Every page is a separate CBC message with the same key and IV, and a short last
                // page is trimmed first so no leftover buffer bytes are encrypted. Example: a 2.5
                // MiB source gives pages of 1048576, 1048576 and 524288 bytes.
                val data = if (byteRead < pageSize) {
                    val trimArray = ByteArray(byteRead)
                    System.arraycopy(byteArray, 0, trimArray, 0, byteRead)
                    EncryptUtils.encryptAES(trimArray, key, "AES/CBC/PKCS7Padding", iv)
                } else {
                    EncryptUtils.encryptAES(byteArray, key, "AES/CBC/PKCS7Padding", iv)
                }
                outputStream.write(data)
                onPageRefresh?.invoke(offset, byteAvailable)
            }
            outputStream.flush()

            if (offset >= byteAvailable) {
                onSuccess?.invoke()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            dstFile.delete()
            onFailure?.invoke(3)
        } finally {
            closeQuietly(inputStream)
            closeQuietly(outputStream)
        }
    }

    /**
     * Stream form of encryptFileWithText that writes the same layout; it has no missing-source
     * check, so only failure codes 1 and 3 occur. The caller's stream is closed when done.
     */
    fun encryptStreamWithText(
        key: ByteArray, // 秘钥
        iv: ByteArray,  // 初始化向量
        sourceStream: InputStream,  // 需要加密的流
        dstPath: String,    // 加密后保存的文件地址
        textData: String, // 文本数据
        byteData: ByteArray,  // 二进制数据
        onPageRefresh: ((curBytes: Long, totalBytes: Long) -> Unit)? = null,  // 更新进度
        onSuccess: (() -> Unit)? = null,                            // 保存成功
        onFailure: ((failure: Int) -> Unit)? = null,                 // 失败回调
        onCancel: (() -> Boolean)? = null,
    ) {
        val dstFile = File(dstPath)
        dstFile.mkdirsParent()
        var inputStream: BufferedInputStream? = null
        var outputStream: BufferedOutputStream? = null

        try {
            inputStream = BufferedInputStream(sourceStream)
            outputStream = BufferedOutputStream(FileOutputStream(dstFile))

            val textBytes = textData.toByteArray()
            val encryptedByteData = EncryptUtils.encryptAES(byteData, key, "AES/CBC/PKCS7Padding", iv) ?: ByteArray(0)
            val header = AesHeader.joinLengths(textBytes.size, encryptedByteData.size)

            outputStream.write(header.toByteArray())
            outputStream.write('\r'.toInt())
            outputStream.write(textBytes)
            outputStream.write(encryptedByteData)

            val pageSize = 1024 * 1024
            var offset = 0L
            var byteRead = DEFAULT_READER_SIZE
            val byteArray = ByteArray(pageSize)
            // available() is only an estimate of the bytes readable without blocking and may be 0,
            // so it serves only as the starting total for progress.
            var byteAvailable = sourceStream.available().toLong()
            // Set only when the stream ends, so success is told apart from a break after a cancel.
            var finished = false
            while (true) {
                if (onCancel?.invoke() == true) {
                    dstFile.delete()
                    onFailure?.invoke(1) // 取消
                    break
                }
                // 按页读取直到流结束
                byteRead = readPage(inputStream, byteArray, pageSize)
                if (byteRead <= 0) {
                    finished = true
                    break
                }
                offset += byteRead
                // Keeps the reported total at least the bytes read so far: if available() gave 0,
                // the first 1 MiB page reports (1048576, 1048576).
                byteAvailable = maxOf(byteAvailable, offset)

                // readPage returns less than pageSize only at end of stream, so a short page is
                // always the last one written.
                val data = if (byteRead < pageSize) {
                    val trimArray = ByteArray(byteRead)
                    System.arraycopy(byteArray, 0, trimArray, 0, byteRead)
                    EncryptUtils.encryptAES(trimArray, key, "AES/CBC/PKCS7Padding", iv)
                } else {
                    EncryptUtils.encryptAES(byteArray, key, "AES/CBC/PKCS7Padding", iv)
                }
                outputStream.write(data)
                onPageRefresh?.invoke(offset, byteAvailable)
            }
            outputStream.flush()

            if (finished) {
                onSuccess?.invoke()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            dstFile.delete()
            onFailure?.invoke(3)
        } finally {
            closeQuietly(inputStream)
            closeQuietly(outputStream)
        }
    }

    /**
     * Encrypts the text as UTF-8 in one AES/CBC/PKCS7 message and returns its Base64 form, the
     * input decryptBase64ToString expects; failures give null.
     */
    fun encryptToBase64String(key: ByteArray, iv: ByteArray, data: String): String? {
        try {
            return String(EncryptUtils.encryptAES2Base64(data.toByteArray(), key, "AES/CBC/PKCS7Padding", iv))
        } catch (error: Throwable) {
            error.printStackTrace()
        }
        return null
    }

    /**
     * Returns only the decrypted binary block, not the paged body, by skipping the text block
     * after the header and reading byteLen bytes; null when the file is missing or anything
     * throws.
     */
    fun decryptSmallFile(key: ByteArray, iv: ByteArray, srcPath: String): ByteArray? {
        val srcFile = File(srcPath)
        if (!srcFile.exists()) {
            return null
        }
        var inputStream: BufferedInputStream? = null
        var byteData: ByteArray? = null
        try {
            inputStream = BufferedInputStream(FileInputStream(srcFile))
            val header = AesHeader(inputStream.readHeaderBytes())
            inputStream.skipBest(header.textLen().toLong())

            // Holds the header's byteLen, the length of the encrypted binary block.
            val textLen = header.byteLen()
            val byteArray = ByteArray(textLen)
            // The array is sized exactly to the block, so decryptAES receives one complete
            // message.
            inputStream.readBest(byteArray, 0, textLen)
            val decodedData = EncryptUtils.decryptAES(
                byteArray,
                key,
                "AES/CBC/PKCS7Padding",
                iv
            )
            byteData = decodedData
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            closeQuietly(inputStream)
        }

        return byteData
    }

    /**
     * Same as decryptSmallFile for any stream; the stream is closed afterwards.
     */
    fun decryptSmallStream(key: ByteArray, iv: ByteArray, ins: InputStream): ByteArray? {
        var inputStream: BufferedInputStream? = null
        var byteData: ByteArray? = null

        try {
            inputStream = BufferedInputStream(ins)
            val header = AesHeader(inputStream.readHeaderBytes())
            inputStream.skipBest(header.textLen().toLong())

            val textLen = header.byteLen()
            val byteArray = ByteArray(textLen)
            inputStream.readBest(byteArray, 0, textLen)
            val decodedData = EncryptUtils.decryptAES(
                byteArray,
                key,
                "AES/CBC/PKCS7Padding",
                iv
            )
            byteData = decodedData
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            closeQuietly(inputStream)
        }

        return byteData
    }

    /**
     * Returns the plain text block as UTF-8 without needing a key; null when the file is missing
     * or reading fails.
     */
    fun readFileText(srcPath: String): String? {
        val srcFile = File(srcPath)
        if (!srcFile.exists()) {
            return null
        }

        var inputStream: BufferedInputStream? = null
        try {
            inputStream = BufferedInputStream(FileInputStream(srcFile))
            val header = AesHeader(inputStream.readHeaderBytes())
            val textLen = header.textLen()

            // The text block is read directly after the header bytes and is never encrypted.
            val textArray = ByteArray(textLen)
            inputStream.readBest(textArray, 0, textLen)
            return String(textArray)
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            closeQuietly(inputStream)
        }

        return null
    }

    /**
     * Moves file past the text and binary blocks to the start of the paged body and returns the
     * header's totalLen, the same count decryptFile subtracts from the file length. IOException
     * reaches the caller rather than being caught.
     */
    @Throws(IOException::class)
    fun readPayloadOffset(file: RandomAccessFile): Int {
        val header = AesHeader(file.readHeaderBytes())
        file.skipBest(header.textAndByteLen())
        return header.totalLen()
    }
}

/*
 * Reads a file made of a header followed by cipher data, where each 1 MiB of plain data is stored
 * as 1 MiB + 16 bytes and a final partial block as its length + 16. The constructor opens the
 * file, finds where the payload starts and derives the plain length from the file size. Reads
 * decrypt one cipher block at a time into a DecryptedChunk and serve bytes from it. The consumed
 * count tracks the plain position, and it drives both the remaining-size arithmetic and end of
 * stream. skip and seekTo pass over whole blocks by moving the file pointer without decrypting
 * them.
 */
package app.crypto.file

import com.alvato.support.core.exts.closeSafely
import com.alvato.support.core.exts.skipBest
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * 解密 InputStream：分块读取密文、解密、提供明文流，支持 [skip]/[seekTo] 与整块密文跳过。
 */
class DecryptingInputStream(private val path: String, private val key: ByteArray, private val iv: ByteArray) : InputStream() {
    private lateinit var source: RandomAccessFile
    private var chunk: DecryptedChunk = DecryptedChunk.empty
    /**
     * File offset at which cipher data begins, as found by FileCipher.readPayloadOffset.
     */
    private var headerLen = 0
    private var plainLen = 0L
    /**
     * Plain bytes already returned or skipped; it must stay in step with the file pointer for
     * nextChunkSize to be right.
     */
    private var consumed = 0L

    /**
     * Failures here are logged and then rethrown.
     */
    init {
        try {
            source = RandomAccessFile(path, "r")
            headerLen = FileCipher.readPayloadOffset(source)
            plainLen = computePlainLen()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    // Every 1 MiB of plain data is stored as 1 MiB + 16 bytes of cipher data.
    private fun nextChunkSize(): Long {
        // Returns all cipher bytes still ahead, not one block. With 2.5 MiB of plain data left,
        // this is 2 × 1048592 + 524288 + 16.
        val reallyReadLen = plainLen - consumed
        val n1024: Long = reallyReadLen / (1024 * 1024)
        var remainLen: Long = reallyReadLen % (1024 * 1024)
        if (remainLen > 0) {
            remainLen += 16
        } else {
            remainLen = 0
        }
        return n1024 * ((1024 * 1024) + 16) + remainLen
    }

    private fun computePlainLen(): Long {
        val encLen = getEncryptedLen()
        // Example: an encLen of 1048592 + 116 gives one full block plus a last block of 116 − 16 =
        // 100 plain bytes, so the plain length is 1048676.
        val lineCount = encLen / (1024 * 1024 + 16)
        val lastLineLen = encLen % (1024 * 1024 + 16)
        val lastBlock = if (lastLineLen > 0) lastLineLen - 16 else 0
        return lineCount * (1024 * 1024) + lastBlock
    }

    private fun loadNextChunk() {
        val chunkSize = nextChunkSize()
        if (chunkSize <= 0) {
            chunk = DecryptedChunk.empty
            return
        }
        // Reads at most one cipher block, so the plain data held in memory never exceeds 1 MiB.
        val readLen = Math.min(chunkSize, 1024 * 1024 + 16L).toInt()
        val encrypted = ByteArray(readLen)
        val n = source.read(encrypted, 0, readLen)
        if (n == -1) {
            chunk = DecryptedChunk.empty
            return
        }
        // FileCipher.decryptBytes returns null on failure, and that is turned into an IOException
        // here.
        val decrypted = FileCipher.decryptBytes(key, iv, encrypted)
        // A failed decryption is reported as an error.
        chunk = DecryptedChunk(decrypted ?: throw IOException("Block decryption failed"))
    }

    private fun readChunk(b: ByteArray, off: Int, len: Int): Int {
        // End of stream is judged by the plain-byte count and the buffered chunk, not by the file,
        // and reaching it closes the file.
        if (chunk.remaining() <= 0 && nextChunkSize() <= 0) {
            this.close()
            return -1
        }
        var read = 0
        // Bytes already buffered are served first, before any new block is decrypted.
        if (chunk.remaining() > 0) {
            val n = chunk.readInto(b, off, len)
            consumed += n
            read += n
        }
        val needRead = len - read
        if (needRead == 0) return read
        // The rest of the request is split into full-block loads plus one partial load. For
        // example, a request of 3 MiB with nothing buffered loads three blocks. Bytes left in the
        // last loaded block stay buffered for the next call.
        val fullChunks = needRead / (1024 * 1024)
        val rem = needRead % (1024 * 1024)
        var remainingToRead = needRead
        for (i in 0 until fullChunks) {
            loadNextChunk()
            val n = chunk.readInto(b, off + read, remainingToRead)
            read += n
            consumed += n
            remainingToRead -= n
        }
        if (rem > 0) {
            loadNextChunk()
            val n = chunk.readInto(b, off + read, remainingToRead)
            consumed += n
            read += n
        }
        return read
    }

    override fun read(): Int {
        val one = ByteArray(1)
        val n = readChunk(one, 0, 1)
        // The mask maps the signed byte to 0..255, so a byte of 0xFF is not mistaken for end of
        // stream.
        return if (n <= 0) -1 else one[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray): Int = readChunk(b, 0, b.size)

    override fun read(b: ByteArray, off: Int, len: Int): Int = readChunk(b, off, len)

    /**
     * Bytes in a buffered chunk are skipped first, up to n.
     */
    override fun skip(n: Long): Long {
        var totalSkipped = 0L
        if (chunk.remaining() > 0) {
            val rem = chunk.skipBytes(Math.min(chunk.remaining().toLong(), n).toInt())
            totalSkipped += rem
            consumed += rem
        }
        val needSkip = n - totalSkipped
        if (needSkip == 0L) return totalSkipped
        val fullChunks = needSkip / (1024 * 1024)
        val rem = needSkip % (1024 * 1024)
        // Each whole plain MiB is skipped as 1 MiB + 16 cipher bytes without decrypting. It counts
        // as the number skipBest returns minus 16.
        for (i in 0 until fullChunks) {
            val encChunkSkip = source.skipBest((1024 * 1024) + 16)
            val plainChunkSkip = if (encChunkSkip <= 0) 0 else encChunkSkip - 16
            consumed += plainChunkSkip
            totalSkipped += plainChunkSkip
        }
        if (rem > 0) {
            // A partial remainder decrypts the next block and skips within it, so the rest of that
            // block stays buffered.
            loadNextChunk()
            val plainChunkSkip = chunk.skipBytes(rem.toInt())
            consumed += plainChunkSkip
            totalSkipped += plainChunkSkip
        }
        return totalSkipped
    }

    fun getEncryptedLen(): Long = source.length() - headerLen

    /**
     * 定位到明文中的 [skipLen] 偏移处。
     */
    fun seekTo(skipLen: Long) {
        // The buffer and consumed are reset so that the position can be rebuilt from zero.
        chunk = DecryptedChunk.empty
        consumed = 0
        if (skipLen == 0L) {
            source.seek(headerLen.toLong())
            return
        }
        val fullChunks = skipLen / (1024 * 1024)
        val rem = skipLen % (1024 * 1024)
        var encSkipSum = 0L
        // Each full plain MiB maps to 1 MiB + 16 cipher bytes. For skipLen = 2 MiB + 10, the file
        // seeks to headerLen + 2097184, then the next block is loaded and 10 bytes are skipped, so
        // consumed ends at 2 MiB + 10.
        for (i in 0 until fullChunks) {
            val encChunkSkip = 1024 * 1024 + 16L
            encSkipSum += encChunkSkip
            consumed += 1024 * 1024
        }
        source.seek(encSkipSum + headerLen)
        if (rem > 0) {
            loadNextChunk()
            val plainChunkSkip = chunk.skipBytes(rem.toInt())
            consumed += plainChunkSkip
        }
    }

    /**
     * Plain bytes not yet consumed, derived from the file size rather than from buffered data,
     * and at most Int.MAX_VALUE for files of 2 GiB or more.
     */
    override fun available(): Int = (plainLen - consumed).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /**
     * Also called by readChunk once end of stream is reached.
     */
    override fun close() {
        source.closeSafely()
    }
}

/*
 * Wraps a decrypted byte array with a read cursor, and reads and skips both advance it. Each call
 * moves at most remaining() bytes and returns 0 once the data is used up.
 */
package app.crypto.file

/**
 * 一份可读游标的解密结果。读至 [remaining] 不足时丢弃重新加载即可。
 */
class DecryptedChunk(private val data: ByteArray) {
    private var pos = 0

    fun remaining(): Int = data.size - pos

    fun readInto(buf: ByteArray, offset: Int, length: Int): Int {
        val avail = remaining()
        if (avail == 0) return 0
        // For example, with 10 bytes left and length 4, this copies 4 and leaves 6.
        val readLen = Math.min(avail, length)
        System.arraycopy(data, pos, buf, offset, readLen)
        pos += readLen
        return readLen
    }

    /**
     * 跳过本块中最多 [n] 字节（无需分配拷贝）。
     * @return 实际跳过的字节数。
     */
    fun skipBytes(n: Int): Int {
        val avail = remaining()
        if (avail == 0) return 0
        val skip = Math.min(avail, n)
        pos += skip
        return skip
    }

    companion object {
        /**
         * A shared instance with nothing to read, reused wherever no block is loaded.
         */
        private val EMPTY = DecryptedChunk(ByteArray(0))
        val empty: DecryptedChunk get() = EMPTY
    }
}

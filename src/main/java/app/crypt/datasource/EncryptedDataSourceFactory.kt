/*
 * Each createDataSource call returns a new EncryptedDataSource that shares the factory's key and
 * iv arrays. A source opens a DecryptingInputStream on the uri's path, seeks to the requested
 * position and then serves reads, counting down the requested length when one was given. It
 * reports transfer events in the order BaseDataSource expects: initializing, started, bytes
 * transferred, ended.
 */
package app.crypt.datasource

import android.net.Uri
import app.crypto.file.DecryptingInputStream
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec

/**
 * ExoPlayer data sources that play a vault file in place: the uri's path names the encrypted file,
 * and reads return its plain bytes. key and iv are passed in the same order as to FileCipher.
 */
class EncryptedDataSourceFactory(private val key: ByteArray, private val iv: ByteArray) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        return EncryptedDataSource(key, iv)
    }

    /**
     * Seeks by DataSpec.position through DecryptingInputStream.seekTo, so the player can jump
     * anywhere in the file.
     */
    private class EncryptedDataSource(private val key: ByteArray, private val iv: ByteArray) : BaseDataSource(false) {
        private var stream: DecryptingInputStream? = null
        private var uri: Uri? = null
        private var bytesRemaining = 0L
        /**
         * Set only after transferStarted, so close calls transferEnded once, and only for an open
         * that got that far.
         */
        private var opened = false

        override fun open(dataSpec: DataSpec): Long {
            // Stored before the stream is opened, so getUri answers even when opening throws.
            uri = dataSpec.uri
            transferInitializing(dataSpec)
            val input = DecryptingInputStream(dataSpec.uri.path ?: "", key, iv)
            input.seekTo(dataSpec.position)
            stream = input
            // available() leaves out the padding of a short last block, so an open end is read
            // until the stream ends.
            bytesRemaining = dataSpec.length
            opened = true
            transferStarted(dataSpec)
            return bytesRemaining
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // A zero-length read returns 0, as the DataSource contract asks, before any end check.
            if (length == 0) return 0
            if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
            val input = stream ?: return C.RESULT_END_OF_INPUT
            // For example, with 100 bytes remaining and a 4096-byte buffer, at most 100 bytes are
            // read; with LENGTH_UNSET the whole buffer may be filled.
            val toRead = if (bytesRemaining == C.LENGTH_UNSET.toLong()) length else minOf(bytesRemaining, length.toLong()).toInt()
            val n = input.read(buffer, offset, toRead)
            if (n <= 0) return C.RESULT_END_OF_INPUT
            if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= n
            bytesTransferred(n)
            return n
        }

        override fun getUri(): Uri? = uri

        override fun close() {
            uri = null
            try {
                stream?.close()
            } finally {
                stream = null
                if (opened) {
                    opened = false
                    transferEnded()
                }
            }
        }
    }
}

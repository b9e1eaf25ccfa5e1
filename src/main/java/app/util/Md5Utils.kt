package app.util

import com.blankj.utilcode.util.ConvertUtils
import java.io.InputStream
import java.security.MessageDigest

object Md5Utils {

    /** MD5 of everything left in [stream], as upper-case hex; the stream is closed afterwards. */
    fun md5Hex(stream: InputStream): String {
        val digest = MessageDigest.getInstance("MD5")
        stream.use {
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = it.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return ConvertUtils.bytes2HexString(digest.digest())
    }
}

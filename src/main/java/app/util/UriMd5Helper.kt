/*
 * Hashes the bytes behind a URI into an MD5 hex string, and returns an empty string when
 * openCRInputStream yields null.
 */
package app.util

import android.content.Context
import android.net.Uri
import com.alvato.support.core.exts.openCRInputStream

object UriMd5Helper {

    val instance: UriMd5Helper get() = this

    /**
     * 计算uri的md5
     */
    fun computeMd5(ctx: Context, uri: Uri): String {
        var md5 = ""

        ctx.openCRInputStream(uri)?.let {
            md5 = Md5Utils.md5Hex(it)
        }

        return md5
    }

}

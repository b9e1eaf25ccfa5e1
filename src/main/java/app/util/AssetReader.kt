package app.util

import android.content.Context
import java.io.IOException

object AssetReader {

    /** The UTF-8 text of the asset at [path]; empty when it cannot be read. */
    fun readAsset(ctx: Context, path: String): String {
        return try {
            ctx.assets.open(path).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }
}

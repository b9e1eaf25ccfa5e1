package app.network

import androidx.annotation.WorkerThread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

object HttpFetcher {

    private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

    private val MEDIA_TYPE_STREAM = "application/octet-stream".toMediaType()

    private val MEDIA_TYPE_URL = "application/x-www-form-urlencoded".toMediaType()

    /**
     * Performs a blocking GET request. Only a failure of the call itself is swallowed;
     * the response body is read outside of that guard.
     */
    @WorkerThread
    fun fetch(url: String): String? {
        // A thrown call is printed and gives null; the body is read afterwards, outside that
        // guard, so a failure there is not caught here.
        val client = OkHttpClient()
        val builder = Request.Builder()
        builder.url(url)
        val request = builder.build()

        val response = runCatching {
            // Blocking call, hence the worker-thread annotation.
            client.newCall(request).execute()
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
        return response?.body?.string()
    }
}

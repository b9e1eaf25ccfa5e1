package app.network

import androidx.annotation.WorkerThread
import e.u
import e.v
import e.y

object HttpFetcher {

    private val MEDIA_TYPE_JSON = u.c("application/json; charset=utf-8")

    private val MEDIA_TYPE_STREAM = u.c("application/octet-stream")

    private val MEDIA_TYPE_URL = u.c("application/x-www-form-urlencoded")

    /**
     * Performs a blocking GET request. Only a failure of the call itself is swallowed;
     * the response body is read outside of that guard.
     */
    @WorkerThread
    fun fetch(url: String): String? {
        // A thrown call is printed and gives null; the body is read afterwards, outside that
        // guard, so a failure there is not caught here.
        val client = v()
        val builder = y.a()
        builder.f(url)
        val request = builder.a()

        val response = runCatching {
            // Blocking call, hence the worker-thread annotation.
            client.q(request).execute()
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
        return response?.c()?.A()
    }
}

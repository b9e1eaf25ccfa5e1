/*
 * Builds the OAuth authorization URL and a userinfo request URL carrying an access token, then
 * fetches and parses the user's details. fetchUserInfo starts on the main dispatcher, moves the
 * blocking loadUserInfo call to the IO dispatcher, and comes back to the main thread to report an
 * email or failure.
 */
package app.account

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.network.HttpFetcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object UserInfoFetcher {
    fun getAuthUrl(): String {
        return "https://accounts.google.com/o/oauth2/v2/auth?client_id=&redirect_uri=&scope=https://www.googleapis.com/auth/userinfo.email&access_type=online&include_granted_scopes=true&response_type=token"
    }

    fun buildUserInfoUrl(token: String): String {
        return "https://www.googleapis.com/oauth2/v2/userinfo?access_token=" + token
    }

    @MainThread
    fun fetchUserInfo(token: String, success: (String) -> Unit, failure: () -> Unit){
        GlobalScope.launch(Dispatchers.Main) {
            val email = withContext(Dispatchers.IO) {
                loadUserInfo(token)?.email
            }
            // A null from the fetch and an empty email left by a failed parse both end in failure,
            // so success only ever receives a non-empty email.
            if (email.isNullOrEmpty()) failure.invoke()
            else success.invoke(email)
        }
    }

    @WorkerThread
    fun loadUserInfo(token: String): UserInfo? {
        val url = buildUserInfoUrl(token)
        val text = HttpFetcher.fetch(url)
        // When the fetch returns null, nothing is parsed and the caller gets null rather than an
        // empty UserInfo.
        text?.let{
            return UserInfo.Parser.parse(text)
        }
        return null
    }

}

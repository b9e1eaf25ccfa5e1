/*
 * Parses JSON text into a UserInfo holding id and email; on any failure the stack trace is printed
 * and fields not yet set stay empty, so a UserInfo is always returned.
 */
package app.account

import org.json.JSONObject

class UserInfo {
    var id: String = ""
    var email: String = ""

    companion object Parser {
        fun parse(text: String): UserInfo {
            val userInfo = UserInfo()
            try {
                val json = JSONObject(text)
                userInfo.id = json.getString("id")
                userInfo.email = json.getString("email")
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            return userInfo
        }
    }
}

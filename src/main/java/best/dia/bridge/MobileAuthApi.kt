package best.dia.bridge

import org.json.JSONObject

object MobileAuthApi {
    /**
     * Signs in at the GlucoSync server with the email alone (no token yet) and returns the
     * server's (token, message). A refusal throws the server's error message.
     */
    fun emailLogin(baseUrl: String, email: String): Pair<String, String> {
        val normalizedBase = baseUrl.trim().trimEnd('/')
        val url = "$normalizedBase/api/mobile/auth/email"
        val json = ReadingSyncApi.postAuthedJson(url, "", JSONObject().put("email", email.trim()))
        val token = json.optString("token").trim()
        if (token.isBlank()) throw RuntimeException("token_missing")
        return Pair(token, json.optString("message", "Bridge подключён к GlucoSync."))
    }
}

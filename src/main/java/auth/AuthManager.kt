/*
 * Signs in to the user API with an HMAC-signed request, stores the returned tokens in TokenStore,
 * and makes authenticated calls for the rest of the SDK. Suspending callers first go through
 * ensureValidAccessToken, which runs sign-in under loginMutex and updates ready and lastError. The
 * two ApiClients read the same stored token and share the onUnauthorized callback: userApi puts
 * "/user/api/v1" after the base URL, while apiClient uses the base URL as it is. uploadFile
 * retries once after a 401 and refreshes the session under the same mutex, but only if no other
 * caller has already replaced the token.
 */
package auth

import api.client.ApiClient
import api.client.ApiException
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import java.io.File
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.LiveLogger
import org.json.JSONObject

/** get with auth named, the rest of its defaults written out. */
private fun ApiClient.get(path: String, auth: Boolean): JSONObject = get(path, null, auth)

class AuthManager(
    val config: LiveConfig,
    private val tokenStore: TokenStore,
    private val baseUrlProvider: () -> String,
    val resourceBaseUrlProvider: () -> String,
    val preLoginHook: (suspend () -> Unit)?,
    val onUnauthorized: (() -> Unit)?,
    val onLoginSuccess: (() -> Unit)?
) {
    // Holds the message from the last failed sign-in and is reset to null on success. ensureReady,
    // fetchWalletBalance, uploadFile and buildStateJson read it, and @Volatile makes each write
    // visible to readers on other threads.
    @Volatile
    var lastError: String? = null

    @Volatile
    var ready: Boolean = false

    // Serializes sign-in and refresh between ensureValidAccessToken and uploadFile. A kotlinx
    // Mutex is not reentrant, so preLoginHook must not call back into ensureValidAccessToken, or
    // it waits on itself forever.
    val loginMutex: Mutex = Mutex()
    // The base URL is read again on every request, so changes from baseUrlProvider take effect at
    // once. trimEnd keeps a base that ends in "/" from producing a double slash before "user".
    val userApi: ApiClient = ApiClient(
        { baseUrlProvider().trimEnd('/') + "/user/api/v1" },
        { tokenStore.accessToken() },
        onUnauthorized,
        null
    )
    val apiClient: ApiClient = ApiClient(
        { baseUrlProvider().trimEnd('/') },
        { tokenStore.accessToken() },
        onUnauthorized,
        null
    )

    // Result of fetchImToken, where a missing userId or token becomes an empty string.
    data class ImTokenResult(
        val exists: Boolean,
        val appKey: String,
        val userId: String,
        val token: String,
        val expireAt: Int
    )

    companion object SignatureHelper {
        // Hex-encoded HMAC-SHA256 of "appId\nhostUid\ntimestamp" keyed with the app secret
        fun sign(secret: String, appId: String, hostUid: String, timestamp: Long): String {
            // For appId "a", hostUid "h" and timestamp 1700000000, this is the string
            // "a\nh\n1700000000".
            val string = appId + "\n" + hostUid + "\n" + timestamp
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
            val digest = mac.doFinal(string.toByteArray(StandardCharsets.UTF_8))
            // A 32-byte SHA-256 MAC becomes 64 lowercase hex characters. Java's %x adds 256 to a
            // negative byte, so every byte gives exactly two digits.
            return digest.joinToString("") { "%02x".format(it) }
        }

        // The Java form of request with its defaults, as LiveFeedRepo calls it.
        @JvmStatic
        fun call(auth: AuthManager, method: String, path: String, query: JSONObject?, body: JSONObject?, mask: Int, marker: Any?): JSONObject =
            auth.request(method, path, query, body)
    }

    // Returns the stored access token, or null when sign-in fails. preLoginHook runs outside the
    // try, so an exception it throws reaches the caller instead of being turned into null.
    suspend fun ensureValidAccessToken(): String? {
        return loginMutex.withLock {
            preLoginHook?.invoke()
            try {
                if (!tokenStore.hasAccessToken() || tokenStore.needsRefresh()) {
                    login()
                }

                // A login that throws nothing but leaves no token still counts as a failure, with
                // the generic message.
                ready = tokenStore.hasAccessToken()
                lastError = if (ready) null else "login failed"
                tokenStore.accessToken()
            } catch (e: Exception) {
                // Any failure wipes the stored tokens, so the next call starts with a fresh login
                // rather than reusing a half-saved session.
                tokenStore.clear()
                lastError = e.message ?: "login failed"
                ready = false
                LiveLogger.error("AuthManager", "ensureValidAccessToken failed", e)
                null
            }
        }
    }

    /** ensureValidAccessToken for callers that report a failed sign-in as an exception. */
    suspend fun ensureReady(): String = ensureValidAccessToken() ?: throw ApiException(-1, lastError ?: "login failed", 0)

    // Returns null when there is no usable token or when the request or parsing throws anything.
    // If the response has no app key, the one from the last login is used.
    suspend fun fetchImToken(): ImTokenResult? {
        val accessToken = this.ensureValidAccessToken()
        if (accessToken != null) {
            if (!accessToken.isBlank()) {
                try {
                    val response: JSONObject = this.apiClient.get("/message/api/v1/im/token", auth = true)
                    val exists = JsonFields.getBoolean(response, "exists")
                    val appKey = JsonFields.optString(response, "appkey", "app_key") ?: this.tokenStore.appKey()
                    val userId = JsonFields.optString(response, "userId", "user_id") ?: ""
                    val token = JsonFields.optString(response, "token", "im_token")
                    return ImTokenResult(
                        exists = exists,
                        appKey = appKey,
                        userId = userId,
                        token = token ?: "",
                        expireAt = JsonFields.getFirstInt(response, "expire", "token_expire_at", "expire_at", "expires_at")
                    )
                } catch (e: Throwable) {
                    LiveLogger.error("AuthManager", "fetchImToken failed: ${e.message}")
                    return null
                }
            } else {
                return null
            }
        } else {
            return null
        }
    }

    // Unlike fetchImToken, request and parsing errors are passed on to the caller. Only a missing
    // token is turned into an ApiException.
    suspend fun fetchWalletBalance(): WalletBalance {
        val accessToken = this.ensureValidAccessToken()
        if (accessToken != null && !accessToken.isBlank()) {
            val response: JSONObject = this.apiClient.get("/wallet/api/v1/wallet/balance", auth = true)
            return WalletBalance.fromJson(response)
        } else {
            throw ApiException(-1, this.lastError ?: "authentication failed")
        }
    }

    // Drops the pooled connections of both clients and leaves the stored tokens as they are.
    fun clearCache() {
        this.userApi.clearConnections()
        this.apiClient.clearConnections()
    }

    // Blocking and not locked by itself. ensureValidAccessToken calls it under loginMutex, while
    // refreshSession calls it without the lock. The timestamp is in whole seconds, and that same
    // value goes into both the signature and the body.
    fun login() {
        val timestamp: Long = System.currentTimeMillis() / 1000L
        val signature: String = SignatureHelper.sign(
            this.config.appSecret,
            this.config.appId,
            this.config.hostUid,
            timestamp
        )
        val body: JSONObject = JSONObject().put("app_id", this.config.appId)
            .put("host_uid", this.config.hostUid).put("timestamp", timestamp)
            .put("sign", signature).put("nickname", "LiveUser")
        // With auth false, the request is sent without the stored token. getString and getInt
        // throw JSONException if access_token, refresh_token or expires_in is missing, and then
        // nothing is saved.
        val response: JSONObject = this.userApi.post("/auth/login", body, false)
        this.tokenStore.save(
            accessToken = response.getString("access_token"),
            refreshToken = response.getString("refresh_token"),
            expiresIn = response.getInt("expires_in"),
            appId = JsonFields.optString(response, "appid", "app_id"),
            appKey = JsonFields.optString(response, "appkey", "app_key"),
            userId = JsonFields.optString(response, "userId", "user_id"),
            token = JsonFields.optString(response, "token", "im_token"),
            expireAt = JsonFields.getFirstLong(response, "expire", "token_expire_at", "expire_at", "expires_at"),
            nickname = JsonFields.optString(response, "nickname") ?: "LiveUser"
        )
        // Logs only whether an app id is present, not its value.
        LiveLogger.infoTagged(
            "AuthManager",
            "login ok agoraAppId=" + (this.tokenStore.appId().length > 0) + " chatUserId=" + this.tokenStore.userId()
        )
        // A failing onLoginSuccess is only logged, so the tokens already saved remain valid and
        // login still returns normally.
        val failure = runCatching { this.onLoginSuccess?.invoke() }.exceptionOrNull()
        if (failure != null) {
            LiveLogger.error(
                "AuthManager",
                "post-login side effect failed: ${failure.message}"
            )
        }
    }

    // Sends the request through apiClient, so the path is relative to the bare base URL, and the
    // token is always attached.
    fun request(method: String, path: String, query: JSONObject? = null, body: JSONObject? = null): JSONObject {
        return this.apiClient.request(method, path, query, body, true)
    }

    // Reports true only when the POST completes. A missing token or any thrown error gives false.
    suspend fun recordLiveModuleEnter(): Boolean {
        val accessToken = this.ensureValidAccessToken()
        if (accessToken != null) {
            if (accessToken.isBlank()) {
                return false
            } else {
                return try {
                    this.userApi.post("/live-module/enter", JSONObject(), true)
                    true
                } catch (e: Throwable) {
                    LiveLogger.error("AuthManager", "recordLiveModuleEnter failed: ${e.message}")
                    false
                }
            }
        } else {
            return false
        }
    }

    // Falls back to a full login when there is no refresh token or the refresh fails with an
    // ApiException. Other exceptions, and errors from that login, reach the caller.
    fun refreshSession() {
        val refreshToken = this.tokenStore.refreshToken()
        if (refreshToken != null && !refreshToken.isBlank()) {
            try {
                val response: JSONObject = this.userApi.post(
                    "/auth/refresh",
                    JSONObject().put("refresh_token", refreshToken),
                    false
                )
                this.tokenStore.updateAccessToken(response.getString("access_token"), response.getInt("expires_in"))
                LiveLogger.infoTagged("AuthManager", "token refreshed")
            } catch (e: ApiException) {
                LiveLogger.error("AuthManager", "refresh failed, silent login: ${e.message}")
                this.tokenStore.clear()
                this.login()
            }
        } else {
            this.tokenStore.clear()
            this.login()
        }
    }

    // A snapshot of the session state. A missing token or error becomes an empty string, and
    // recommendEnabled is always false.
    fun buildStateJson(): JSONObject {
        return JSONObject()
            .put("accessToken", this.tokenStore.accessToken() ?: "")
            .put("apiBaseUrl", this.baseUrlProvider().trimEnd('/'))
            .put(
                "resourceBaseUrl",
                this.resourceBaseUrlProvider().trimEnd('/')
            )
            .put("appId", this.config.appId)
            .put("hostUid", this.config.hostUid)
            .put("nickname", this.tokenStore.nickname())
            .put("ready", this.ready)
            .put("lastError", this.lastError ?: "")
            .put("debuggable", this.config.debuggable)
            .put("seamlessEnter", this.config.seamlessEnter)
            .put("recommendEnabled", false)
    }

    suspend fun uploadFile(file: File, purpose: String, contentType: String): JSONObject {
        val accessToken = this.ensureValidAccessToken()
        if (accessToken != null && !accessToken.isBlank()) {
            // Captured before the first attempt so that the 401 handler can tell whether another
            // caller has refreshed the token in the meantime.
            val previousToken = this.tokenStore.accessToken()

            try {
                return this.userApi.upload(
                    "/files/upload",
                    file,
                    purpose,
                    contentType,
                    true
                )
            } catch (e: ApiException) {
                // A 401 is accepted from either the HTTP status or the API's own code. Any other
                // error is rethrown without a retry.
                if (e.httpStatus != 401 && e.code != 401) {
                    throw e
                }
                // Refresh only if no other caller has replaced the token meanwhile
                this.loginMutex.withLock {
                    if (this.tokenStore.accessToken() == previousToken) {
                        this.refreshSession()
                    }
                }
            }
            // The single retry runs after a refresh, or when another caller has already refreshed
            // the token. Its errors are passed on to the caller.
            return this.userApi.upload("/files/upload", file, purpose, contentType, true)
        } else {
            // Reports a failed sign-in as a 401 in both status fields, so callers can handle it
            // the same way as a rejected token.
            throw ApiException(401, this.lastError ?: "authentication failed", 401)
        }
    }
}

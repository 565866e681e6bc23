/*
 * Keeps the signed-in session in memory and mirrors it to the private preferences file live_auth.
 * load fills the fields from that file. The save overloads and updateAccessToken change fields and
 * then rewrite every key through persist, while clear drops only the API tokens. Access expiry is
 * held as an absolute time in milliseconds, and IM expiry as the unix seconds it was given.
 */
package auth

import android.content.Context

/**
 * The signed-in session kept across launches: the API access and refresh tokens, the RTC app id,
 * the IM app key, user id and token with its expiry (unix seconds) and the nickname.
 */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("live_auth", Context.MODE_PRIVATE)

    /**
     * Each field is volatile so a write on one thread is seen on others, but a save sets them one
     * after another with no lock around the whole update.
     */
    @Volatile
    private var accessToken: String? = null
    @Volatile
    private var refreshToken: String? = null
    @Volatile
    private var accessExpiresAtMs = 0L
    @Volatile
    private var nickname = ""
    @Volatile
    var appId: String = ""
        private set
    @Volatile
    var appKey: String = ""
        private set
    @Volatile
    var userId: String = ""
        private set
    @Volatile
    var token: String = ""
        private set
    @Volatile
    private var imExpireAt = 0L

    /**
     * A key never written reads as null, zero or empty, so before any save hasAccessToken is false
     * and needsRefresh is true.
     */
    fun load() {
        accessToken = prefs.getString("access_token", null)
        refreshToken = prefs.getString("refresh_token", null)
        accessExpiresAtMs = prefs.getLong("access_expires_at", 0L)
        appId = prefs.getString("app_id", "")!!
        appKey = prefs.getString("app_key", "")!!
        userId = prefs.getString("user_id", "")!!
        token = prefs.getString("im_token", "")!!
        imExpireAt = prefs.getLong("im_expire_at", 0L)
        nickname = prefs.getString("nickname", "")!!
    }

    fun save(
        accessToken: String,
        refreshToken: String,
        expiresIn: Int,
        appId: String?,
        appKey: String?,
        userId: String?,
        token: String?,
        expireAt: Long,
        nickname: String
    ) {
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        // expiresIn is seconds, widened to Long before multiplying: 3600 gives now + 3,600,000 ms,
        // and needsRefresh turns true from now + 3,540,000 ms.
        accessExpiresAtMs = System.currentTimeMillis() + expiresIn * 1000L
        this.appId = appId.orEmpty()
        this.appKey = appKey.orEmpty()
        this.userId = userId.orEmpty()
        this.token = token.orEmpty()
        imExpireAt = expireAt
        this.nickname = nickname
        persist()
    }

    /** Keeps an IM token only when it is complete and not yet expired. */
    fun save(appKey: String, uid: String, token: String, expiresAt: Int): Boolean {
        // An invalid set leaves every field and the stored file unchanged.
        if (!isTokenValid(appKey, uid, token, expiresAt)) return false
        this.appKey = appKey
        userId = uid
        this.token = token
        imExpireAt = expiresAt.toLong()
        persist()
        return true
    }

    /**
     * Only the access token and its expiry change; the refresh token and IM values are written
     * back as they are.
     */
    fun updateAccessToken(accessToken: String, expiresIn: Int) {
        this.accessToken = accessToken
        accessExpiresAtMs = System.currentTimeMillis() + expiresIn * 1000L
        persist()
    }

    /**
     * appId, the IM values and the nickname stay in memory and on disk; with the expiry reset to
     * 0, needsRefresh is true.
     */
    fun clear() {
        accessToken = null
        refreshToken = null
        accessExpiresAtMs = 0L
        prefs.edit().remove("access_token").remove("refresh_token").remove("access_expires_at").apply()
    }

    fun accessToken(): String? = accessToken

    fun hasAccessToken(): Boolean = !accessToken.isNullOrBlank()

    /** True within the last minute before the access token expires. */
    fun needsRefresh(): Boolean = System.currentTimeMillis() >= accessExpiresAtMs - 60_000L

    fun refreshToken(): String? = refreshToken

    fun nickname(): String = nickname

    fun appId(): String = appId

    fun agoraAppId(): String = appId

    fun appKey(): String = appKey

    fun userId(): String? = userId

    /**
     * expireAt is unix seconds scaled to milliseconds, so a value at or before the current second
     * counts as expired.
     */
    fun isTokenValid(appKey: String, userId: String, token: String, expireAt: Int): Boolean =
        appKey.isNotBlank() && userId.isNotBlank() && token.isNotBlank() &&
            expireAt * 1000L > System.currentTimeMillis()

    /**
     * apply updates the preferences in memory at once and writes the file in the background.
     */
    private fun persist() {
        prefs.edit()
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .putLong("access_expires_at", accessExpiresAtMs)
            .putString("app_id", appId)
            .putString("app_key", appKey)
            .putString("user_id", userId)
            .putString("im_token", token)
            .putLong("im_expire_at", imExpireAt)
            .putString("nickname", nickname)
            .apply()
    }
}

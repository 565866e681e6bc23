package com.zb.live.sdk

data class LiveConfig @JvmOverloads constructor(
    val appId: String,
    val hostUid: String,
    val appSecret: String = "",
    val debuggable: Boolean = false,
) {
    companion object {
        const val TEST_API_BASE_URL = "https://staging.backend.example"
        const val PROD_API_BASE_URL = "https://backend.example"
        const val DEFAULT_SEAMLESS_ENTER = true
        const val DEFAULT_FEED_PAGER_ENGINE_REUSE = true
        const val DEFAULT_FEED_PAGER_IDLE_PRELOAD_MS = 200L
    }

    /**
     * The system property live.apiBaseUrl wins when set; otherwise only debuggable picks the staging
     * backend; appId, hostUid and appSecret play no part.
     */
    val apiBaseUrl: String
        get() = System.getProperty("live.apiBaseUrl") ?: if (debuggable) TEST_API_BASE_URL else PROD_API_BASE_URL

    /**
     * These getters always return the companion constants; no constructor argument changes them.
     */
    val seamlessEnter: Boolean
        get() = DEFAULT_SEAMLESS_ENTER

    val feedPagerEngineReuse: Boolean
        get() = DEFAULT_FEED_PAGER_ENGINE_REUSE

    val feedPagerIdlePreloadMs: Long
        get() = DEFAULT_FEED_PAGER_IDLE_PRELOAD_MS
}

package app.domain

/** One domain from the client domains list: an "api" or "resource" base with its health path. */
data class ClientDomainItem(
    val type: String,
    val baseUrl: String,
    val healthCheckPath: String,
    val priority: Int,
) {
    companion object {
        /**
         * Every trailing slash goes: "  base//  " becomes "base".
         */
        fun normalizeBaseUrl(url: String): String = url.trim().trimEnd('/')
    }
}

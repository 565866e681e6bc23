/*
 * Parses the client domains response into items with trimmed base URLs, drops items without a
 * base, and sorts the rest by priority. It keeps the JSON text so ClientConfigStore can save it
 * and parse it again.
 */
package app.domain

import org.json.JSONObject

/**
 * GET /user/api/v1/client/domains: {"revision": n, "domains": [{"type": "api"|"resource",
 * "base_url", "health_check_path", "priority"}]}. Lower priority comes first.
 */
class ClientDomainsResponse(val revision: Long, val domains: List<ClientDomainItem>, val json: String) {
    /**
     * Each access filters again; the result keeps the priority order.
     */
    val apiDomains: List<ClientDomainItem> get() = domains.filter { it.type == "api" }
    val resourceDomains: List<ClientDomainItem> get() = domains.filter { it.type == "resource" }

    companion object {
        /** Null when the list is missing or names no usable base. */
        fun parse(json: JSONObject): ClientDomainsResponse? {
            val list = json.optJSONArray("domains") ?: return null
            // Array entries that are not objects are skipped.
            val domains = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
                .map {
                    // A missing health path becomes /user/healthz, and a missing priority becomes
                    // Int.MAX_VALUE so that item sorts last. For example, priorities 2, none and 1
                    // come out as 1, 2, none.
                    ClientDomainItem(
                        it.optString("type"),
                        ClientDomainItem.normalizeBaseUrl(it.optString("base_url")),
                        it.optString("health_check_path", "/user/healthz"),
                        it.optInt("priority", Int.MAX_VALUE),
                    )
                }
                .filter { it.baseUrl.isNotBlank() }
                .sortedBy { it.priority }
            // A missing revision reads as 0.
            return if (domains.isEmpty()) null else ClientDomainsResponse(json.optLong("revision"), domains, json.toString())
        }
    }
}

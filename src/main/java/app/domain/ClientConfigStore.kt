/*
 * Keeps the chosen API and resource base URLs and the raw client domains JSON in a private
 * SharedPreferences file; each write goes through apply.
 */
package app.domain

import android.content.Context
import org.json.JSONObject

/** The chosen API and resource bases and the last client domains response, kept across launches. */
class ClientConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("live_client_config", Context.MODE_PRIVATE)

    fun getActiveBaseUrl(): String? = prefs.getString("active_base_url", null)

    fun setActiveBaseUrl(url: String) = prefs.edit().putString("active_base_url", url).apply()

    fun getActiveResourceBaseUrl(): String? = prefs.getString("active_resource_base_url", null)

    fun setActiveResourceBaseUrl(url: String) = prefs.edit().putString("active_resource_base_url", url).apply()

    /**
     * A missing entry gives null. So does stored JSON that no longer parses, or that parse
     * rejects; in both cases nothing is thrown.
     */
    fun loadCachedResponse(): ClientDomainsResponse? =
        prefs.getString("domains_response", null)?.let { runCatching { ClientDomainsResponse.parse(JSONObject(it)) }.getOrNull() }

    fun saveResponse(response: ClientDomainsResponse) = prefs.edit().putString("domains_response", response.json).apply()
}

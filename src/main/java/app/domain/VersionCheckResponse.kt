/*
 * Reads the version check JSON into a VersionCheckResponse; absent flags read as false, and an
 * absent or null "latest" gives no release.
 */
package app.domain

import org.json.JSONObject

/**
 * POST /user/api/v1/client/version: {"update_available", "force_update", "latest": {"version",
 * "version_code", "download_url", "sha256", "min_supported_version_code"} or null}.
 */
class VersionCheckResponse(val latest: ClientReleaseInfo?, val isUpdateAvailable: Boolean, val isForceUpdate: Boolean) {
    companion object COMPANION {
        fun fromJson(json: JSONObject): VersionCheckResponse {
            val latest = json.optJSONObject("latest")?.let {
                // getString and getLong throw a JSONException when a field is missing, so a
                // partial release fails the whole parse. Only min_supported_version_code defaults,
                // to 0.
                ClientReleaseInfo(
                    it.getString("version"),
                    it.getLong("version_code"),
                    it.getString("download_url"),
                    it.getString("sha256"),
                    it.optLong("min_supported_version_code"),
                )
            }
            return VersionCheckResponse(latest, json.optBoolean("update_available"), json.optBoolean("force_update"))
        }
    }
}

/*
 * Parses the wallet balance object into two Long fields, each accepted as a JSON number or a
 * numeric string.
 */
package com.zb.live.sdk

import org.json.JSONObject

data class WalletBalance(
    val diamond: Long,
    val diamondDebt: Long,
) {
    companion object {
        fun fromJson(json: JSONObject): WalletBalance {
            return WalletBalance(
                diamond = json.readLong("diamond"),
                diamondDebt = json.readLong("diamond_debt"),
            )
        }

        /**
         * For example, 12.9 becomes 12 and " 42 " becomes 42; "abc", JSON null or a missing key
         * throw IllegalArgumentException.
         */
        fun JSONObject.readLong(key: String): Long {
            val raw = opt(key)
            val value = when (raw) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull()
                else -> null
            }
            require(value != null) { "wallet balance field '$key' is missing or invalid" }
            return value
        }
    }
}

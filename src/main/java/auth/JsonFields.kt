package auth

import org.json.JSONObject

/** Reads response fields that the backend may send under one of several keys. */
object JsonFields {
    /**
     * A missing key, or a value that is neither a boolean nor "true"/"false", reads as false.
     */
    fun getBoolean(json: JSONObject, key: String): Boolean = json.optBoolean(key, false)

    /** The first present, non-blank value among the keys, as text (numbers included). */
    fun optString(json: JSONObject, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> json.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() } }

    /**
     * The first key with a non-null value decides, even if that value is not a number. With no
     * such key the result is 0.
     */
    fun getFirstInt(json: JSONObject, vararg keys: String): Int =
        keys.firstOrNull { !json.isNull(it) }?.let { json.optInt(it) } ?: 0

    fun getFirstLong(json: JSONObject, vararg keys: String): Long =
        keys.firstOrNull { !json.isNull(it) }?.let { json.optLong(it) } ?: 0L
}

package app.domain

/** Resolves a resource path the backend sends against a base; absolute URLs pass unchanged. */
object ResourceUrlResolver {
    fun resolve(raw: String, base: String?): String {
        val value = raw.trim()
        return when {
            // A blank value, anything with "://", or no base returns the trimmed value. For
            // example, base "cdn/" and "/a.png" give "cdn/a.png".
            value.isBlank() || value.contains("://") || base.isNullOrBlank() -> value
            else -> base.trimEnd('/') + "/" + value.trimStart('/')
        }
    }
}

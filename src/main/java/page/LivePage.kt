package page

/** The H5 page the container opens; the page name goes to the entry URL as the query parameter page. */
enum class LivePage {
    HOME,
    RECHARGE;

    /**
     * For example, HOME on "x?a=1" gives "x?a=1&page=home".
     */
    fun buildLoadUrl(url: String): String {
        val separator = if (url.contains('?')) '&' else '?'
        return "$url${separator}page=${name.lowercase()}"
    }
}

package live.feed

/**
 * Where the feed's rooms come from. The H5 page names it in `feedContext` by the entry name, in
 * any case ("RECOMMEND" or "recommend"), and gets the lower-case name back everywhere.
 */
enum class FeedSourceContext {
    RECOMMEND,
    DISCOVER_FEED,
    FOLLOW_RECOMMEND,
    FOLLOWING;

    /**
     * Every accessor below returns this lower-case name, and fromName accepts it back in any case.
     */
    val code: String get() = name.lowercase()
    val key: String get() = code
    val label: String get() = code

    fun sourceName(): String = code
    fun navContext(): String = code
    fun wireName(): String = code

    // Every source pages: recommend by pool token, the others by page number.
    fun supportsPaging(): Boolean = true

    companion object {
        /**
         * Surrounding spaces are trimmed. Null, blank or unknown names give null.
         */
        fun fromName(name: String?): FeedSourceContext? =
            entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }
    }
}

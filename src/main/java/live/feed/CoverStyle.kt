package live.feed

/** How a cover looks while its room's video is not ready. */
enum class CoverStyle {
    BLANK_LOADING,
}

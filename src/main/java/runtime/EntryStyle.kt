package runtime

/** How the H5 home shows its entries; the container passes it to the page in the injected session JSON (entryStyle). */
enum class EntryStyle {
    /**
     * The container's default when its arguments name no style.
     */
    HEADER_ENTRIES,
    BOTTOM_TABS,
}

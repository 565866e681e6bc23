package app.live.coordinator

/** 协调器模式：Feed 预览或直播间。名称会导出给 H5。 */
enum class CoordinatorMode { FEED, ROOM }

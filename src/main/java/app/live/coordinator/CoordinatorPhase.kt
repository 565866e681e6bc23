package app.live.coordinator

/** 协调器遮罩阶段（快照里的 overlay）。名称会导出给 H5。 */
enum class CoordinatorPhase { FEED_PREVIEW, LIVE_ROOM, ERROR }

package app.im

/**
 * A room or private message as the runtime receives it. extras carries the room event's own fields (messageId,
 * roomGeneration, isHistory, or the whole history_complete event).
 */
data class ImMessage(
    val userId: String,
    val authorName: String,
    val content: String,
    val extras: Map<String, Any?> = emptyMap()
)

package sdk.runtime

import app.im.ImManager
import app.im.ImMessage

/** ImManager's state after each change; reason is the error kind, or else the account state. */
interface ImStateChangeListener {
    fun onStateChanged(state: ImManager.ImState, reason: String)
}

/** A chat room message (or the room's history_complete event) for the current room and generation. */
interface ImMessageListener {
    fun onMessage(roomId: String, message: ImMessage)
}

interface ImPrivateMessageListener {
    fun onPrivateMessage(userId: String, message: ImMessage)
}

/** The IM session was closed by the service or the connection: its user, room, code and "logout"/"disconnected". */
fun interface ImSessionCloseCallback {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun onSessionClosed(userId: String?, roomId: String?, code: Int, reason: String)
}

package app.im

import android.content.Context
import imcloud.ImClient
import imcloud.ImCloud
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import logging.LiveLogger
import sdk.runtime.ImMessageListener
import sdk.runtime.ImPrivateMessageListener
import sdk.runtime.ImSessionCloseCallback
import sdk.runtime.ImStateChangeListener

/**
 * The IM manager over the IM cloud client. Its state changes all run on its own serial queue: the app/im tasks are
 * the steps it queues there, at once or after a delay, and they reach its state through the static accessors of the
 * companion. Ids: attemptId per session (connect), requestId per client init, loginAttemptId and retryId per login
 * call, connectId per connect timeout, closeId per ended session, lastAckId per heartbeat run.
 */
class ImManager(context: Context) {
    /**
     * TERMINAL is set by setFailure(terminal = true). handleConnected and handleDisconnect ignore
     * events while in it, until a new login sets LOGGING_IN.
     */
    enum class ConnectionState { DISCONNECTED, LOGGING_IN, CONNECTED, TERMINAL }

    /** The room intent's state (ImState.room). */
    enum class AccountState { NONE, WAITING_FOR_ACCOUNT, JOINING, JOINED }

    enum class ErrorSource { CONFIG, TOKEN, ROOM }

    class SessionInfo(val token: String)

    /** A reconnect of one session, with the room wanted when it was asked for. */
    class RoomRequest(val attemptId: Long, val roomId: String?)

    /** The client's connection events, and the dropped or ended login and the room error the manager also handles. */
    interface SessionListener : ImClient.ConnectionListener {
        fun onDisconnected(code: Int)

        fun onLogout(code: Int)

        fun onRoomError(code: Int, roomId: String)
    }

    data class ImState(
        val account: String,
        val room: String,
        val userId: String?,
        val desiredRoomId: String?,
        val joinedRoomId: String?,
        val errorCode: Int?,
        val errorKind: String?,
        val recoverable: Boolean
    )

    /** Registers the connection listener of the current sequence with the client, and checks the client's login. */
    inner class SequenceTracker {
        fun send(tag: String) {
            logger("connection listener $tag")
            // The listener carries the sequenceNo current at registration.
            client.setConnectionListener(CallbackListener(this@ImManager, sequenceNo))
        }

        fun verifyToken(token: String): Boolean = client.token == token
    }

    @Volatile var stateChangeCallback: ImStateChangeListener? = null
    @Volatile var chatRoomMessageCallback: ImMessageListener? = null
    @Volatile var directMessageCallback: ImPrivateMessageListener? = null
    @Volatile var imSessionCloseCallback: ImSessionCloseCallback? = null
    /** false: the token expires soon (renewToken); true: it has expired or is missing (a new token is needed). */
    @Volatile var tokenCallback: ((Boolean) -> Unit)? = null

    /**
     * One daemon thread factory serves both the queue and the logout watcher's executor, so
     * neither keeps the process alive.
     */
    private val threads = ThreadFactory { Thread(it, "im-manager").apply { isDaemon = true } }
    private val queue = ScheduledThreadPoolExecutor(1, threads).apply {
        // After shutdown, delayed tasks that are not yet due are dropped, so no timeout, retry or
        // reconnect runs after dispose.
        executeExistingDelayedTasksAfterShutdownPolicy = false
    }
    private val client = ImClient()
    private val sequencer = SequenceTracker()
    private val events = GenerationalExecutor(queue)
    /**
     * The binding is read each time an event is dispatched, so it reflects the active room and
     * generation at that moment.
     */
    private val roomGate = RoomEventGate(events) { RoomEventGate.RoomBinding(activeRoomId, generation) }
    private val roomTracker = RoomChangeTracker()
    private val gate = RefCountedGate(null) { events.invalidate() }
    private val logoutWatcher =
        LogoutWatcher({ client.logout() }, { client.isLoggedIn }, Executors.newSingleThreadExecutor(threads), queue)
    /**
     * Replaced when syncRoom joins a different room, so message ids are tracked per room join.
     */
    private var seenMessages = SeenMessageCache(512)
    @Volatile private var logger = loggerFor(loggingEnabled)

    /**
     * The volatile fields are read by currentState and currentUserId on the caller's thread; the
     * plain fields below are used from queued work.
     */
    @Volatile private var state = ConnectionState.DISCONNECTED
    @Volatile private var accountState = AccountState.NONE
    @Volatile private var userId: String? = null
    @Volatile private var desiredRoomId: String? = null
    @Volatile private var activeRoomId: String? = null
    @Volatile private var generation = 0L
    @Volatile private var errorCode: Int? = null
    @Volatile private var errorSource: ErrorSource? = null
    @Volatile private var recoverable = false
    private var appKey: String? = null
    private var sessionInfo: SessionInfo? = null
    private var pendingRoomId: String? = null
    private var joinedGeneration = 0L
    private var revealPending = false
    private var credentialGeneration = 0L
    private var attemptId = 0L
    private var requestId = 0L
    private var loginAttemptId = 0L
    private var retryId = 0L
    private var connectId = 0L
    private var closeId = 0L
    private var lastAckId = 0L
    private var sequenceNo = 0L
    private var lastSyncSeq = 0L
    private var lastRoomSeq = 0L
    private var roomSeqCounter = 0L
    private val syncCounter = AtomicLong()
    private var reconnectCount = 0
    private var connecting = false
    private var closing = false
    private var loggingOut = false
    private var initialized = false
    private var authenticated = false
    private var tokenCheckPending = false
    private var tokenExpired = false
    private var refreshing = false

    init {
        client.setMessageListener(object : ImClient.MessageListener {
            // Client callbacks are moved onto the queue. joinedGeneration is read when the block
            // runs there, not when the message arrived.
            override fun onRoomMessage(message: ImCloud.Message) = post { deliverRoomMessage(message, joinedGeneration, false) }

            override fun onPrivateMessage(message: ImCloud.Message) = post {
                val imMessage = ImMessage(message.userId, message.nickname, message.text, mapOf("messageId" to message.id))
                // Private messages are neither deduplicated nor held back by room or generation.
                directMessageCallback?.onPrivateMessage(message.userId, imMessage)
            }
        })
    }

    fun currentState(): ImState = ImState(
        state.name.lowercase(),
        accountState.name.lowercase(),
        userId,
        desiredRoomId,
        activeRoomId.takeIf { accountState == AccountState.JOINED },
        errorCode,
        errorSource?.name?.lowercase(),
        recoverable
    )

    fun currentUserId(): String? = userId

    /** Logs in as this user: a new session. */
    fun connect(appKey: String, userId: String, token: String) = post { startSession(appKey, userId, token) }

    /** A newer token for the same user: renewed on the live login, or logged in with when there is none. */
    fun renewToken(token: String) = post {
        val key = appKey ?: return@post
        val user = userId ?: return@post
        // With no live connection, or with an expired token, the token starts a fresh session
        // instead of a renewal.
        if (state != ConnectionState.CONNECTED || tokenExpired) {
            startSession(key, user, token)
            return@post
        }
        // A token already being renewed is not sent twice.
        if (refreshing && token == sessionInfo?.token) return@post
        val session = SessionInfo(token)
        sessionInfo = session
        refreshing = true
        // Attempt and retry are captured now, so handleError drops a failure that comes back after
        // a newer session or login.
        val attempt = attemptId
        val retry = retryId
        val sequence = ++roomSeqCounter
        client.renewToken(token) { code ->
            if (code == ImCloud.OK) post(TokenRefreshTask(sequence, this, session))
            else post(ErrorTask(this, attempt, retry, "token renewal failed", code))
        }
    }

    /** Logs in unless a newer credential generation came first or this login is already on; arms the connect timeout. */
    fun connectWithTimeout(appKey: String, userId: String, token: String, generation: Long) = post {
        // Older generations are dropped; an equal generation passes.
        if (generation < credentialGeneration) return@post
        credentialGeneration = generation
        val live = state == ConnectionState.CONNECTED || state == ConnectionState.LOGGING_IN
        // The same user and token, already logging in or connected, start no second login and no
        // second timeout.
        if (live && userId == this.userId && token == sessionInfo?.token) return@post
        startSession(appKey, userId, token)
        // attemptId is read after startSession raised it, so the timeout belongs to this session;
        // ++connectId marks it as the newest timer.
        schedule(ConnectTimeoutTask(++connectId, this, attemptId), CONNECT_TIMEOUT_MS)
    }

    fun joinChatRoom(roomId: String) = post(RoomSyncTask(syncCounter.incrementAndGet(), this, roomId))

    /** The room being entered under its join version; a version older than the fence is dropped. */
    fun beginRoomIntent(roomId: String, joinVersion: Long) = post {
        // An equal version is accepted, so a second intent under the same version replaces the
        // room.
        if (joinVersion < generation) return@post
        generation = joinVersion
        desiredRoomId = roomId
        notifyListeners()
    }

    /** Moves the room fence: room events of an earlier generation are no longer delivered. */
    fun setGeneration(fenceVersion: Long) = post {
        // Only a strictly newer fence moves it; invalidate() drops room events queued under the
        // older one.
        if (fenceVersion <= generation) return@post
        generation = fenceVersion
        events.invalidate()
    }

    fun quitRoom() = post {
        // The client leaves the room before the ids are cleared, since afterwards the room would
        // be unknown.
        activeRoomId?.let { client.leaveRoom(it) }
        desiredRoomId = null
        activeRoomId = null
        pendingRoomId = null
        accountState = AccountState.NONE
        events.invalidate()
        notifyListeners()
    }

    /** Drops the session's credentials and its armed checks. */
    fun clearSession() = post { dropSession() }

    fun reconnectIfNeeded() = post {
        if (state == ConnectionState.DISCONNECTED && sessionInfo != null && !connecting) scheduleReconnect(attemptId)
    }

    /** In debug mode the manager logs its steps. */
    fun setDebugMode(enabled: Boolean) {
        logger = loggerFor(enabled)
    }

    fun clearCallbacks() {
        stateChangeCallback = null
        chatRoomMessageCallback = null
        directMessageCallback = null
    }

    /** Kept across a runtime re-init: the old runtime's room and callbacks go, the login stays. */
    fun prepareForReuse() {
        quitRoom()
        clearCallbacks()
        imSessionCloseCallback = null
    }

    /** Waits for the calls in flight, then logs out and stops the queue; later calls are ignored. */
    fun dispose() {
        // queue.execute runs before queue.shutdown, so the logout task still runs. The shutdown
        // policy then drops delayed tasks.
        gate.runWhenIdle {
            queue.execute {
                closing = true
                logout(0, true)
                logoutWatcher.shutdownNow()
            }
            queue.shutdown()
        }
    }

    /** Logs the account out for a replacement login, once; a success means the client is logged out. */
    fun shutdownForReplacement(callback: (ReplacementLogoutOutcome) -> Unit) = post {
        // While set, handleRoomRequest skips reconnects, so none starts during the replacement
        // logout.
        loggingOut = true
        logoutWatcher.requestOutcome { outcome ->
            loggingOut = false
            // Only a successful outcome ends the session here. A failure keeps the state and only
            // reports the outcome.
            if (outcome.success) logout(outcome.logoutCode, true)
            callback(outcome)
        }
    }

    private fun post(block: () -> Unit) {
        gate.runIfOpen { queue.execute(block) }
    }

    /**
     * Both post overloads take a Function0 and would share one JVM signature; the distinct JVM
     * name keeps them apart.
     */
    @JvmName("postTask")
    private fun post(task: Function0<*>) = post { task.invoke() }

    private fun schedule(block: Function0<*>, delayMs: Long) {
        gate.runIfOpen { queue.schedule(Runnable { block.invoke() }, delayMs, TimeUnit.MILLISECONDS) }
    }

    private fun startSession(appKey: String, userId: String, token: String) {
        // Switching users logs the old account out. Room state is cleared only when that logout
        // returns OK.
        if (userId != this.userId && client.logout() == ImCloud.OK) {
            activeRoomId = null
            pendingRoomId = null
            accountState = AccountState.NONE
        }
        // A new attemptId makes every callback and timer of the previous session stale, since they
        // compare against it.
        attemptId++
        reconnectCount = 0
        this.userId = userId
        sessionInfo = SessionInfo(token)
        tokenExpired = false
        refreshing = false
        errorCode = null
        errorSource = null
        recoverable = false
        // An initialized client with the same app key goes straight to login without init.
        if (initialized && appKey == this.appKey) {
            login()
            return
        }
        this.appKey = appKey
        initialized = false
        state = ConnectionState.LOGGING_IN
        notifyListeners()
        val attempt = attemptId
        val request = ++requestId
        // The init answer is tagged with this attempt and requestId, so it can be told apart from
        // a newer init.
        client.init(appKey) { code -> post(LoginResultTask(attempt, this, request, code)) }
    }

    private fun login() {
        val session = sessionInfo ?: return
        val user = userId ?: return
        val attempt = attemptId
        // Each login gets a fresh loginAttemptId and retryId. Its timeout, its answer and its
        // error are matched against these.
        val login = ++loginAttemptId
        val retry = ++retryId
        connecting = true
        state = ConnectionState.LOGGING_IN
        notifyListeners()
        // The 15 s timeout is armed before the call, so a login that never answers still ends.
        schedule(LoggingInTimeoutTask(attempt, this, login), LOGIN_TIMEOUT_MS)
        client.login(user, session.token) { code ->
            if (code == ImCloud.OK) post(RetryConnectTask(this, attempt, login, 0))
            else post(ErrorTask(this, attempt, retry, "login failed", code))
        }
    }

    /** A login's answer (0; the connection comes up with onConnected) or its timeout (-2). */
    private fun handleConnectResult(attemptId: Long, loginAttemptId: Long, code: Int) {
        // Answers from an older session or login, or ones arriving after the login stopped, are
        // ignored.
        if (attemptId != this.attemptId || loginAttemptId != this.loginAttemptId) return
        if (state != ConnectionState.LOGGING_IN) return
        connecting = false
        // A 0 only records the authentication; CONNECTED is set when onConnected arrives
        // (handleConnected).
        if (code == 0) {
            authenticated = true
            return
        }
        logger("login timed out code=$code")
        state = ConnectionState.DISCONNECTED
        notifyListeners()
        scheduleReconnect(attemptId)
    }

    /**
     * A login or renewal error. A rejected token fails the session; an expired one asks the host for a new token
     * and retries; -2 comes from that retry when the login is still unanswered.
     */
    private fun handleError(attemptId: Long, retryId: Long, message: String, code: Int) {
        if (attemptId != this.attemptId || retryId != this.retryId) return
        logger("$message code=$code")
        // -2 counts as a timeout: back to DISCONNECTED and a reconnect, not a failure.
        if (code == -2) {
            connecting = false
            state = ConnectionState.DISCONNECTED
            notifyListeners()
            scheduleReconnect(attemptId)
            return
        }
        val expired = code == ImCloud.TOKEN_EXPIRED
        // recoverable is true only for an expired token.
        reportError(code, ErrorSource.TOKEN, expired)
        if (!expired) {
            // Any other code ends in TERMINAL.
            setFailure(code, true)
            return
        }
        notifyListeners()
        // true asks for a new token (expired or missing); the same login is retried after 5 s.
        tokenCallback?.invoke(true)
        schedule(ErrorRetryTask(attemptId, this, retryId, message), ERROR_RETRY_MS)
    }

    private fun handleConnected() {
        if (sessionInfo == null || state == ConnectionState.TERMINAL) return
        connecting = false
        authenticated = true
        reconnectCount = 0
        state = ConnectionState.CONNECTED
        errorCode = null
        errorSource = null
        recoverable = false
        startHeartbeat()
        notifyListeners()
        val room = desiredRoomId
        // A room already joined, or whose join is under way, is not joined again.
        if (room != null && !(room == activeRoomId && (accountState == AccountState.JOINED || pendingRoomId == room))) {
            post(RoomSyncTask(syncCounter.incrementAndGet(), this, room))
        }
    }

    private fun handleDisconnect(code: Int) {
        if (state == ConnectionState.TERMINAL) return
        connecting = false
        authenticated = false
        state = ConnectionState.DISCONNECTED
        val room = activeRoomId
        activeRoomId = null
        pendingRoomId = null
        // A wanted room waits for the account to come back, and the reconnect then rejoins it.
        if (desiredRoomId != null) accountState = AccountState.WAITING_FOR_ACCOUNT
        notifyListeners()
        // The closed session is reported with the room that was active, before the reconnect is
        // scheduled.
        imSessionCloseCallback?.onSessionClosed(userId, room, code, "disconnected")
        reconnectLater(code)
    }

    private fun scheduleReconnect(attemptId: Long) {
        // Only the current session reconnects; a stale attemptId does nothing.
        if (attemptId == this.attemptId) reconnectLater(0)
    }

    /** Logs in again after a jittered backoff: at once the first time, then about 1, 2, 4 and 8 seconds. */
    private fun reconnectLater(code: Int) {
        // The base delay by reconnectCount is 0 → 0, 1 → 1000, 2 → 2000, 3 → 4000, and 4 or more →
        // 8000 ms. startSession and handleConnected reset the count to 0.
        val base = if (reconnectCount == 0) 0L else 1000L shl minOf(reconnectCount - 1, 3)
        reconnectCount++
        val request = RoomRequest(attemptId, desiredRoomId)
        schedule(ReconnectTask(this, request, code), RandomDelayProvider.INSTANCE.randomDelay(base))
    }

    private fun handleRoomRequest(request: RoomRequest, code: Int) {
        // A reconnect is dropped when stale, while closing or logging out, or while a login is
        // already running.
        if (request.attemptId != attemptId || closing || loggingOut || connecting) return
        if (state != ConnectionState.DISCONNECTED) return
        logger("reconnect after code=$code")
        if (request.roomId != null && request.roomId == desiredRoomId) accountState = AccountState.WAITING_FOR_ACCOUNT
        login()
    }

    /** Ends the session: asked for here (the client is logged out too), or ended by the service. */
    private fun logout(code: Int, requested: Boolean) {
        // A session ended by the service is not logged out again on the client.
        if (requested) client.logout()
        dropSession()
        connecting = false
        val room = activeRoomId
        activeRoomId = null
        pendingRoomId = null
        accountState = AccountState.NONE
        state = ConnectionState.DISCONNECTED
        notifyListeners()
        // The close callback fires only for sessions the service ended; requested logouts report
        // through state alone.
        if (!requested) imSessionCloseCallback?.onSessionClosed(userId, room, code, "logout")
    }

    private fun dropSession() {
        sessionInfo = null
        authenticated = false
        // Raising closeId marks the armed SessionCheckTask, which holds the closeId of its time,
        // as belonging to an ended session.
        closeId++
    }

    private fun reportError(code: Int, source: ErrorSource, recoverable: Boolean) {
        errorCode = code
        errorSource = source
        this.recoverable = recoverable
    }

    private fun setFailure(code: Int, terminal: Boolean) {
        connecting = false
        // A non-terminal failure keeps the current state and only notifies.
        if (terminal) state = ConnectionState.TERMINAL
        logger("failure code=$code terminal=$terminal")
        notifyListeners()
    }

    /** The room could not be joined or kept: the room intent ends with the error. */
    private fun failLogin(code: Int) {
        // The room intent is cleared, so no later reconnect or sync joins it again.
        desiredRoomId = null
        accountState = AccountState.NONE
        reportError(code, ErrorSource.ROOM, false)
        notifyListeners()
    }

    /** The service has no login for the account: log in again, or ask the host for a token when none is left. */
    private fun fetchAccount() {
        if (sessionInfo == null) {
            tokenCallback?.invoke(true)
        } else if (state == ConnectionState.DISCONNECTED && !connecting) {
            scheduleReconnect(attemptId)
        }
    }

    private fun notifyListeners() {
        val current = currentState()
        stateChangeCallback?.onStateChanged(current, current.errorKind ?: current.account)
    }

    /** A new heartbeat run: the armed check of the older run is dropped. */
    private fun startHeartbeat() {
        // A new lastAckId marks older checks as stale. Clearing tokenCheckPending lets
        // requestSessionCheck arm a check for this run.
        lastAckId++
        tokenCheckPending = false
        requestSessionCheck()
    }

    /** Checks that the service still has the login, and arms the next check. */
    private fun requestSessionCheck() {
        // A client that is no longer logged in is handled as a disconnect with NOT_LOGGED_IN, and
        // no check is armed.
        if (!client.isLoggedIn) {
            handleDisconnect(ImCloud.NOT_LOGGED_IN)
            return
        }
        // At most one check is armed at a time.
        if (tokenCheckPending) return
        tokenCheckPending = true
        schedule(SessionCheckTask(closeId, this, attemptId, lastAckId, activeRoomId), SESSION_CHECK_MS)
    }

    private fun syncRoom(roomId: String) {
        // The old room is left first when switching rooms; a rejoin of the same room leaves
        // nothing.
        activeRoomId?.takeIf { it != roomId }?.let { client.leaveRoom(it) }
        desiredRoomId = roomId
        activeRoomId = roomId
        pendingRoomId = roomId
        accountState = AccountState.JOINING
        // The fence at join time becomes the generation that this join's messages carry.
        joinedGeneration = generation
        // When recordRoom returns true, the seen-message cache starts over, the history reveal is
        // armed, and queued room events are dropped.
        if (roomTracker.recordRoom(roomId, joinedGeneration)) {
            seenMessages = SeenMessageCache(512)
            revealPending = true
            events.invalidate()
        }
        notifyListeners()
        // Captured, so the join's answer carries the generation of its own join, not a later one.
        val joinGeneration = joinedGeneration
        client.joinRoom(roomId) { code, history ->
            if (code != ImCloud.OK) post(RoomErrorTask(roomId, this, code))
            else post { onJoined(roomId, joinGeneration, history) }
        }
    }

    private fun onJoined(roomId: String, joinGeneration: Long, history: List<ImCloud.Message>) {
        // An answer for a room that is no longer pending (left, or replaced by another join) is
        // ignored.
        if (roomId != pendingRoomId) return
        pendingRoomId = null
        accountState = AccountState.JOINED
        startHeartbeat()
        notifyListeners()
        // History is revealed once per recordRoom change; a plain rejoin does not repeat it.
        if (revealPending) {
            revealPending = false
            revealHistory(roomId, joinGeneration, history)
        }
    }

    private fun retrySync() {
        val room = desiredRoomId ?: return
        if (state == ConnectionState.CONNECTED && !(room == activeRoomId && accountState == AccountState.JOINED)) {
            syncRoom(room)
        }
    }

    /** After a token renewal: the room is joined again if it was lost meanwhile. */
    private fun syncRooms(session: SessionInfo) {
        // Identity check: a renewal answer for a session replaced meanwhile is ignored, and
        // refreshing stays as the newer session set it.
        if (session !== sessionInfo) return
        refreshing = false
        post(RoomSyncRetryTask(syncCounter.incrementAndGet(), this))
    }

    /** Each message once per room join, and only while its room and generation are current. */
    private fun deliverRoomMessage(message: ImCloud.Message, joinGeneration: Long, isHistory: Boolean) {
        // A message markSeen reports as already seen is dropped, so each message is delivered once
        // per join.
        if (!seenMessages.markSeen(message.roomId, message.id)) return
        val payload = mapOf("messageId" to message.id, "roomGeneration" to joinGeneration, "isHistory" to isHistory)
        roomGate.dispatchRoomEvent(message.roomId, joinGeneration, { extras ->
            chatRoomMessageCallback?.onMessage(message.roomId, ImMessage(message.userId, message.nickname, message.text, extras))
        }, payload)
    }

    /** Shows the history on joining, spaced out as RoomHistoryReveal plans it, then the history_complete event. */
    private fun revealHistory(roomId: String, joinGeneration: Long, history: List<ImCloud.Message>) {
        val plan = RoomHistoryReveal.buildRevealSchedule(history.size)
        // revealed[0] counts the history messages shown and revealed[1] the completion events
        // sent. They are array slots because the scheduled lambdas change them.
        val revealed = IntArray(2)
        // Checked as each scheduled step runs, so leaving the room or moving the fence stops the
        // rest of the reveal.
        val current = { activeRoomId == roomId && generation == joinGeneration }
        history.forEachIndexed { index, message ->
            schedule({
                if (RoomHistoryReveal.canReveal(revealed[0], revealed[1], current(), history.size, 1)) {
                    revealed[0]++
                    deliverRoomMessage(message, joinGeneration, true)
                }
            }, plan.messageDelaysMs[index])
        }
        schedule({
            // The completion event is sent at most once, and only while the room and generation
            // are still current.
            if (current() && revealed[1] == 0) {
                revealed[1]++
                val event = RoomHistoryReveal.buildHistoryCompleteEvent(roomId, joinGeneration, history.size)
                roomGate.dispatchRoomEvent(roomId, joinGeneration, { extras ->
                    chatRoomMessageCallback?.onMessage(roomId, ImMessage("", "", "", extras))
                }, event)
            }
        }, plan.completionDelayMs)
    }

    companion object {
        /** The runtime's debuggable switch: managers made afterwards log their steps. */
        @Volatile var loggingEnabled = false
        private const val TAG = "ImManager"
        private const val LOGIN_TIMEOUT_MS = 15_000L
        private const val CONNECT_TIMEOUT_MS = 20_000L
        private const val ERROR_RETRY_MS = 5_000L
        private const val SESSION_CHECK_MS = 30_000L

        @Suppress("UNCHECKED_CAST")
        private fun loggerFor(enabled: Boolean): (String) -> Unit =
            if (enabled) { message -> LiveLogger.debug(TAG, message) } else IgnoreStringConsumer.INSTANCE as (String) -> Unit

        // The tasks' accessors.
        @JvmStatic fun runOnQueue(c: ImManager, block: Function0<Unit>) = c.post(block)
        @JvmStatic fun getConnectId(c: ImManager) = c.connectId
        @JvmStatic fun getAttemptId(c: ImManager) = c.attemptId
        @JvmStatic fun getRetryId(c: ImManager) = c.retryId
        @JvmStatic fun getLoginAttemptId(c: ImManager) = c.loginAttemptId
        @JvmStatic fun getRequestId(c: ImManager) = c.requestId
        @JvmStatic fun getCloseId(c: ImManager) = c.closeId
        @JvmStatic fun getLastAckId(c: ImManager) = c.lastAckId
        @JvmStatic fun getLastSyncSeq(c: ImManager) = c.lastSyncSeq
        @JvmStatic fun getLastRoomSeq(c: ImManager) = c.lastRoomSeq
        @JvmStatic fun getSequenceNo(c: ImManager) = c.sequenceNo
        @JvmStatic fun getState(c: ImManager) = c.state
        @JvmStatic fun getSessionInfo(c: ImManager) = c.sessionInfo
        @JvmStatic fun getActiveRoomId(c: ImManager) = c.activeRoomId
        @JvmStatic fun getPendingRoomId(c: ImManager) = c.pendingRoomId
        @JvmStatic fun getSequencer(c: ImManager) = c.sequencer
        @JvmStatic fun getLogger(c: ImManager) = c.logger
        @JvmStatic fun isConnecting(c: ImManager) = c.connecting
        @JvmStatic fun isClosing(c: ImManager) = c.closing
        @JvmStatic fun isLoggingOut(c: ImManager) = c.loggingOut
        @JvmStatic fun isInitialized(c: ImManager) = c.initialized
        @JvmStatic fun isAuthenticated(c: ImManager) = c.authenticated
        @JvmStatic fun isSyncPending(c: ImManager) = c.pendingRoomId != null
        @JvmStatic fun setConnecting(c: ImManager, value: Boolean) { c.connecting = value }
        @JvmStatic fun setState(c: ImManager, value: ConnectionState) { c.state = value }
        @JvmStatic fun setActiveRoomId(c: ImManager, value: String?) { c.activeRoomId = value }
        @JvmStatic fun setPendingRoomId(c: ImManager, value: String?) { c.pendingRoomId = value }
        @JvmStatic fun setAccountState(c: ImManager, value: AccountState) { c.accountState = value }
        @JvmStatic fun setInitialized(c: ImManager, value: Boolean) { c.initialized = value }
        @JvmStatic fun setSequenceNo(c: ImManager, value: Long) { c.sequenceNo = value }
        @JvmStatic fun setLastSyncSeq(c: ImManager, value: Long) { c.lastSyncSeq = value }
        @JvmStatic fun setLastRoomSeq(c: ImManager, value: Long) { c.lastRoomSeq = value }
        @JvmStatic fun setTokenCheckPending(c: ImManager, value: Boolean) { c.tokenCheckPending = value }
        @JvmStatic fun setTokenExpired(c: ImManager, value: Boolean) { c.tokenExpired = value }
        @JvmStatic fun setRefreshing(c: ImManager, value: Boolean) { c.refreshing = value }
        @JvmStatic fun setFailure(c: ImManager, code: Int, terminal: Boolean) = c.setFailure(code, terminal)
        @JvmStatic fun formatSequence(c: ImManager, sequence: Long) = "${c.userId}#$sequence"
        @JvmStatic fun scheduleReconnect(c: ImManager, attemptId: Long) = c.scheduleReconnect(attemptId)
        @JvmStatic fun handleConnected(c: ImManager) = c.handleConnected()
        @JvmStatic fun handleDisconnect(c: ImManager, code: Int) = c.handleDisconnect(code)
        @JvmStatic fun handleError(c: ImManager, attemptId: Long, retryId: Long, message: String, code: Int) =
            c.handleError(attemptId, retryId, message, code)
        @JvmStatic fun handleConnectResult(c: ImManager, attemptId: Long, loginAttemptId: Long, code: Int) =
            c.handleConnectResult(attemptId, loginAttemptId, code)
        @JvmStatic fun handleRoomRequest(c: ImManager, request: RoomRequest, code: Int) = c.handleRoomRequest(request, code)
        @JvmStatic fun reportError(c: ImManager, code: Int, source: ErrorSource, recoverable: Boolean) =
            c.reportError(code, source, recoverable)
        @JvmStatic fun failLogin(c: ImManager, code: Int) = c.failLogin(code)
        @JvmStatic fun fetchAccount(c: ImManager) = c.fetchAccount()
        @JvmStatic fun notifyListeners(c: ImManager) = c.notifyListeners()
        @JvmStatic fun requestSessionCheck(c: ImManager) = c.requestSessionCheck()
        @JvmStatic fun startHeartbeat(c: ImManager) = c.startHeartbeat()
        @JvmStatic fun clearSession(c: ImManager) = c.dropSession()
        @JvmStatic fun syncRoom(c: ImManager, roomId: String) = c.syncRoom(roomId)
        @JvmStatic fun syncRooms(c: ImManager, session: SessionInfo) = c.syncRooms(session)
        @JvmStatic fun retrySync(c: ImManager) = c.retrySync()
        @JvmStatic fun logout(c: ImManager, code: Int, requested: Boolean) = c.logout(code, requested)
    }
}

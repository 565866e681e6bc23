/*
 * Holds the process-wide live SDK runtime. initializeSdk tears down the previous session, advances
 * a generation counter and rebuilds the token store, network gate, domain router, auth, package,
 * RTC, gift, metrics and system services, then registers a default-network callback and publishes
 * or reuses an IM manager. Every asynchronous path (home connect loop, room credential job, token
 * refresh, recovery, network events) captures the generation it started under and stops once it no
 * longer matches. A per-generation registry holds the IM manager, the room-intent owner, the jobs
 * and the shared existing-account query. Launchers reserve a gate, build a lazy job, store it,
 * cancel the previous job and only then start it.
 */
package sdk.runtime

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import auth.AuthManager
import auth.TokenStore
import api.client.NetworkAvailability
import api.client.ValueHolder
import app.domain.DomainRouter
import app.gift.cache.GiftManager
import app.im.ImManager
import app.live.coordinator.LiveRoomCoordinator
import app.metrics.MetricsClient
import app.rtc.AudienceRtcController
import app.system.SystemInfo
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveTheme
import java.lang.ref.WeakReference
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.feed.PlaybackPerfTracker
import live.runtime.PackageRuntime
import logging.LiveLogger

/**
 * SDK 进程级运行时单例。
 *
 * 持有跨 Activity 共享的资源：IM、RTC、TokenStore、DomainRouter、PackageRuntime、SystemInfo。
 */
internal object SdkRuntime {

    private const val TAG = "SdkRuntime"

    /**
     * Throws IllegalStateException until initializeSdk has stored the application context. Reads
     * go through the volatile backing field, so other threads see the latest value.
     */
    val appContext: Context get() = _appContext ?: error("LiveSDK is not initialized")
    @Volatile
    private var _appContext: Context? = null
    val liveConfig: LiveConfig get() = _liveConfig ?: error("LiveSDK is not initialized")
    @Volatile
    private var _liveConfig: LiveConfig? = null
    /**
     * Reading throws before initialization, but the setter accepts a new theme at any time, even
     * before initialize.
     */
    var liveTheme: LiveTheme
        get() = _liveTheme ?: error("LiveSDK is not initialized")
        set(value) {
            _liveTheme = value
        }
    @Volatile
    private var _liveTheme: LiveTheme? = null

    /**
     * Each lateinit service is replaced on every initializeSdk call. Reading one before the first
     * call throws UninitializedPropertyAccessException.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var domainRouter: DomainRouter
        private set
    lateinit var auth: AuthManager
        private set
    lateinit var packages: PackageRuntime
        private set
    lateinit var rtc: AudienceRtcController
        private set
    lateinit var gift: GiftManager
        private set
    lateinit var system: SystemInfo
        private set
    lateinit var metrics: MetricsClient
        private set
    /**
     * These alias getters forward to the lateinit fields, so they throw the same way before
     * initialization.
     */
    val authService: AuthManager get() = auth
    val rtcEngine: AudienceRtcController get() = rtc
    val giftManager: GiftManager get() = gift
    val systemInfo: SystemInfo get() = system
    val metricsClient: MetricsClient get() = metrics
    val config: LiveConfig get() = liveConfig
    /**
     * Looks up the manager the registry holds for the current generation. It is null when none has
     * been published for that generation.
     */
    val imService: ImManager? get() = sessionRegistry.getManager(generation.get())

    /**
     * Read only by launchImRecovery and by the reuse branch of initializeSdk. launchImRecovery
     * does nothing while this is null.
     */
    @Volatile
    private var imSession: ImManager? = null
    /**
     * When true, network availability and IM re-enable schedule recovery, and connectImRuntime
     * refuses to publish a new manager.
     */
    @Volatile
    private var imConnected = false
    @Volatile
    private var imConnecting = false
    /**
     * Backoff exponent for launchImRecovery. It is reset to 0 on a resetting call and grows by one
     * per recovery launch. It is not volatile and is written from the IO recovery coroutine.
     */
    private var retryAttempt = 0
    private var recoveryJob: Job? = null
    /**
     * Reported as errorCode in the fallback IM state, and cleared in the reuse branch of
     * initializeSdk.
     */
    private var lastErrorCode: Int? = null
    /**
     * Kept so that tearDownSession can unregister the default-network callback of the previous
     * generation.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Checked on every home connect and room currency check. False makes connectImSession return
     * at once and makes room requests count as stale.
     */
    @Volatile
    private var imFeatureEnabled: Boolean = true

    /**
     * Gate that waitForNetworkValidation blocks on before domain and login requests. It is rebuilt
     * in initializeSdk from the active network, reset on a default-network change and marked valid
     * once capabilities pass.
     */
    private var networkAvailability = NetworkAvailability(initiallyAvailable = true)
    /**
     * Tracks the current default network, which onAvailable, onLost and onCapabilitiesChanged
     * compare against.
     */
    private var networkHandle = ValueHolder<Network?>(null)
    private val networkLock = Any()

    /**
     * Held weakly so a destroyed host Activity can be collected. Only one live Activity may hold
     * the container at a time.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * The single owner allowed at a time, compared by identity. Once the owner is collected, the
     * slot counts as free.
     */
    private var ownerRef: WeakReference<Any>? = null

    /**
     * The current bridge target. Each attach creates a new binding, and IM listeners compare it by
     * identity, so events captured for an older binding are dropped.
     */
    @Volatile
    private var bridgeBinding: BridgeBinding? = null
    /**
     * Ids start at 1 because incrementAndGet runs before the first use.
     */
    private val nextEmitterId = AtomicLong(0L)
    /**
     * Session bundle for the current generation. It is null after tearDownSession until
     * initializeSdk creates the next one, and most IM entry points return early while it is null.
     */
    @Volatile
    private var session: ImRuntimeSession? = null

    /**
     * Reset to the feed and cleared when the attached Activity detaches.
     */
    @Volatile
    var containerHost: LiveRoomCoordinator? = null
    @Volatile
    var feedVisibilityCallback: ((Boolean) -> Unit)? = null
    @Volatile
    var panelOpenCallback: ((Boolean) -> Unit)? = null
    @Volatile
    var homeRefreshCallback: (() -> Unit)? = null
    @Volatile
    var pageCaptureCallback: ((String, Boolean) -> Unit)? = null
    /**
     * The setter is private, so it can only be changed through setLiveContainerCallback.
     */
    @Volatile
    var liveContainerCallback: LiveContainerCallback? = null
        private set
    /**
     * When set, finishHostActivity calls this instead of finishing the Activity. It is cleared on
     * owner release and on Activity detach.
     */
    @Volatile
    var finishRequest: (() -> Unit)? = null
    /**
     * Cleared together with finishRequest. While null, handleBack reports the back press as not
     * handled.
     */
    @Volatile
    var backHandler: (() -> Boolean)? = null

    /**
     * tearDownSession does not cancel this root job, so ioScope outlives every session. Despite
     * its name, ioScope runs on the main dispatcher unless a launch picks another one.
     */
    private val rootJob = SupervisorJob()
    val ioScope = CoroutineScope(rootJob + Dispatchers.Main.immediate)
    /**
     * Cancelled by tearDownSession and replaced in initializeSdk, so every coroutine in
     * sessionScope ends with its generation. The SupervisorJob keeps one failing child from
     * cancelling its siblings.
     */
    private var sessionJob = SupervisorJob()
    private var sessionScope = CoroutineScope(sessionJob + Dispatchers.Main.immediate)
    /**
     * Serializes token sync, the existing-account query and room credential resolution. Coroutine
     * Mutex is not reentrant, so code that holds it must not call queryAndConnectExisting or
     * resolveRoomCredentials.
     */
    private val connectMutex = Mutex()
    /**
     * Issues the fence and join versions for room tickets.
     */
    private val ticketGenerator = TokenCounter()
    /**
     * A monotonic credential version shared by tickets, token refreshes and connect attempts, and
     * passed on to connectWithTimeout.
     */
    private val ticketCounter = AtomicLong(0L)
    /**
     * Incremented only by tearDownSession. It starts at 0, so the first initializeSdk runs under
     * generation 1.
     */
    private val generation = AtomicLong(0L)
    /**
     * Per-generation slot for the IM manager, the room-intent owner, the home, room and token
     * jobs, and the shared existing-account query. tearDownSession resets it to the new
     * generation.
     */
    private val sessionRegistry =
        GenerationSlot<ImManager, ImRoomIntentState, Job, Deferred<ImConnectExistingResult>>(0L)

    /**
     * Sets or clears the manager's three listeners. With a null binding all three become null.
     * Otherwise each forwards through dispatchImEvent with the generation and manager captured
     * here, so a listener stays tied to this pair after either changes.
     */
    private fun bindImCallbacks(
        runtimeGeneration: Long,
        runtimeManager: ImManager,
        binding: BridgeBinding?
    ) {
        val listener = if (binding != null) object : ImStateChangeListener {
            override fun onStateChanged(state: ImManager.ImState, reason: String) {
                dispatchImEvent(binding, runtimeGeneration, runtimeManager, "im_state", buildImStateMap(state))
            }
        } else null
        runtimeManager.stateChangeCallback = listener
        // Extras are added after the fixed keys. Map plus keeps the right-hand entry, so an extra
        // named channel, uid, author or text replaces the fixed value.
        runtimeManager.chatRoomMessageCallback = if (binding != null) object : ImMessageListener {
            override fun onMessage(roomId: String, message: app.im.ImMessage) {
                dispatchImEvent(
                    binding,
                    runtimeGeneration,
                    runtimeManager,
                    "room_message",
                    mapOf(
                        "channel" to roomId,
                        "uid" to message.userId,
                        "author" to message.authorName,
                        "text" to message.content
                    ) + message.extras
                )
            }
        } else null
        // Private messages carry no extras, unlike room messages.
        runtimeManager.directMessageCallback = if (binding != null) object : ImPrivateMessageListener {
            override fun onPrivateMessage(userId: String, message: app.im.ImMessage) {
                dispatchImEvent(
                    binding,
                    runtimeGeneration,
                    runtimeManager,
                    "private_message",
                    mapOf(
                        "uid" to userId,
                        "author" to message.authorName,
                        "text" to message.content
                    )
                )
            }
        } else null
    }

    /**
     * Replaces the bridge target. A null emitter detaches the bridge and also clears the current
     * manager's listeners. A non-null emitter immediately receives an im_state snapshot, taken
     * from the published manager or else from the fallback state.
     */
    fun attachBridgeEmitter(emitter: ((event: String, payload: Map<String, Any?>) -> Unit)?) {
        val binding = emitter?.let { BridgeBinding(nextEmitterId.incrementAndGet(), it) }
        bridgeBinding = binding
        val runtimeGeneration = generation.get()
        val currentSession = sessionRegistry.getManager(runtimeGeneration)
        if (currentSession != null) {
            bindImCallbacks(runtimeGeneration, currentSession, binding)
        }
        if (binding != null) {
            val imState = currentSession?.currentState() ?: buildFallbackImState()
            binding.emitter("im_state", buildImStateMap(imState))
        }
    }

    /**
     * Does nothing while no bridge emitter is attached.
     */
    fun dispatchEvent(event: String, data: Map<String, Any?>) {
        emitToBridge(event, data)
    }

    /**
     * Falls back to the synthetic state when no manager is published for the current generation.
     */
    fun emitCurrentImState() {
        val imState = sessionRegistry.getManager(generation.get())?.currentState() ?: buildFallbackImState()
        emitToBridge("im_state", buildImStateMap(imState))
    }

    fun setLiveContainerCallback(callback: LiveContainerCallback?) {
        liveContainerCallback = callback
    }

    /**
     * Checks the owner slot, not activityRef.
     */
    fun hasAttachedActivity(): Boolean = ownerRef?.get() != null

    /**
     * Claims the slot and returns true when it is free, meaning never set or already collected. It
     * returns true again for the same owner by identity, and false for any other owner.
     */
    fun attachOwner(owner: Any): Boolean {
        val currentOwner = ownerRef?.get()
        if (currentOwner == null) {
            ownerRef = WeakReference(owner)
            return true
        }
        return currentOwner === owner
    }

    fun tryAcquireOwner(owner: Any): Boolean = attachOwner(owner)

    /**
     * Ignored unless the caller is the current owner by identity. Releasing also clears the
     * finish, back and page-capture callbacks.
     */
    fun releaseOwner(owner: Any) {
        if (ownerRef?.get() !== owner) return
        ownerRef = null
        clearAttachedCallbacks()
    }

    /**
     * A missing handler counts as not handled.
     */
    fun handleBack(): Boolean = backHandler?.invoke() == true

    /**
     * Rejects a second, different Activity while the first is still alive. The same Activity may
     * attach again, replacing its containers. This needs initializeSdk first, because rtc and gift
     * are lateinit.
     */
    fun attachContainerView(activity: Activity, rtcContainer: ViewGroup, giftContainer: ViewGroup?): Boolean {
        val currentAttachedActivity = activityRef?.get()
        if (currentAttachedActivity != null && currentAttachedActivity !== activity) {
            LiveLogger.warn(TAG, "attachContainer rejected: another host Activity is attached")
            return false
        }
        activityRef = WeakReference(activity)
        rtc.attachContainer(rtcContainer)
        // A null gift container leaves any earlier gift attachment as it is.
        if (giftContainer != null) gift.attach(giftContainer)
        return true
    }

    /**
     * 宿主 Activity 销毁时解除绑定并释放与其相关的回调。
     */
    fun detachActivity(activity: Activity) {
        // Only the Activity that attached the container can detach it. A call from any other
        // Activity does nothing.
        if (activityRef?.get() !== activity) return
        containerHost?.let {
            it.resetToFeed()
        }
        containerHost = null
        // The RTC surface and gift state are reset before the Activity reference is dropped.
        rtc.resetRemoteSurface()
        gift.release()
        gift.reset()
        activityRef = null
        // Clearing the bridge binding here stops all bridge events until a new emitter attaches.
        bridgeBinding = null
        clearAttachedCallbacks()
        // This clears the current manager's listeners but does not unpublish the manager.
        sessionRegistry.getManager(generation.get())?.clearCallbacks()
    }

    /**
     * Creates a ticket for the current generation with a fresh fence and join pair and a new
     * credential version, then registers it as the slot owner keyed by joinVersion. The manager's
     * generation moves to the fence version only when the registry accepts the entry. The ticket
     * is returned either way.
     */
    fun enterRoom(businessRoomId: String): ImRoomIntentTicket {
        val runtimeGeneration = generation.get()
        val versions = ticketGenerator.nextVersions()
        val ticket = ImRoomIntentTicket(
            runtimeGeneration = runtimeGeneration,
            fenceVersion = versions.fenceVersion,
            joinVersion = versions.joinVersion,
            credentialVersion = ticketCounter.incrementAndGet(),
            businessRoomId = businessRoomId
        )
        val registration = sessionRegistry.enter(
            runtimeGeneration,
            ticket.joinVersion,
            ImRoomIntentState(ticket, null)
        )
        if (registration.isAccepted) {
            registration.manager?.setGeneration(ticket.fenceVersion)
        }
        return ticket
    }

    fun joinRoom(businessRoomId: String): ImRoomIntentTicket = enterRoom(businessRoomId)

    /**
     * Leave tickets use one token for both the fence and join versions. The returned record's room
     * job is cancelled whether or not the leave is accepted. The manager's generation moves only
     * on acceptance.
     */
    fun leaveRoom(businessRoomId: String): ImRoomIntentTicket {
        val runtimeGeneration = generation.get()
        val version = ticketGenerator.nextToken()
        val ticket = ImRoomIntentTicket(
            runtimeGeneration = runtimeGeneration,
            fenceVersion = version,
            joinVersion = version,
            credentialVersion = ticketCounter.incrementAndGet(),
            businessRoomId = businessRoomId
        )
        val cleanupJobs = sessionRegistry.leave(runtimeGeneration, ticket.fenceVersion).also {
            it.roomJob?.cancel()
        }
        if (cleanupJobs.isAccepted) {
            cleanupJobs.manager?.setGeneration(ticket.fenceVersion)
        }
        return ticket
    }

    fun releaseRoom(businessRoomId: String): ImRoomIntentTicket = leaveRoom(businessRoomId)
    fun clearRoomState(businessRoomId: String): ImRoomIntentTicket = leaveRoom(businessRoomId)

    /**
     * 离开当前房间并结束宿主容器。
     */
    fun finishHostActivity() {
        // With no primary room, an empty id is passed, and a leave ticket is still issued.
        val activeRoomId = rtc.getPrimaryRoomId()
        leaveRoom(activeRoomId ?: "")
        // Stops the session while keeping the RTC engine for reuse.
        rtc.stopSessionPreservingEngine()
        gift.reset()
        // A host-supplied finish request takes precedence. Otherwise the weakly held Activity is
        // finished if it is still alive.
        val finish = finishRequest
        if (finish != null) {
            finish.invoke()
        } else {
            activityRef?.get()?.finish()
        }
    }

    /**
     * Clears only the per-host callbacks. The feed, panel, home and container callbacks stay set.
     */
    private fun clearAttachedCallbacks() {
        finishRequest = null
        backHandler = null
        pageCaptureCallback = null
    }

    /**
     * Disabling cancels the home and room jobs taken out of the registry, then returns. Enabling
     * re-arms in this order: restart a pending room credential check, restart the home connect
     * loop if the manager was ready, ask the manager to reconnect, then schedule recovery when
     * imConnected is set.
     */
    fun setImEnabled(enabled: Boolean) {
        imFeatureEnabled = enabled
        val runtimeGeneration = generation.get()
        val runtimeManager = sessionRegistry.getManager(runtimeGeneration)
        // The enable flag is forwarded to the manager as its debug mode.
        runtimeManager?.setDebugMode(enabled)
        if (!enabled) {
            sessionRegistry.detachHomeJob(runtimeGeneration)?.cancel()
            sessionRegistry.detachRoomJob(runtimeGeneration)?.cancel()
            return
        }
        sessionRegistry.getOwner(runtimeGeneration)?.request?.let { request ->
            launchRoomCredentialCheck(request, true)
        }
        if (sessionRegistry.isManagerReady(runtimeGeneration) && runtimeManager != null) {
            // Without a session, the rest of enabling is skipped, including reconnectIfNeeded and
            // recovery.
            val runtimeSession = session ?: return
            connectImSession(runtimeGeneration, runtimeSession, runtimeManager, true)
        }
        runtimeManager?.reconnectIfNeeded()
        if (imConnected) {
            launchImRecovery(generation.get(), true)
        }
    }

    /**
     * Incrementing generation first makes every coroutine and callback of the old session see
     * itself as stale before its scope is cancelled. The registry is reset to the new generation
     * and every job and query it held is cancelled. The manager is not disposed: it is prepared
     * for reuse and returned, so initializeSdk can republish it.
     */
    fun tearDownSession(): ImManager? {
        val nextGeneration = generation.incrementAndGet()
        session = null
        sessionJob.cancel()
        recoveryJob?.cancel()
        recoveryJob = null
        val context = _appContext
        val callback = networkCallback
        networkCallback = null
        if (context != null && callback != null) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // runCatching absorbs unregistration failures, for example for a callback the system
            // no longer holds.
            runCatching {
                cm?.unregisterNetworkCallback(callback)
            }
        }
        val released = sessionRegistry.reset(nextGeneration)
        released.homeJob?.cancel()
        released.roomJob?.cancel()
        released.tokenJob?.cancel()
        released.homeQuery?.cancel()
        val retainedManager = released.manager
        retainedManager?.prepareForReuse()
        return retainedManager
    }

    fun initialize(context: Context, liveConfig: LiveConfig, liveTheme: LiveTheme) = initializeSdk(context, liveConfig, liveTheme)

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    /**
     * Can be called again to rebuild the runtime. The previous session is torn down first and a
     * fresh session scope is created. Services are then built in dependency order (token store,
     * network gate, domain router, auth, packages, RTC, gift, metrics, system info), followed by
     * the network callback and finally the IM manager.
     */
    fun initializeSdk(context: Context, liveConfig: LiveConfig, liveTheme: LiveTheme) {
        val oldSession = tearDownSession()
        sessionJob = SupervisorJob()
        sessionScope = CoroutineScope(sessionJob + Dispatchers.Main.immediate)
        // Read after tearDownSession, so it is already the new value; on the first call 0 has
        // become 1.
        val runtimeGeneration = generation.get()

        _appContext = context.applicationContext
        _liveConfig = liveConfig
        _liveTheme = liveTheme
        LiveLogger.setEnabled(liveConfig.debuggable)
        ImManager.loggingEnabled = liveConfig.debuggable

        // 1. token store
        tokenStore = TokenStore(context.applicationContext).also { it.load() }
        // Captured as a local so the login callback uses this store even after a later initialize
        // reassigns tokenStore.
        val authTokenStore = tokenStore

        // 2. 网络可用性初始状态：取不到 ConnectivityManager 时视为可用。
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // With a ConnectivityManager present, the gate starts unavailable when there is no active
        // network or when its capabilities fail the required checks.
        val initialNetwork = cm?.activeNetwork
        networkAvailability = NetworkAvailability(
            initiallyAvailable = cm == null ||
                (initialNetwork != null && NetworkCapabilityChecks.hasRequiredCapabilities(
                    cm.getNetworkCapabilities(initialNetwork)
                ))
        )
        // Seeds the holder with the initial network, which later callback events are compared
        // against.
        networkHandle = ValueHolder(initialNetwork)

        // 3. domain router
        domainRouter = DomainRouter(
            context = context.applicationContext,
            seedBaseUrl = liveConfig.apiBaseUrl,
            dynamicEnabled = true,
            beforeRequest = ::waitForNetworkValidation,
            onBaseChanged = { base -> LiveLogger.infoTagged(TAG, "resource domain changed: $base") }
        )

        // 4. auth manager
        auth = AuthManager(
            config = liveConfig,
            tokenStore = tokenStore,
            baseUrlProvider = { domainRouter.getApiBase() ?: "" },
            resourceBaseUrlProvider = { domainRouter.getResourceBase() ?: "" },
            onUnauthorized = { },
            preLoginHook = ::waitForNetworkValidation,
            onLoginSuccess = { onAuthConfigured(runtimeGeneration, liveConfig, authTokenStore) }
        )
        // The session captures the auth and token store built for this generation, so its
        // coroutines keep using them after a later initialize replaces the fields.
        session = ImRuntimeSession(runtimeGeneration, sessionScope, auth, tokenStore)

        // The providers are lambdas, so packages read the current API base and token at call time.
        packages = PackageRuntime(
            context.applicationContext,
            { domainRouter.currentApiBase() },
            { tokenStore.token }
        )

        val rtcController = AudienceRtcController(context.applicationContext)
        // Whether the feed pager reuses the RTC engine comes from config; finishHostActivity stops
        // the session through the engine-preserving path.
        rtcController.setPreserveEngine(liveConfig.feedPagerEngineReuse)
        if (liveConfig.debuggable) {
            rtcController.setLogListener(PlaybackPerfTracker.INSTANCE::onEvent)
        }
        rtcController.setLogVerbose(liveConfig.debuggable)
        rtc = rtcController

        gift = GiftManager(context.applicationContext)
        metrics = MetricsClient(context.applicationContext, liveConfig)
        // Hosts are looked up lazily. The attached Activity is preferred over the application
        // context, and the owner is exposed only when it is a Fragment.
        system = SystemInfo(context.applicationContext, { activityRef?.get() ?: context }) { ownerRef?.get() as? Fragment }

        // Registered for the new generation, so its events are ignored once generation moves on.
        registerNetworkCallback(context.applicationContext)

        // Three cases. A manager retained by tearDownSession is republished but not owned, so it
        // is not disposed on rejection. With neither a retained nor a legacy session, a new owned
        // manager is created. Otherwise the legacy session is kept, marked connected and recovered
        // with a reset backoff.
        val legacySession = imSession
        if (oldSession != null && legacySession == null) {
            connectImRuntime(runtimeGeneration, oldSession, false)
            LiveLogger.infoTagged(TAG, "IM manager retained for runtime generation=$runtimeGeneration")
        } else if (legacySession == null) {
            connectImWithContext(runtimeGeneration, context.applicationContext)
        } else {
            imSession = legacySession
            imConnected = true
            retryAttempt = 0
            lastErrorCode = null
            emitImStateIfNeeded()
            launchImRecovery(runtimeGeneration, true)
        }
        val packageRuntime = packages
        // Preload runs on IO only if no newer initialize happened before it starts, and it is
        // cancelled along with sessionJob.
        sessionScope.launch(Dispatchers.IO) {
            if (runtimeGeneration == generation.get()) {
                packageRuntime.preload()
            }
        }
    }

    /**
     * Ignored for stale generations. A blank stored user id falls back to the host uid for
     * identification. Debuggable builds also send a smoke-test event with the current API base.
     */
    private fun onAuthConfigured(runtimeGeneration: Long, config: LiveConfig, store: TokenStore) {
        if (runtimeGeneration != generation.get()) return
        val userId = store.userId
        metrics.identify(if (userId.isBlank()) config.hostUid else userId, config.appId)
        if (config.debuggable) {
            metrics.track(
                "_sdk_smoke_test",
                mapOf(
                    "mode" to "builtin",
                    "fileUpload" to true,
                    "apiBase" to domainRouter.currentApiBase()
                )
            )
        }
    }

    /**
     * Token-refresh path, used only for a manager that is not terminal. It marks the slot joinable
     * and reserves a token job slot, doing nothing if reservation fails. The lazy job fetches a
     * new IM token, saves it and reconnects with a fresh credential version, checking after each
     * step that the manager is still current.
     */
    private fun restartImSession() {
        val runtimeSession = session ?: return
        val runtimeGeneration = runtimeSession.generation
        val currentSession = sessionRegistry.getManager(runtimeGeneration)
        if (currentSession == null || !isActiveState(currentSession.currentState())) return

        sessionRegistry.setJoinable(runtimeGeneration, true)
        val attempt = sessionRegistry.reserveToken(runtimeGeneration, currentSession) ?: return
        val job = runtimeSession.scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val result = runtimeSession.auth.fetchImToken() ?: return@launch
            if (!result.exists || !sessionRegistry.isCurrent(runtimeGeneration, currentSession)) return@launch
            if (runtimeSession.tokenStore.save(
                    appKey = result.appKey,
                    uid = result.userId,
                    token = result.token,
                    expiresAt = result.expireAt
                ) &&
                sessionRegistry.isCurrent(runtimeGeneration, currentSession)
            ) {
                syncUserTokenWithTtl(
                    runtimeGeneration,
                    runtimeSession.tokenStore,
                    currentSession,
                    ticketCounter.incrementAndGet()
                )
            }
        }
        // The job starts only after it is stored in the reserved slot. If storing fails, the job
        // is cancelled before it starts; otherwise the previous token job is cancelled first, so a
        // single token job is active per slot.
        if (!sessionRegistry.setTokenJob(attempt, job)) {
            job.cancel()
            return
        }
        attempt.previous?.cancel()
        job.start()
    }

    /**
     * Returns a fallback state with exists null when there is no session, registration is
     * rejected, or no manager is published; the last case also emits the fallback state. Otherwise
     * one existing-account query is shared among concurrent callers, and its result sets manager
     * readiness.
     */
    suspend fun ensureImConnectedIfExisting(): ImConnectExistingResult {
        val runtimeSession = session ?: return ImConnectExistingResult(
            exists = null,
            started = false,
            state = buildFallbackImState()
        )
        val runtimeGeneration = runtimeSession.generation
        val credentialVersion = ticketCounter.incrementAndGet()
        val registration = sessionRegistry.register(runtimeGeneration)
        if (!registration.isAccepted) {
            return ImConnectExistingResult(
                exists = null,
                started = false,
                state = buildFallbackImState()
            )
        }
        val runtimeManager = registration.manager
        if (runtimeManager == null) {
            emitImStateIfNeeded()
            return ImConnectExistingResult(
                exists = null,
                started = false,
                state = buildFallbackImState()
            )
        }
        val result = queryAndConnectExistingSingleFlight(
            runtimeSession,
            runtimeManager,
            credentialVersion
        )
        // If a teardown happened during the query, readiness of the new generation is left
        // untouched.
        if (runtimeGeneration != generation.get()) return result
        val exists = result.exists
        // A null exists means no token or a stale generation. The manager is marked ready and the
        // home connect loop starts without an immediate sync.
        if (exists == null) {
            sessionRegistry.setManagerReady(runtimeGeneration, true)
            connectImSession(runtimeGeneration, runtimeSession, runtimeManager, false)
            return result
        }
        if (!exists) {
            sessionRegistry.setManagerReady(runtimeGeneration, false)
            return result
        }
        // An existing account marks the manager ready only when this query did not itself start
        // the connection; true/true leaves it not ready.
        sessionRegistry.setManagerReady(runtimeGeneration, !result.started)
        return result
    }

    /**
     * Runs entirely under connectMutex. It leases the room commit for the request's owner, then
     * tries credentials in order: the request's own token (or, if that is blank, a sync from the
     * token store), then, if neither committed, a freshly fetched token that is saved before
     * connecting. A room join is committed separately. Returns true only when both succeed, the
     * request is still current and the owner is unchanged.
     */
    private suspend fun resolveRoomCredentials(request: RoomCredentialRequest): Boolean {
        connectMutex.withLock {
            val owner = findRoomIntentState(request) ?: return false
            val attempt = sessionRegistry.leaseRoomCommit(request.ticket.runtimeGeneration, owner)
                ?: return false
            if (!isRoomRequestCurrent(request)) return false
            var ready = if (!request.token.isBlank()) {
                sessionRegistry.commitLease(attempt, object : CredentialCommit {
                    override fun canReconnect() = isRoomRequestCurrent(request)

                    override fun commit(manager: ImManager) {
                        manager.connectWithTimeout(
                            request.appKey,
                            request.userId,
                            request.token,
                            request.ticket.credentialVersion
                        )
                    }
                }) == true
            } else {
                sessionRegistry.commitLease(attempt, object : CredentialCommit {
                    // This commit skips the currency check. The fetch path and the join below
                    // still apply it.
                    override fun canReconnect() = true

                    override fun commit(manager: ImManager) {
                        syncUserToken(
                            request.ticket.runtimeGeneration,
                            request.session.tokenStore,
                            manager
                        )
                    }
                }) == true
            }
            // commitLease returns null for a stale lease, and == true turns that into false, so a
            // stale lease also leads to a fetch.
            if (!ready) {
                val fetched = request.session.auth.fetchImToken()
                // The fetch suspends while the mutex is held, so currency is checked again after
                // it.
                if (!isRoomRequestCurrent(request)) return false
                ready = fetched != null && fetched.exists && sessionRegistry.commitLease(
                    attempt,
                    object : CredentialCommit {
                        override fun canReconnect() = isRoomRequestCurrent(request)

                        override fun commit(manager: ImManager) {
                            if (!request.session.tokenStore.save(
                                    appKey = fetched.appKey,
                                    uid = fetched.userId,
                                    token = fetched.token,
                                    expiresAt = fetched.expireAt
                                )
                            ) {
                                return
                            }
                            manager.connectWithTimeout(
                                fetched.appKey,
                                fetched.userId,
                                fetched.token,
                                request.ticket.credentialVersion
                            )
                        }
                    }
                ) == true
            }
            // The join re-reads the owner inside the commit, so a ticket replaced since the lease
            // does not join.
            val joined = sessionRegistry.commitLease(attempt, object : CredentialCommit {
                override fun canReconnect() = isRoomRequestCurrent(request)

                override fun commit(manager: ImManager) {
                    val activeOwner = findRoomIntentState(request)
                    if (activeOwner == null || activeOwner.ticket != request.ticket) return
                    manager.joinChatRoom(request.desiredRoomId)
                }
            }) == true
            var resolved = false
            if (ready && joined) {
                if (!isRoomRequestCurrent(request)) {
                    LiveLogger.infoTagged(
                        TAG,
                        "IM room connect skipped — stale desiredRoom=${request.desiredRoomId}"
                    )
                } else {
                    val manager = request.im
                    // The owner is compared by identity, so an equal but republished state does
                    // not count.
                    if (manager != null && findRoomIntentState(request) === owner) {
                        syncUserTokenWithTtl(
                            request.ticket.runtimeGeneration,
                            request.session.tokenStore,
                            manager,
                            request.ticket.credentialVersion
                        )
                        sessionRegistry.releaseOwner(request.ticket.runtimeGeneration, owner)
                        resolved = true
                    }
                }
            } else {
                LiveLogger.warn(TAG, "IM room credentials unavailable; recovery remains active")
            }
            return resolved
        }
    }

    /**
     * Commits through the room lease with the slot's current manager. False when the commit cannot
     * reconnect or no manager is published; null for a stale lease.
     */
    private fun GenerationSlot<ImManager, ImRoomIntentState, Job, Deferred<ImConnectExistingResult>>.commitLease(
        lease: GenerationSlot.RoomCommitLease<ImRoomIntentState>,
        credentialCommit: CredentialCommit
    ): Boolean? = commitLease(lease) {
        // The manager is read at commit time rather than taken from the request, so a manager
        // published after the request was built is used.
        val manager = getManager(lease.generation)
        if (manager != null && credentialCommit.canReconnect()) {
            credentialCommit.commit(manager)
            true
        } else {
            false
        }
    }

    /**
     * Loops until it either joins an in-flight query of this generation or installs its own lazy
     * query; a lost install race cancels the unstarted task and retries. A null reservation
     * returns the manager's state with exists null. Any awaiting caller that sees the task
     * completed removes it from the slot, so a later call starts a fresh query.
     */
    private suspend fun queryAndConnectExistingSingleFlight(
        runtimeSession: ImRuntimeSession,
        runtimeManager: ImManager,
        credentialVersion: Long
    ): ImConnectExistingResult {
        val runtimeGeneration = runtimeSession.generation
        var task: Deferred<ImConnectExistingResult>
        while (true) {
            val query = sessionRegistry.reserveQuery(runtimeGeneration)
                ?: return buildConnectResult(null, false, runtimeManager)
            val shared = query.existing
            if (shared != null) {
                task = shared
                break
            }
            task = runtimeSession.scope.async(
                Dispatchers.IO,
                CoroutineStart.LAZY
            ) {
                queryAndConnectExisting(runtimeSession, runtimeManager, credentialVersion)
            }
            if (sessionRegistry.setHomeQuery(query, task)) {
                task.start()
                break
            }
            task.cancel()
        }
        try {
            return task.await()
        } finally {
            // If this caller is cancelled while waiting, the task may still be running and stays
            // registered for the other callers.
            if (task.isCompleted) {
                sessionRegistry.releaseHomeQuery(runtimeGeneration, task)
            }
        }
    }

    /**
     * Results under connectMutex: a null fetch gives exists null; no account gives false/false; a
     * failed save, or a generation change after the save, gives true/false; a saved token connects
     * with a TTL and gives true/true. Generation is rechecked after the fetch because the fetch
     * suspends.
     */
    private suspend fun queryAndConnectExisting(
        session: ImRuntimeSession,
        runtimeManager: ImManager,
        credentialVersion: Long
    ): ImConnectExistingResult {
        connectMutex.withLock {
            val runtimeGeneration = session.generation
            if (runtimeGeneration != generation.get()) {
                return buildConnectResult(null, false, runtimeManager)
            }
            val fetched = session.auth.fetchImToken()
                ?: return buildConnectResult(null, false, runtimeManager)
            if (runtimeGeneration != generation.get()) {
                return buildConnectResult(null, false, runtimeManager)
            }
            if (!fetched.exists) {
                LiveLogger.infoTagged(TAG, "IM connect skipped — account does not exist")
                return buildConnectResult(false, false, runtimeManager)
            }
            val saved = session.tokenStore.save(
                appKey = fetched.appKey,
                uid = fetched.userId,
                token = fetched.token,
                expiresAt = fetched.expireAt
            )
            if (!saved || runtimeGeneration != generation.get()) {
                return buildConnectResult(true, false, runtimeManager)
            }
            syncUserTokenWithTtl(
                runtimeGeneration,
                session.tokenStore,
                runtimeManager,
                credentialVersion
            )
            return buildConnectResult(true, true, runtimeManager)
        }
    }

    /**
     * The state is whatever the manager reports when the result is built, which may be before the
     * connect completes.
     */
    private fun buildConnectResult(
        exists: Boolean?,
        started: Boolean,
        currentManager: ImManager
    ): ImConnectExistingResult {
        val currentState = currentManager.currentState()
        return ImConnectExistingResult(
            exists = exists,
            started = started,
            state = currentState
        )
    }

    suspend fun recordLiveModuleEnter(): Boolean = auth.recordLiveModuleEnter()

    /**
     * Drops the event unless all three still match: the same bridge binding by identity, the
     * current generation, and the manager published for that generation.
     */
    private fun dispatchImEvent(
        binding: BridgeBinding,
        runtimeGeneration: Long,
        runtimeManager: ImManager,
        event: String,
        payload: Map<String, Any?>
    ) {
        if (bridgeBinding !== binding ||
            runtimeGeneration != generation.get() ||
            sessionRegistry.getManager(runtimeGeneration) !== runtimeManager
        ) return
        binding.emitter(event, payload)
    }

// The network holder's checks under the names the default network callback uses.
private fun ValueHolder<Network?>.isNewNetwork(network: Network) = setIfChanged(network)
private fun ValueHolder<Network?>.isLostNetwork(network: Network) = clearIfEquals(network)
private fun ValueHolder<Network?>.isCurrent(network: Network) = isValue(network)

/**
 * Bound to the generation it was registered for. Every callback returns at once if a teardown has
 * happened since.
 */
class DefaultNetworkCallback(private val expectedGeneration: Long) :
        ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (expectedGeneration != generation.get()) return
        // Network-change cleanup runs only when the holder reports a different network.
        if (networkHandle.isNewNetwork(network)) onDefaultNetworkChanged("available")
        // A pending room credential request is retried through launchRoomCredentialCheck.
        sessionRegistry.roomRecovery(expectedGeneration)?.request?.let { request ->
            retryPendingRoomConnect(request, fromNetworkAvailable = true)
        }
        // A pending IM recovery restarts the token refresh.
        if (sessionRegistry.hasPendingRecovery(expectedGeneration)) restartImSession()
        val current = sessionRegistry.runtime(expectedGeneration)
        // An active slot with a manager restarts the home connect loop immediately. Otherwise only
        // a manager whose account reports disconnected has its session cleared.
        if (sessionRegistry.isActive(expectedGeneration) && current != null) {
            val runtimeSession = session ?: return
            connectImSession(
                    runtimeGeneration = expectedGeneration,
                    runtimeSession = runtimeSession,
                    runtimeManager = current,
                    connectImmediately = true
            )
        } else if (current?.currentState()?.account == "disconnected") {
            // Only a lost session is cleared: a live or logging-in one stays.
            current?.clearSession()
        }
        if (imConnected) launchImRecovery(expectedGeneration, resetAttempt = true)
    }

    override fun onLost(network: Network) {
        if (expectedGeneration != generation.get()) return
        // Only losing the network the holder currently tracks counts as a change.
        if (networkHandle.isLostNetwork(network)) onDefaultNetworkChanged("lost")
    }

    override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
    ) {
        // Domain resolution is only retried once the current default network has the required
        // capabilities. Availability is then marked valid, which releases requests waiting on it.
        if (expectedGeneration != generation.get() ||
                        !networkHandle.isCurrent(network) ||
                        !NetworkCapabilityChecks.hasRequiredCapabilities(networkCapabilities)
        ) {
            return
        }
        networkAvailability.markValid()
        LiveLogger.infoTagged(
                "SdkRuntime",
                "default network validated; HTTP requests resumed"
        )
        // Domain resolution runs off the main thread in sessionScope, so teardown cancels it.
        // Failures are only logged.
        sessionScope.launch(Dispatchers.Default) {
            runCatching { domainRouter.ensureResolved() }
                    .onFailure { error ->
                        LiveLogger.warn(
                                "SdkRuntime",
                                "domain recovery failed: ${error.message}"
                        )
                    }
        }
    }
}

    /**
     * Does nothing without a ConnectivityManager. networkCallback is stored only after successful
     * registration, so tearDownSession never unregisters a callback that failed to register.
     */
    fun registerNetworkCallback(context: Context) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val runtimeGeneration = generation.get()
        val callback = DefaultNetworkCallback(runtimeGeneration)
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        }.onFailure { error ->
            // 注册失败：显式置为不可用。
            networkAvailability.markUnavailable()
            LiveLogger.warn(TAG, "network recovery listener unavailable: ${error.message}")
        }
    }

    /**
     * The manager created here is owned, so connectImRuntime disposes it if publication is
     * refused.
     */
    private fun connectImWithContext(runtimeGeneration: Long, context: Context) {
        connectImRuntime(runtimeGeneration, ImManager(context.applicationContext), true)
    }

    /**
     * Publishes a manager for the generation. ownsManager decides disposal: an owned manager is
     * disposed on each rejection, while a retained one is left alone. Publication is rejected when
     * the generation is stale, when imConnected is set, when a manager is already published, or
     * when reservation or publication fails. Listeners and debug mode are set before publishing.
     */
    private fun connectImRuntime(
        runtimeGeneration: Long,
        newManager: ImManager,
        ownsManager: Boolean
    ) {
        if (runtimeGeneration != generation.get()) {
            if (ownsManager) newManager.dispose()
            return
        }
        if (imConnected || sessionRegistry.getManager(runtimeGeneration) != null) {
            if (ownsManager) newManager.dispose()
            return
        }
        val registration = sessionRegistry.reservePublication(runtimeGeneration) ?: run {
            if (ownsManager) newManager.dispose()
            return
        }
        // A session close triggers recovery only when the slot marks the manager ready.
        newManager.imSessionCloseCallback = ImSessionCloseCallback { _, _, _, _ ->
            if (sessionRegistry.isManagerReady(runtimeGeneration)) {
                launchImRecovery(runtimeGeneration, false)
            }
        }
        // An expiring or expired IM token is fetched again and the session reconnected with it.
        newManager.tokenCallback = { restartImSession() }
        bindImCallbacks(runtimeGeneration, newManager, bridgeBinding)
        newManager.setDebugMode(imFeatureEnabled)
        val publication = sessionRegistry.publishManager(registration, newManager)
        if (!publication.isAccepted) {
            if (ownsManager) newManager.dispose()
            return
        }
        // Announces the new manager's state to the bridge right after publication.
        emitToBridge("im_state", buildImStateMap(newManager.currentState()))
        // A home connect requested before publication now starts immediately, provided the session
        // belongs to this generation.
        if (publication.isHomePending) {
            session?.takeIf { it.generation == runtimeGeneration }?.let { runtimeSession ->
                connectImSession(runtimeGeneration, runtimeSession, newManager, true)
            }
        }
        // A room intent recorded before any manager existed is rebound to this one by
        // compare-and-set. If the owner changed in the meantime, the rebind is dropped.
        publication.roomRequest?.takeIf {
            it.ticket.runtimeGeneration == runtimeGeneration
        }?.let { request ->
            val boundRequest = request.request ?: return
            val updatedRequest = boundRequest.copy(im = newManager)
            if (!sessionRegistry.compareAndSetOwner(
                    runtimeGeneration,
                    request,
                    request.copy(request = updatedRequest)
                )
            ) {
                return
            }
            newManager.beginRoomIntent(
                updatedRequest.desiredRoomId,
                request.ticket.joinVersion
            )
            launchRoomCredentialCheck(updatedRequest, true)
        }
    }

    /**
     * Starts the home connect loop. With connectImmediately, it first syncs the stored token under
     * the mutex and marks the manager ready. The loop ends at once for any non-terminal state, and
     * also ends when the registry no longer returns this manager, the account does not exist, or
     * the state is connected. A null exists marks the manager not ready and loops again.
     */
    private fun connectImSession(
        runtimeGeneration: Long,
        runtimeSession: ImRuntimeSession,
        runtimeManager: ImManager,
        connectImmediately: Boolean
    ) {
        if (!imFeatureEnabled || runtimeGeneration != generation.get()) return
        val gate = sessionRegistry.reserveJob(runtimeGeneration, runtimeManager) ?: return
        val job = runtimeSession.scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            if (connectImmediately) {
                connectMutex.withLock {
                    if (runtimeGeneration != generation.get()) return@withLock
                    syncUserToken(runtimeGeneration, runtimeSession.tokenStore, runtimeManager)
                    sessionRegistry.setManagerReady(runtimeGeneration, true)
                }
            }
            while (runtimeGeneration == generation.get()) {
                val state = runtimeManager.currentState()
                if (isActiveState(state)) return@launch
                val credentialVersion = ticketCounter.incrementAndGet()
                val registrationGate = sessionRegistry.register(runtimeGeneration)
                if (!registrationGate.isAccepted ||
                    registrationGate.manager !== runtimeManager
                ) {
                    return@launch
                }
                emitImStateIfNeeded()
                // The backoff reads retryAttempt but this loop never increases it, so each pass
                // waits about the same time.
                delay(computeBackoffDelay(retryAttempt))
                if (runtimeGeneration != generation.get()) return@launch
                val result = queryAndConnectExisting(
                    runtimeSession,
                    runtimeManager,
                    credentialVersion
                )
                if (runtimeGeneration != generation.get()) return@launch
                when (result.exists) {
                    false -> return@launch
                    null -> sessionRegistry.setManagerReady(runtimeGeneration, false)
                    true -> Unit
                }
                if (result.isConnected) return@launch
            }
        }
        // Uses the same order as the token job: store in the reserved gate, cancel the previous
        // job, then start.
        if (!sessionRegistry.setHomeJob(gate, job)) {
            job.cancel()
            return
        }
        gate.previous?.cancel()
        job.start()
    }

    private fun retryPendingRoomConnect(request: RoomCredentialRequest, fromNetworkAvailable: Boolean) =
        launchRoomCredentialCheck(request, cancelRoomChain = fromNetworkAvailable)

    /**
     * Runs one room credential job per owner. Each loop pass tries, waits a growing backoff, then
     * tries again, and the job stops as soon as a try succeeds or the request stops being current.
     * A success also releases the owner slot.
     */
    private fun launchRoomCredentialCheck(request: RoomCredentialRequest, cancelRoomChain: Boolean) {
        if (!isRoomRequestCurrent(request)) return
        val currentOwner = findRoomIntentState(request) ?: return
        val gate = sessionRegistry.reserveRoom(request.ticket.runtimeGeneration, currentOwner)
            ?: return
        val job = request.session.scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            var attempt = 0
            while (isRoomRequestCurrent(request)) {
                if (resolveRoomCredentials(request)) {
                    sessionRegistry.releaseOwner(request.ticket.runtimeGeneration, currentOwner)
                    return@launch
                }
                delay(computeBackoffDelay(attempt++))
                if (!isRoomRequestCurrent(request)) return@launch
                if (resolveRoomCredentials(request)) {
                    sessionRegistry.releaseOwner(request.ticket.runtimeGeneration, currentOwner)
                    return@launch
                }
            }
        }
        if (!sessionRegistry.setRoomJob(gate, job)) {
            job.cancel()
            return
        }
        gate.previous?.cancel()
        job.start()
    }

    /**
     * Does nothing without imSession, when not connected, for a stale generation, or while
     * connecting. It replaces any earlier recovery job, waits a backoff, then syncs the token
     * under the mutex. With resetAttempt it waits 800–1200 ms and leaves retryAttempt at 1, so the
     * next unreset call waits 1600–2400 ms.
     */
    private fun launchImRecovery(runtimeGeneration: Long, resetAttempt: Boolean) {
        val runtimeManager = imSession ?: return
        if (!imConnected || runtimeGeneration != generation.get() || imConnecting) return
        recoveryJob?.cancel()
        recoveryJob = sessionScope.launch(Dispatchers.IO) {
            if (resetAttempt) retryAttempt = 0
            val retryDelay = computeBackoffDelay(retryAttempt)
            retryAttempt++
            delay(retryDelay)
            if (runtimeGeneration != generation.get()) return@launch
            connectMutex.withLock {
                if (runtimeGeneration != generation.get()) return@withLock
                syncUserToken(runtimeGeneration, tokenStore, runtimeManager)
            }
        }
    }

    /**
     * Each state field is sent under two key names. The map also carries the current generation
     * and a fixed version of 1.
     */
    private fun buildImStateMap(imState: ImManager.ImState): Map<String, Any?> {
        return mapOf(
            "account" to imState.account,
            "accountState" to imState.account,
            "room" to imState.room,
            "roomState" to imState.room,
            "userId" to imState.userId,
            "desiredRoomId" to imState.desiredRoomId,
            "desiredChannel" to imState.desiredRoomId,
            "joinedRoomId" to imState.joinedRoomId,
            "joinedChannel" to imState.joinedRoomId,
            "errorCode" to imState.errorCode,
            "errorKind" to imState.errorKind,
            "recoverable" to imState.recoverable,
            "runtimeGeneration" to generation.get(),
            "version" to 1
        )
    }

    /**
     * Used when no manager can report. The account is none without a room owner and
     * waiting_for_account with one; the owner's desired room and the last error code are included.
     */
    private fun buildFallbackImState(): ImManager.ImState {
        val account = if (sessionRegistry.getOwner(generation.get()) == null) "none"
        else "waiting_for_account"
        val desiredRoomId = sessionRegistry.getOwner(generation.get())?.request?.desiredRoomId
        return ImManager.ImState(
            "replacement_pending",
            account,
            null,
            desiredRoomId,
            null,
            lastErrorCode,
            "replacement_pending",
            true
        )
    }

    /**
     * Skipped only when imConnected is false and a manager is published; in every other case the
     * fallback state is emitted.
     */
    private fun emitImStateIfNeeded() {
        if (!imConnected && sessionRegistry.getManager(generation.get()) != null) {
            return
        }
        emitToBridge(
            "im_state",
            buildImStateMap(buildFallbackImState())
        )
    }

    private fun emitToBridge(event: String, payload: Map<String, Any?>) {
        bridgeBinding?.emitter?.invoke(event, payload)
    }

    /**
     * Renews the token in place when the manager is already signed in as the stored user.
     * Otherwise it performs a full connect with the stored app key, user and token.
     */
    private fun syncUserToken(
        runtimeGeneration: Long,
        tokenStore: TokenStore,
        manager: ImManager
    ) {
        if (runtimeGeneration != generation.get()) return
        if (manager.currentUserId() == tokenStore.userId) {
            manager.renewToken(tokenStore.token)
        } else {
            manager.connect(tokenStore.appKey, tokenStore.userId, tokenStore.token)
        }
    }

    /**
     * Unlike syncUserToken, this always reconnects with a timeout, tagged with callbackGeneration
     * as the credential version.
     */
    private fun syncUserTokenWithTtl(
        runtimeGeneration: Long,
        tokenStore: TokenStore,
        manager: ImManager,
        callbackGeneration: Long
    ) {
        if (runtimeGeneration != generation.get()) return
        manager.connectWithTimeout(
            tokenStore.appKey,
            tokenStore.userId,
            tokenStore.token,
            callbackGeneration
        )
    }

    /**
     * Called after enterRoom with room credentials, and the ticket must still be the slot owner.
     * The request is first published without a manager, then rebound to one if it exists, each
     * step by compare-and-set, so a concurrent change returns false. Without a manager it only
     * emits the fallback state, leaving connectImRuntime to pick up the request. Otherwise it
     * begins the room intent, resolves credentials once, and falls back to the retrying job.
     */
    suspend fun startImAfterRoomEnter(
        ticket: ImRoomIntentTicket,
        appKey: String,
        uid: String,
        token: String,
        expireAt: Int,
        desiredRoomId: String,
        isStillCurrent: () -> Boolean
    ): Boolean {
        fun isCurrent(): Boolean {
            return isStillCurrent.invoke()
        }

        if (!isCurrent()) {
            LiveLogger.infoTagged(TAG, "IM room intent skipped — stale desiredRoom=$desiredRoomId")
            return false
        }
        val runtimeSession = session ?: return false
        val runtimeGeneration = ticket.runtimeGeneration
        if (runtimeGeneration != generation.get() || runtimeSession.generation != runtimeGeneration) return false
        var request = RoomCredentialRequest(
            ticket = ticket,
            appKey = appKey,
            userId = uid,
            token = token,
            expireAt = expireAt,
            desiredRoomId = desiredRoomId,
            isStillCurrent = isStillCurrent,
            session = runtimeSession,
            im = null
        )
        val currentOwner = sessionRegistry.getOwner(runtimeGeneration)
        if (currentOwner == null || currentOwner.ticket != ticket) return false
        val emptyState = ImRoomIntentState(ticket, request)
        if (!sessionRegistry.compareAndSetOwner(runtimeGeneration, currentOwner, emptyState)) {
            return false
        }
        val manager = sessionRegistry.getManager(runtimeGeneration)
        if (manager != null) request = request.copy(im = manager)
        val published = ImRoomIntentState(ticket, request)
        if (manager != null &&
            !sessionRegistry.compareAndSetOwner(runtimeGeneration, emptyState, published)
        ) return false
        // A teardown during publishing releases the owner that was just published.
        if (runtimeGeneration != generation.get()) {
            sessionRegistry.releaseOwner(runtimeGeneration, published)
            return false
        }
        if (manager == null) {
            emitImStateIfNeeded()
            return false
        }
        manager.beginRoomIntent(desiredRoomId, ticket.joinVersion)
        val connected = resolveRoomCredentials(request)
        if (!connected) {
            launchRoomCredentialCheck(request, false)
        }
        return connected
    }

    /**
     * Every state except terminal counts as active, including disconnected.
     */
    private fun isActiveState(state: ImManager.ImState): Boolean {
        return state.account != "terminal"
    }

    /**
     * All of these must hold: the same generation for ticket, session and runtime, the owner still
     * holding this exact request, IM enabled, and the caller's own check returning true.
     */
    private fun isRoomRequestCurrent(request: RoomCredentialRequest): Boolean {
        return request.ticket.runtimeGeneration == generation.get() &&
            request.session.generation == request.ticket.runtimeGeneration &&
            findRoomIntentState(request) != null &&
            imFeatureEnabled &&
            request.isStillCurrent.invoke()
    }

    /**
     * Matches the ticket by equality but the request by identity, so after a request is copied to
     * bind a manager, the original no longer matches.
     */
    private fun findRoomIntentState(
        request: RoomCredentialRequest
    ): ImRoomIntentState? {
        val state = sessionRegistry.getOwner(request.ticket.runtimeGeneration) ?: return null
        return state.takeIf {
            it.ticket == request.ticket && it.request === request
        }
    }

    fun notifyWalletChanged() {
        emitToBridge("wallet_changed", emptyMap())
    }

    /**
     * Blocks the calling thread before domain and login requests. On timeout the request proceeds
     * anyway.
     */
    private fun waitForNetworkValidation() {
        if (!networkAvailability.awaitValid()) {
            LiveLogger.warn(TAG, "network validation wait timed out; proceeding best-effort")
        }
    }

    /** 默认网络变化时重置可用性并清空与网络相关的缓存。 */
    fun onDefaultNetworkChanged(reason: String) {
        // The gate is reset before the caches tied to the old network are dropped.
        networkAvailability.reset()
        domainRouter.invalidate()
        auth.clearCache()
        packages.clearCache()
        LiveLogger.infoTagged(TAG, "default network changed ($reason); stale HTTP connections cleared")
    }

    /**
     * The base doubles from 1000 ms and is capped at 8000 ms from attempt 3 on, then a value is
     * picked uniformly within ±20%. Attempt 0 gives 800–1200 ms, attempt 2 gives 3200–4800 ms, and
     * attempt 5 gives 6400–9600 ms. Capping the shift at 3 also keeps the shift small for large
     * attempts.
     */
    private fun computeBackoffDelay(attempt: Int): Long {
        val base = (1000L shl attempt.coerceAtMost(3)).coerceAtMost(8000L)
        return ThreadLocalRandom.current().nextLong(base * 4 / 5, base * 6 / 5 + 1)
    }

    /**
     * The id keeps two bindings distinct even when they wrap the same emitter.
     */
    data class BridgeBinding(
        val id: Long,
        val emitter: (String, Map<String, Any?>) -> Unit
    )

    /**
     * exists is null when unknown (no token or a stale generation), false when there is no
     * account, and true when one exists. started tells whether this call began the connection.
     */
    data class ImConnectExistingResult(
        val exists: Boolean?,
        val started: Boolean,
        val state: ImManager.ImState
    ) {
        val isConnected: Boolean
            get() = state.account == "connected"
    }

    /**
     * request stays null from enterRoom until startImAfterRoomEnter publishes one.
     */
    data class ImRoomIntentState(
        val ticket: ImRoomIntentTicket,
        val request: RoomCredentialRequest?
    )

    /**
     * The fence and join versions come from ticketGenerator and are equal on leave tickets. The
     * credential version comes from ticketCounter.
     */
    data class ImRoomIntentTicket(
        val runtimeGeneration: Long,
        val fenceVersion: Long,
        val joinVersion: Long,
        val credentialVersion: Long,
        val businessRoomId: String
    )

    /**
     * One generation's scope and services, so work keeps using them after the fields are replaced.
     */
    data class ImRuntimeSession(
        val generation: Long,
        val scope: CoroutineScope,
        val auth: AuthManager,
        val tokenStore: TokenStore
    )

    /**
     * im stays null until a manager is bound, either by startImAfterRoomEnter or by
     * connectImRuntime.
     */
    data class RoomCredentialRequest(
        val ticket: ImRoomIntentTicket,
        val appKey: String,
        val userId: String,
        val token: String,
        val expireAt: Int,
        val desiredRoomId: String,
        val isStillCurrent: () -> Boolean,
        val session: ImRuntimeSession,
        val im: ImManager?
    )
}

package sdk.runtime

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import auth.AuthManager
import app.im.ImManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import logging.LiveLogger

object SdkRuntime {
class ReconnectCheck(
    private val request: RoomCredentialRequest,
    private val token: AuthManager.ImTokenResult
) : () -> Boolean {
    override fun invoke(): Boolean {
        return request.session.tokenStore.isTokenValid(
                token.appKey,
                token.userId,
                token.token,
                token.expireAt
        )
    }
}
class AvailableCheck(private val request: RoomCredentialRequest) : () -> Boolean {
    override fun invoke(): Boolean {
        return request.session.tokenStore.isStoreReady()
    }
}
class CredentialReconnectCheck(private val request: RoomCredentialRequest) : () -> Boolean {
    override fun invoke(): Boolean {
        return request.session.tokenStore.isTokenValid(
                request.appKey,
                request.userId,
                request.token,
                request.expireAt
        )
    }
}
class CredentialAvailableCheck(private val request: RoomCredentialRequest) : () -> Boolean {
    override fun invoke(): Boolean {
        return request.session.tokenStore.isStoreReady()
    }
}
class ImStateListener(
    private val bridge: BridgeBinding,
    private val generation: Long,
    private val im: ImManager
) : (ImManager.ImState) -> Unit {
    override fun invoke(state: ImManager.ImState) {
        dispatchImEvent(bridge, generation, im, "im_state", buildImStateMap(state))
    }
}
class ReplacementLogoutCallback(private val im: ImManager) : (ImManager.ReplacementShutdownResult) -> Unit {
    override fun invoke(result: ImManager.ReplacementShutdownResult) {
        // Cleared before the identity check so that even a callback for a replaced session
        // releases the flag set in runReplacementAttempt. Otherwise later attempts would never
        // start.
        synchronized(lock) { imConnecting = false }
        if (imSession !== im) return
        val currentGeneration = generation.get()
        // Still being logged in counts as a failure even when the call reports success, so the old
        // session is never dropped while live.
        if (!result.success || result.stillLoggedIn) {
            LiveLogger.warn(
                    "SdkRuntime",
                    "IM replacement logout failed code=${result.code} stillLoggedIn=${result.stillLoggedIn}"
            )
            lastErrorCode = result.code
            emitImStateIfNeeded()
            launchImRecovery(currentGeneration, immediate = false)
            return
        }
        LiveLogger.infoTagged(
                "SdkRuntime",
                "IM replacement logout complete generation=$currentGeneration"
        )
        // The old session is forgotten and the retry counter reset before reconnecting, so the new
        // connection starts from the first backoff step.
        imConnected = false
        imSession = null
        lastErrorCode = null
        retryAttempt = 0
        connectImWithContext(currentGeneration, appContext)
    }
}
class DefaultNetworkCallback(private val expectedGeneration: Long) :
        ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Callbacks registered for an older generation are ignored.
        if (expectedGeneration != generation.get()) return
        if (networkHandle.isNewNetwork(network)) onDefaultNetworkChanged("available")
        sessionRegistry.roomRecovery(expectedGeneration)?.request?.let { request ->
            retryPendingRoomConnect(request, fromNetworkAvailable = true)
        }
        if (sessionRegistry.hasPendingRecovery(expectedGeneration)) restartImSession()
        val current = sessionRegistry.runtime(expectedGeneration)
        if (sessionRegistry.isActive(expectedGeneration) && current != null) {
            val context = session ?: return
            connectImSession(
                    generation = expectedGeneration,
                    context = context,
                    im = current,
                    preflight = true
            )
        }
        current?.clearSession()
        if (imConnected) launchImRecovery(expectedGeneration, immediate = true)
    }

    override fun onLost(network: Network) {
        if (expectedGeneration != generation.get()) return
        if (networkHandle.isLostNetwork(network)) onDefaultNetworkChanged("lost")
    }

    override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
    ) {
        // Domain resolution is only retried once the current default network has the required
        // capabilities and availability reports it usable.
        if (expectedGeneration != generation.get() ||
                        !networkHandle.isCurrent(network) ||
                        !NetworkCapabilityChecks.hasRequiredCapabilities(networkCapabilities) ||
                        !networkAvailability.isAvailable()
        ) {
            return
        }
        LiveLogger.infoTagged(
                "SdkRuntime",
                "default network validated; HTTP requests resumed"
        )
        sessionScope.launch(Dispatchers.Default) {
            // Failures are logged and not rethrown, so one failed resolution does not cancel
            // sessionScope.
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

private suspend fun runHomeExistingRecovery(
    immediate: Boolean,
    expectedGeneration: Long,
    context: SessionContext,
    im: ImManager
) {
    var attempt = 0
    // A delayed start has already waited retryDelay(0), so the first retry in the loop uses step 1
    // instead of repeating step 0.
    if (!immediate) {
        delay(retryDelay(0))
        attempt = 1
    }
    while (true) {
        if (!sessionRegistry.isActive(expectedGeneration) || !started ||
                        expectedGeneration != generation.get()
        ) {
            return
        }
        val result = queryHomeExisting(context, im, requestSequence.incrementAndGet())
        // The query suspends, so the generation is checked again before its answer changes any
        // state.
        if (expectedGeneration != generation.get()) return
        when (result.existing) {
            // no answer yet: try again later
            null -> delay(retryDelay(attempt++))
            false -> {
                sessionRegistry.setActive(expectedGeneration, false)
                return
            }
            true -> {
                // An existing home that is resolved ends recovery and clears the active flag. An
                // unresolved one stays active and is queried again after backoff.
                sessionRegistry.setActive(expectedGeneration, !result.resolved)
                if (result.resolved) return
                delay(retryDelay(attempt++))
            }
        }
    }
}

private suspend fun runReplacementAttempt(
    immediate: Boolean,
    expectedGeneration: Long,
    im: ImManager
) {
    if (!immediate) {
        // retryAttempt only grows here and is reset to 0 after a successful replacement.
        delay(retryDelay(retryAttempt++))
    }
    // The check and the flag are set together under the lock so at most one replacement shutdown
    // is in flight. ReplacementLogoutCallback clears the flag.
    val shouldStart = synchronized(lock) {
        if (imConnected && expectedGeneration == generation.get() && !imConnecting && imSession === im) {
            imConnecting = true
            true
        } else {
            false
        }
    }
    if (!shouldStart) return
    LiveLogger.infoTagged(
            "SdkRuntime",
            "IM replacement logout start generation=$expectedGeneration attempt=$retryAttempt"
    )
    im.shutdownForReplacement(ReplacementLogoutCallback(im))
}

private suspend fun runRoomCredentialRecovery(
    immediate: Boolean,
    request: RoomCredentialRequest
) {
    var attempt = 0
    if (!immediate) {
        delay(retryDelay(0))
        attempt = 1
    }
    while (true) {
        if (!isRoomRecoveryCurrent(request)) return
        if (recoverRoomCredential(request)) return
        delay(retryDelay(attempt++))
    }
}

private suspend fun runTokenCredentialRecovery(
    expectedGeneration: Long,
    im: ImManager,
    context: SessionContext
) {
    var attempt = 0
    while (true) {
        // The loop also ends once the IM state no longer needs token recovery.
        if (expectedGeneration != generation.get() || !needsTokenRecovery(im.currentState())) return
        // The mutex keeps concurrent recoveries from fetching and applying tokens at the same
        // time.
        val recovered = tokenMutex.withLock {
            val token = context.authManager.fetchImToken()
            // The generation may advance during the fetch. A token fetched for an old generation
            // is discarded.
            if (expectedGeneration != generation.get()) {
                false
            } else {
                // A null or unsuccessful result counts as not recovered and is retried with
                // backoff.
                val valid = token != null && token.success &&
                        context.tokenStore.isTokenValid(
                                token.appKey,
                                token.userId,
                                token.token,
                                token.expireAt
                        )
                if (valid && expectedGeneration == generation.get()) {
                    applyRecoveredToken(expectedGeneration, context.tokenStore, im)
                }
                valid
            }
        }
        if (recovered) {
            sessionRegistry.setTokenRecoveryPending(expectedGeneration, false)
            return
        }
        delay(retryDelay(attempt++))
    }
}
}

package app.live.coordinator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import live.feed.PlaybackPerfTracker
import logging.LiveLogger
import sdk.runtime.SdkRuntime

/** RTC/IM start orchestration. */
internal class LiveRoomCoordinator {
    /**
     * Returns the RTC upgrade result, or null when this enter went stale while the upgrade ran.
     * The IM join is not awaited, so the result never reflects it.
     */
    suspend fun runRtcAndImParallel(
        session: LiveEnterSession,
        generation: Int,
        roomId: String,
        ticket: SdkRuntime.ImRoomIntentTicket,
        upgrade: suspend () -> Boolean,
    ): Boolean? = coroutineScope {
        PlaybackPerfTracker.recordCoordParallelStart(session.roomId)
        // IM join runs detached on the SDK IO scope; a failure is only logged.
        sdk.runtime.SdkRuntime.ioScope.launch(Dispatchers.IO) {
            try {
                joinIm(session, generation, roomId, ticket)
            } catch (t: Throwable) {
                LiveLogger.warn("LiveRoomCoord", "joinIm failed room=${session.roomId}", t)
            }
        }
        val upgradeJob = async(Dispatchers.Default) { upgrade() }
        val rtcUpgraded = upgradeJob.await()
        PlaybackPerfTracker.recordCoordParallelRtcDone(session.roomId, rtcUpgraded)
        // Checked after the await because the upgrade can outlast a newer enter. Callers must
        // treat null as "abandon this enter".
        if (!isGenerationCurrentStatic(generation, roomId)) {
            reportStaleEnter(generation, roomId, "after_upgrade")
            return@coroutineScope null
        }
        rtcUpgraded
    }
}

/*
 * Starts or restarts audience playback for one room under a given generation. It checks
 * credentials, leaves ex rooms and clears the previous host state. It then writes the new room's
 * identity, creates the engine, and either joins at once or leaves the old channel and parks a
 * pending join. Generation checks before and after the host reset stop the task when the
 * controller's generation no longer matches.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

public final class StartAudienceTask extends Lambda implements Function0 {
    public final int generation;
    public final AudienceRtcController audience;
    public final String appId;
    public final String channel;
    public final String token;
    public final String roomId;
    public final int hostUid;
    public final int uid;

    public StartAudienceTask(int generation, AudienceRtcController audience, String appId, String channel, String token, String roomId, int hostUid, int uid) {
        super(0);
        this.generation = generation;
        this.audience = audience;
        this.appId = appId;
        this.channel = channel;
        this.token = token;
        this.roomId = roomId;
        this.hostUid = hostUid;
        this.uid = uid;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        // On a generation mismatch, both values are logged and nothing else happens.
        if (this.generation != AudienceRtcController.getGeneration(this.audience).get()) {
            AudienceRtcController.triggerLogEvent(this.audience, "startAudience.staleGen", "expected=" + this.generation + " current=" + AudienceRtcController.getGeneration(this.audience).get());
            return;
        }
        // A blank appId fails before any controller state changes; the error reaches onJoinError
        // only when a callback is set.
        if (StringsKt.isBlank(this.appId)) {
            RtcLog.logError$default(RtcLog.INSTANCE, "appId empty, skip join", null, 2, null);
            Function1<String, Unit> onJoinErrorCallback = this.audience.getOnJoinError();
            if (onJoinErrorCallback == null) {
                return;
            }
            onJoinErrorCallback.invoke("agora appId missing");
            return;
        }
        // A blank channel or a blank token fails with "rtc credentials missing", and the room id
        // is logged.
        if (StringsKt.isBlank(this.channel) || StringsKt.isBlank(this.token)) {
            RtcLog.logError$default(RtcLog.INSTANCE, "channel/token empty room=" + this.roomId, null, 2, null);
            Function1<String, Unit> onJoinErrorCallback2 = this.audience.getOnJoinError();
            if (onJoinErrorCallback2 == null) {
                return;
            }
            onJoinErrorCallback2.invoke("rtc credentials missing");
            return;
        }
        // Clearing the parked join means an older joinAfterLeaveTimeout finds nothing to flush, or
        // a join of another generation, and returns.
        AudienceRtcController.setPendingJoin(this.audience, null);
        // transportLive must be read here, before setConnection(null) below erases the answer.
        boolean transportLive = AudienceRtcController.getConnection(this.audience) != null;
        boolean defaultSilenced = AudienceRtcController.isDefaultSilenced(this.audience);
        boolean inChannelLive;
        String previousChannel;
        RtcEngineEx rtcEngineEx = AudienceRtcController.peekRtcEngineEx(this.audience);
        // Without an RtcEngineEx the room manager is not touched. When silenced by default, every
        // ex room is left; otherwise only the target room is left, the primary is cleared and warm
        // rooms are muted.
        if (rtcEngineEx != null) {
            if (defaultSilenced) {
                AudienceRtcController.getRoomManager(this.audience).leaveAllRooms(rtcEngineEx);
                AudienceRtcController.triggerEmitLog(this.audience, "RTC_EX_LEAVE_ALL reason=clear_before_default_leave room=" + this.roomId);
            } else {
                AudienceRtcController.getRoomManager(this.audience).leaveRoom(rtcEngineEx, this.roomId);
                AudienceRtcController.getRoomManager(this.audience).clearPrimaryRoom();
                AudienceRtcController.getRoomManager(this.audience).muteWarmRooms(rtcEngineEx);
            }
        }
        AudienceRtcController.setConnection(this.audience, null);
        // inChannelLive is true after a default-silenced state and false when an ex connection was
        // live. Otherwise it is true unless the controller is neither joined nor leaving and has
        // no non-blank previous channel; for example, not joined, not leaving with channel null
        // gives false.
        if (!defaultSilenced) {
            if (transportLive) {
                AudienceRtcController.setLeaving(this.audience, false);
                inChannelLive = false;
            } else {
                inChannelLive = !AudienceRtcController.isJoined(this.audience) && !AudienceRtcController.isLeaving(this.audience);
                if (inChannelLive && ((previousChannel = AudienceRtcController.getChannel(this.audience)) == null || StringsKt.isBlank(previousChannel))) {
                    inChannelLive = false;
                } else {
                    inChannelLive = true;
                }
            }
        } else {
            AudienceRtcController.setDefaultSilenced(this.audience, false);
            inChannelLive = true;
        }
        String prevRoom = AudienceRtcController.getRoomId(this.audience);
        if (prevRoom != null) {
            // Switching to a different non-blank room drops the stored preview texture; restarting
            // the same room keeps it.
            if ((!StringsKt.isBlank(prevRoom)) && !Intrinsics.areEqual(prevRoom, this.roomId)) {
                AudienceRtcController.setPreviewTexture(this.audience, null);
                AudienceRtcController.triggerEmitLog(this.audience, "RTC_CLEAR_FEED_TEXTURE prev=" + prevRoom + " target=" + this.roomId);
            }
        }
        AudienceRtcController.triggerLogEvent(this.audience, "startAudience.preLeave", "wasInChannel=" + inChannelLive + " prevJoined=" + AudienceRtcController.isJoined(this.audience) + " prevCh=" + AudienceRtcController.getChannel(this.audience));
        // Host state is reset before the new identity is written. The generation is read again
        // afterwards, and a mismatch stops the task with the reset done but no new room written.
        AudienceRtcController.triggerResetHostState(this.audience);
        int genSnap = AudienceRtcController.getGeneration(this.audience).get();
        if (genSnap != this.generation) {
            AudienceRtcController.triggerLogEvent(this.audience, "startAudience.staleAfterReset", "gen=" + this.generation);
            return;
        }
        // The new room starts with remote uid 0, with joined, host-active and stream-lost all
        // false, and with no no-stream check pending.
        AudienceRtcController.setRoomId(this.audience, this.roomId);
        AudienceRtcController.setChannel(this.audience, this.channel);
        AudienceRtcController.setHostUid(this.audience, this.hostUid);
        AudienceRtcController.setRemoteUid(this.audience, 0);
        AudienceRtcController.setJoined(this.audience, false);
        AudienceRtcController.setHostActive(this.audience, false);
        AudienceRtcController.setStreamLost(this.audience, false);
        AudienceRtcController.triggerCancelNoStreamCheck(this.audience);
        try {
            AudienceRtcController.triggerCreateEngine(this.audience, this.appId);
            // A null engine after triggerCreateEngine ends the task with neither a join nor an
            // error callback.
            final RtcEngine engine = AudienceRtcController.getEngine(this.audience);
            if (engine != null) {
                final int generation = this.generation;
                final String roomId = this.roomId;
                final String channel = this.channel;
                // One PendingAudienceJoin carries the generation, room, channel, token, appId, uid
                // and host uid, and is used by both paths.
                AudienceRtcController.PendingAudienceJoin pendingAudienceJoin = new AudienceRtcController.PendingAudienceJoin(generation, roomId, channel, this.token, this.appId, this.uid, this.hostUid);
                if (inChannelLive) {
                    // Leave the old channel first; join once it is done or after the timeout
                    AudienceRtcController.setPendingJoin(this.audience, pendingAudienceJoin);
                    AudienceRtcController.triggerLogEvent(this.audience, "startAudience.deferLeave", "gen=" + this.generation + " room=" + this.roomId);
                    // leaving is raised before leaveChannel is called, and the timeout captures
                    // this generation so it flushes only this start's join.
                    AudienceRtcController.setLeaving(this.audience, true);
                    engine.leaveChannel();
                    AudienceRtcController.getMainHandler(this.audience).postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            StartAudienceTask.joinAfterLeaveTimeout(audience, generation, roomId, channel);
                        }
                    }, 800L);
                } else {
                    AudienceRtcController.triggerLogEvent(this.audience, "startAudience.immediateJoin", "gen=" + this.generation + " room=" + this.roomId);
                    // No leave is needed, so the join runs immediately and nothing is parked.
                    AudienceRtcController.triggerExecuteJoin(this.audience, pendingAudienceJoin);
                }
            }
        } catch (Throwable th) {
            // Any Throwable from engine creation or the join calls lands here. Its message, or
            // "rtc start failed" when the message is null, goes to onJoinError, and the session is
            // left through triggerLeaveSessionLocked(false).
            RtcLog.INSTANCE.logError("startAudience failed", th);
            Function1<String, Unit> onJoinErrorCallback = this.audience.getOnJoinError();
            if (onJoinErrorCallback != null) {
                String message = th.getMessage();
                if (message == null) {
                    message = "rtc start failed";
                }
                onJoinErrorCallback.invoke(message);
            }
            AudienceRtcController.triggerLeaveSessionLocked(this.audience, false);
        }
    }

    public static final void joinAfterLeaveTimeout(AudienceRtcController audience, int generation, String roomId, String channel) {
        AudienceRtcController.PendingAudienceJoin pendingJoin = AudienceRtcController.getPendingJoin(audience);
        // The method returns when the pending join was cleared or now belongs to another
        // generation; for example, a join parked at generation 8 makes a timeout from generation 7
        // return.
        if (pendingJoin == null || pendingJoin.getGeneration() != generation) {
            return;
        }
        RtcLog.INSTANCE.logWarning("leave ok timeout \u2014 joining room=" + roomId + " channel=" + channel);
        // leaving is cleared before triggerFlushPendingJoin runs, so that call sees the leave as
        // finished.
        AudienceRtcController.setLeaving(audience, false);
        AudienceRtcController.triggerFlushPendingJoin(audience);
    }
}

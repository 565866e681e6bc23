/*
 * Receives engine callbacks for a single RoomSlot's connection and posts the work to the
 * controller's mainHandler, where static main-thread steps update that slot and call back into the
 * controller. Each main-thread step first checks that the slot is still the controller's map entry
 * for its room id, so events from a left or replaced connection change nothing. Video steps also
 * compare a frameGeneration captured at callback time and drop out if a canvas change or leave has
 * bumped it since. Callbacks that carry a uid are filtered by isUidMatchOrUnset before anything is
 * posted.
 */
package app.rtc;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngineEx;

public final class SlotEventHandler extends IRtcEngineEventHandler {
    public final DualRoomController.RoomSlot slot;
    public final DualRoomController controller;

    public SlotEventHandler(DualRoomController.RoomSlot roomSlot, DualRoomController dualRoomController) {
        this.slot = roomSlot;
        this.controller = dualRoomController;
    }

    @Override
    public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        // joinState and localUid are set on the callback's own thread before posting, and they are
        // set even if the slot has since left the map.
        this.slot.setJoinState(SessionState.JOINED);
        this.slot.setLocalUid(uid);
        DualRoomController.getMainHandler(this.controller).post(() -> onJoinSuccessOnMain(this.controller, this.slot, channel, uid));
    }

    @Override
    public void onUserJoined(final int uid, int elapsed) {
        if (!DualRoomController.checkUidMatch(this.controller, this.slot, uid)) {
            return;
        }
        DualRoomController.getMainHandler(this.controller).post(() -> onUserJoinedOnMain(this.controller, this.slot, uid));
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        if (!DualRoomController.checkUidMatch(this.controller, this.slot, uid)) {
            return;
        }
        DualRoomController.getMainHandler(this.controller).post(() -> onUserOfflineOnMain(this.controller, this.slot));
    }

    @Override
    public void onRemoteVideoStateChanged(final int uid, final int state, int reason, int elapsed) {
        if (!DualRoomController.checkUidMatch(this.controller, this.slot, uid)) {
            return;
        }
        // The generation is captured here rather than on the main thread, so that a canvas claim
        // or leave made between the callback and the posted task causes the task to be dropped.
        // Only states 1 and 2 are posted; all other states are ignored.
        final int frameGeneration = this.slot.getFrameGeneration();
        if (state == 1 || state == 2) {
            DualRoomController.getMainHandler(this.controller).post(() -> onVideoStateOnMain(this.controller, this.slot, frameGeneration, uid, state));
        }
    }

    @Override
    public void onFirstRemoteVideoFrame(final int uid, final int width, final int height, final int elapsed) {
        if (!DualRoomController.checkUidMatch(this.controller, this.slot, uid)) {
            return;
        }
        final int frameGeneration = this.slot.getFrameGeneration();
        // The log line is written before posting, so it appears even when the main-thread step
        // later drops the event.
        Function1<String, Unit> acceptLog = DualRoomController.getAcceptLog(this.controller);
        StringBuilder sb = new StringBuilder();
        sb.append("RTC_FRAME_CALLBACK path=ex room=");
        sb.append(this.slot.getRoomId());
        sb.append(" active=");
        String activeRoomId = this.controller.getActiveRoomId();
        if (activeRoomId == null) {
            activeRoomId = "";
        }
        sb.append(activeRoomId);
        sb.append(" uidMatch=");
        sb.append(uid == this.slot.getHostUid() ? 1 : 0);
        sb.append(" size=");
        sb.append(width);
        sb.append('x');
        sb.append(height);
        sb.append(" elapsed=");
        sb.append(elapsed);
        acceptLog.invoke(sb.toString());
        DualRoomController.getMainHandler(this.controller).post(() -> onFirstVideoFrameOnMain(this.controller, this.slot, frameGeneration, uid, width, height));
    }

    @Override
    public void onFirstRemoteAudioFrame(final int uid, final int elapsed) {
        if (!DualRoomController.checkUidMatch(this.controller, this.slot, uid)) {
            return;
        }
        DualRoomController.getMainHandler(this.controller).post(() -> onFirstAudioFrameOnMain(this.controller, this.slot, uid, elapsed));
    }

    /**
     * No uid filter applies here; the posted step decides whether the leave counts.
     */
    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats rtcStats) {
        DualRoomController.getMainHandler(this.controller).post(() -> onLeaveChannelOnMain(this.controller, this.slot));
    }

    /**
     * Applies the mute check once the join succeeds, so a non-active room has no audio even if the
     * mute at join time did not hold.
     */
    public static final void onJoinSuccessOnMain(DualRoomController dualRoomController, DualRoomController.RoomSlot roomSlot, String channel, int uid) {
        if (DualRoomController.getSlots(dualRoomController).get(roomSlot.getRoomId()) != roomSlot) {
            return;
        }
        RtcEngineEx rtcEngineEx = dualRoomController.getEngine();
        if (rtcEngineEx == null) {
            return;
        }
        DualRoomController.muteAudioOnSlot(dualRoomController, rtcEngineEx, roomSlot, "preload_joined");
        DualRoomController.getTrace(dualRoomController).invoke("ex.onJoinOk", "room=" + roomSlot.getRoomId() + " ch=" + channel + " uid=" + uid);
        DualRoomController.getAcceptLog(dualRoomController).invoke("RTC_DUAL_JOIN_OK room=" + roomSlot.getRoomId() + " ch=" + (channel == null ? "" : channel));
    }

    /**
     * Records the remote uid even when no engine is set; the mute check and the bind need one.
     */
    public static final void onUserJoinedOnMain(DualRoomController dualRoomController, DualRoomController.RoomSlot roomSlot, int uid) {
        if (DualRoomController.getSlots(dualRoomController).get(roomSlot.getRoomId()) != roomSlot) {
            return;
        }
        roomSlot.setRemoteUid(uid);
        RtcEngineEx rtcEngineEx = dualRoomController.getEngine();
        if (rtcEngineEx == null) {
            return;
        }
        DualRoomController.muteAudioOnSlot(dualRoomController, rtcEngineEx, roomSlot, "preload_user_joined");
        DualRoomController.bindVideoSlot(dualRoomController, roomSlot, uid);
    }

    /**
     * The slot must be current, the generation unchanged and a verified view bound before the
     * remote uid is recorded.
     */
    public static final void onVideoStateOnMain(DualRoomController dualRoomController, DualRoomController.RoomSlot roomSlot, int generation, int uid, int state) {
        if (DualRoomController.getSlots(dualRoomController).get(roomSlot.getRoomId()) != roomSlot) {
            return;
        }
        if (roomSlot.getFrameGeneration() != generation) {
            return;
        }
        if (DualRoomController.findBoundView(dualRoomController, roomSlot) == null) {
            return;
        }
        roomSlot.setRemoteUid(uid);
        // State 2 marks the first frame unless isFirstFrameAllowed refuses it for a synthesized
        // canvas. Binding and the mute check run for state 1 as well.
        if (state == 2 && !roomSlot.getFirstFrame() && RtcSessionChecks.isFirstFrameAllowed(RtcSignal.DECODING, roomSlot.getSynthesized())) {
            roomSlot.setFirstFrame(true);
            DualRoomController.triggerAudioAfterVideo(dualRoomController, roomSlot);
            DualRoomController.getAcceptLog(dualRoomController).invoke("RTC_DUAL_FIRST_FRAME room=" + roomSlot.getRoomId() + " uid=" + uid + " via=decoding");
            Function2<String, Integer, Unit> callback = dualRoomController.getFirstVideoCallback();
            if (callback != null) {
                callback.invoke(roomSlot.getRoomId(), uid);
            }
        }
        RtcEngineEx rtcEngineEx = dualRoomController.getEngine();
        if (rtcEngineEx == null) {
            return;
        }
        DualRoomController.muteAudioOnSlot(dualRoomController, rtcEngineEx, roomSlot, "video_state_" + state);
        DualRoomController.bindVideoSlot(dualRoomController, roomSlot, uid);
    }

    /**
     * A physical first frame clears synthesized, so later signals are no longer limited by
     * isFirstFrameAllowed. It does not check firstFrame first, so a repeated callback logs and
     * fires the callback again.
     */
    public static final void onFirstVideoFrameOnMain(DualRoomController dualRoomController, DualRoomController.RoomSlot roomSlot, int generation, int uid, int width, int height) {
        if (DualRoomController.getSlots(dualRoomController).get(roomSlot.getRoomId()) != roomSlot) {
            return;
        }
        if (roomSlot.getFrameGeneration() != generation) {
            return;
        }
        if (DualRoomController.findBoundView(dualRoomController, roomSlot) == null) {
            return;
        }
        if (!RtcSessionChecks.isFirstFrameAllowed(RtcSignal.PHYSICAL_FIRST_FRAME, roomSlot.getSynthesized())) {
            return;
        }
        roomSlot.setFirstFrame(true);
        roomSlot.setSynthesized(false);
        roomSlot.setRemoteUid(uid);
        DualRoomController.bindVideoSlot(dualRoomController, roomSlot, uid);
        DualRoomController.triggerAudioAfterVideo(dualRoomController, roomSlot);
        RtcEngineEx rtcEngineEx = dualRoomController.getEngine();
        if (rtcEngineEx == null) {
            return;
        }
        DualRoomController.muteAudioOnSlot(dualRoomController, rtcEngineEx, roomSlot, "first_video");
        DualRoomController.getTrace(dualRoomController).invoke("ex.firstFrame", "room=" + roomSlot.getRoomId() + " uid=" + uid + " " + width + "x" + height);
        DualRoomController.getAcceptLog(dualRoomController).invoke("RTC_DUAL_FIRST_FRAME room=" + roomSlot.getRoomId() + " uid=" + uid);
        Function2<String, Integer, Unit> callback = dualRoomController.getFirstVideoCallback();
        if (callback != null) {
            callback.invoke(roomSlot.getRoomId(), uid);
        }
    }

    /**
     * Records the remote uid before the engine check and then hard-mutes non-active rooms. The
     * first-audio callback fires only when an engine is set.
     */
    public static final void onFirstAudioFrameOnMain(DualRoomController dualRoomController, DualRoomController.RoomSlot roomSlot, int uid, int elapsed) {
        if (DualRoomController.getSlots(dualRoomController).get(roomSlot.getRoomId()) != roomSlot) {
            return;
        }
        roomSlot.setRemoteUid(uid);
        RtcEngineEx rtcEngineEx = dualRoomController.getEngine();
        if (rtcEngineEx == null) {
            return;
        }
        DualRoomController.muteAudioOnSlot(dualRoomController, rtcEngineEx, roomSlot, "first_audio");
        DualRoomController.getAcceptLog(dualRoomController).invoke("RTC_FIRST_AUDIO room=" + roomSlot.getRoomId() + " uid=" + uid + " elapsed=" + elapsed);
        Function2<String, Integer, Unit> callback = dualRoomController.getFirstAudioCallback();
        if (callback != null) {
            callback.invoke(roomSlot.getRoomId(), uid);
        }
    }

    /**
     * A leave event arriving while the slot is still in the map and JOINED is logged and ignored.
     * Any other state moves it to LEAVING, but it stays in the map. A slot left through
     * leaveRoomWithReason is already gone from the map and returns at the first check.
     */
    public static final void onLeaveChannelOnMain(DualRoomController dualRoomController, DualRoomController.RoomSlot roomSlot) {
        if (DualRoomController.getSlots(dualRoomController).get(roomSlot.getRoomId()) != roomSlot) {
            return;
        }
        if (roomSlot.getJoinState() == SessionState.JOINED) {
            Function1<String, Unit> acceptLog = DualRoomController.getAcceptLog(dualRoomController);
            StringBuilder sb = new StringBuilder();
            sb.append("RTC_EX_LEAVE_SPURIOUS_IGNORE room=");
            sb.append(roomSlot.getRoomId());
            sb.append(" active=");
            String activeRoomId = dualRoomController.getActiveRoomId();
            if (activeRoomId == null) {
                activeRoomId = "";
            }
            sb.append(activeRoomId);
            acceptLog.invoke(sb.toString());
            return;
        }
        roomSlot.setJoinState(SessionState.LEAVING);
    }

    /**
     * Clears only firstFrame and the remote uid. The generation, the canvas binding and the audio
     * state are left unchanged.
     */
    public static final void onUserOfflineOnMain(DualRoomController dualRoomController, DualRoomController.RoomSlot roomSlot) {
        if (DualRoomController.getSlots(dualRoomController).get(roomSlot.getRoomId()) != roomSlot) {
            return;
        }
        roomSlot.setFirstFrame(false);
        roomSlot.setRemoteUid(0);
    }
}

/*
 * Retries on the main handler every 120 ms, sharing one attempt counter across runs, until the
 * promoted room's slot shows a first frame with a remote uid or the attempt budget runs out. Each
 * run logs the slot state, nudges video and rebinds the preview canvas. From the fourth attempt
 * on, it may reveal the frame for a fallback uid. Either success hands the uid to
 * triggerHostStreamActive and ends the chain.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.view.TextureView;

import io.agora.rtc2.RtcEngineEx;

/**
 * Polls the room slot until the promoted room shows a frame. A run stops silently once the gate
 * sequence, room id or ex connection has changed, because nothing reposts it.
 */
public final class PromoteProbeTask implements Runnable {
    public final int expectedGateSeq;
    public final AudienceRtcController audience;
    public final String roomId;
    public final Ref.IntRef attempt;
    public final int uid;

    public PromoteProbeTask(int expectedGateSeq, AudienceRtcController audience, String roomId, Ref.IntRef attempt, int uid) {
        this.expectedGateSeq = expectedGateSeq;
        this.audience = audience;
        this.roomId = roomId;
        this.attempt = attempt;
        this.uid = uid;
    }

    @Override
    public void run() {
        if (this.expectedGateSeq != AudienceRtcController.getGateSeq(this.audience)) {
            return;
        }
        if (!Intrinsics.areEqual(AudienceRtcController.getRoomId(this.audience), this.roomId)) {
            return;
        }
        if (AudienceRtcController.getConnection(this.audience) == null) {
            return;
        }
        // The IntRef is shared, so the count carries across reposts of this same instance; the log
        // shows the value after the increment.
        this.attempt.element++;
        DualRoomController.SlotSnapshot slot = AudienceRtcController.getRoomManager(this.audience).snapshotSlot(this.roomId);
        AudienceRtcController rtcController = this.audience;
        StringBuilder message = new StringBuilder().append("RTC_PERF phase=promote_probe room=").append(this.roomId).append(" attempt=").append(this.attempt.element).append(" frame=");
        // A null slot logs frame=0 and uid=0.
        int frame = slot != null && slot.isFirstFrame() ? 1 : 0;
        AudienceRtcController.triggerEmitLog(rtcController, message.append(frame).append(" uid=").append(slot != null ? slot.getRemoteUid() : 0).append(" primaryFrame=").append(AudienceRtcController.isFirstFrame(this.audience)).toString());
        // The normal success case needs both the first-frame flag and a remote uid that
        // IntBools.toBoolean accepts.
        if (slot != null && slot.isFirstFrame() && IntBools.toBoolean(slot.getRemoteUid())) {
            AudienceRtcController.triggerHostStreamActive(this.audience, slot.getRemoteUid());
            return;
        }
        // The fallback is the first of the slot remote uid, this.uid and the slot host uid that
        // IntBools.toBoolean accepts, otherwise 0.
        int fallbackUid = slot != null && IntBools.toBoolean(slot.getRemoteUid()) ? slot.getRemoteUid() : IntBools.toBoolean(this.uid) ? this.uid : (slot == null || !IntBools.toBoolean(slot.getHostUid())) ? 0 : slot.getHostUid();
        RtcEngineEx rtcEngineEx = AudienceRtcController.peekRtcEngineEx(this.audience);
        if (rtcEngineEx != null) {
            AudienceRtcController.getRoomManager(this.audience).nudgeVideo(rtcEngineEx, this.roomId);
        }
        TextureView previewTexture = AudienceRtcController.getPreviewTexture(this.audience);
        if (previewTexture != null) {
            DualRoomController.rebindCanvas$default(AudienceRtcController.getRoomManager(this.audience), this.roomId, previewTexture, false, 4, null);
        }
        // A false result from markFrameRevealed falls through to the retry below, so the fallback
        // is tried again on each later run.
        if (this.attempt.element >= 4 && IntBools.toBoolean(fallbackUid)) {
            if (AudienceRtcController.getRoomManager(this.audience).markFrameRevealed(this.roomId, fallbackUid, "promote_probe")) {
                AudienceRtcController.triggerHostStreamActive(this.audience, fallbackUid);
                return;
            }
        }
        // Reposting stops once the counter reaches 8, so a chain starting from 0 has at most eight
        // runs, seven gaps of 120 ms or about 840 ms in all.
        if (this.attempt.element < 8) {
            AudienceRtcController.getMainHandler(this.audience).postDelayed(this, 120L);
        }
    }
}

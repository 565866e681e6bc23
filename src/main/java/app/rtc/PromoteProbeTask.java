package app.rtc;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.view.TextureView;

import io.agora.rtc2.RtcEngineEx;

/**
 * Polls the room slot until the promoted room shows a frame. A run stops silently once the gate
 * sequence, room id or active engine has changed, because nothing reposts it.
 */
public final class PromoteProbeTask implements Runnable {
    public final int expectedGateSeq;
    public final AudienceRtcController audience;
    public final String roomId;
    public final Ref.IntRef attempt;
    public final int uid;

    public PromoteProbeTask(int expectedGateSeq, AudienceRtcController audience, String str, Ref.IntRef intRef, int i) {
        this.expectedGateSeq = expectedGateSeq;
        this.audience = audience;
        this.roomId = str;
        this.attempt = intRef;
        this.uid = i;
    }

    @Override
    public void run() {
        if (this.expectedGateSeq != AudienceRtcController.getGateSeq(this.audience)) {
            return;
        }
        if (!Intrinsics.areEqual(AudienceRtcController.getRoomId(this.audience), this.roomId)) {
            return;
        }
        if (AudienceRtcController.getActiveEngine(this.audience) == null) {
            return;
        }
        Ref.IntRef intRef = this.attempt;
        // The attempt counter is shared across reposts of this same runnable, so it counts runs,
        // with a value of 1 on the first run.
        intRef.element++;
        DualRoomController.SlotSnapshot slotSnapshotSnapshotSlot = AudienceRtcController.getRoomManager(this.audience).snapshotSlot(this.roomId);
        AudienceRtcController rtcController = this.audience;
        StringBuilder append = new StringBuilder().append("RTC_PERF phase=promote_probe room=").append(this.roomId).append(" attempt=").append(this.attempt.element).append(" frame=");
        int i = slotSnapshotSnapshotSlot != null && slotSnapshotSnapshotSlot.isFirstFrame() ? 1 : 0;
        AudienceRtcController.triggerEmitLog(rtcController, append.append(i).append(" uid=").append(slotSnapshotSnapshotSlot != null ? slotSnapshotSnapshotSlot.getRemoteUid() : 0).append(" primaryFrame=").append(AudienceRtcController.isFirstFrame(this.audience)).toString());
        if (slotSnapshotSnapshotSlot != null && slotSnapshotSnapshotSlot.isFirstFrame() && IntBools.toBoolean(slotSnapshotSnapshotSlot.getRemoteUid())) {
            AudienceRtcController.triggerHostStreamActive(this.audience, slotSnapshotSnapshotSlot.getRemoteUid());
            return;
        }
        // Fallback uid order: the slot remote uid, then the uid passed in, then the slot host uid,
        // or else 0.
        int i2 = slotSnapshotSnapshotSlot != null && IntBools.toBoolean(slotSnapshotSnapshotSlot.getRemoteUid()) ? slotSnapshotSnapshotSlot.getRemoteUid() : IntBools.toBoolean(this.uid) ? this.uid : (slotSnapshotSnapshotSlot == null || !IntBools.toBoolean(slotSnapshotSnapshotSlot.getHostUid())) ? 0 : slotSnapshotSnapshotSlot.getHostUid();
        RtcEngineEx rtcEngineExPeekRtcEngineEx = AudienceRtcController.peekRtcEngineEx(this.audience);
        if (rtcEngineExPeekRtcEngineEx != null) {
            AudienceRtcController.getRoomManager(this.audience).nudgeVideo(rtcEngineExPeekRtcEngineEx, this.roomId);
        }
        TextureView textureViewPeekPreviewTexture = AudienceRtcController.getPreviewTexture(this.audience);
        if (textureViewPeekPreviewTexture != null) {
            DualRoomController.rebindCanvas$default(AudienceRtcController.getRoomManager(this.audience), this.roomId, textureViewPeekPreviewTexture, false, 4, null);
        }
        // From the fourth run on, a known uid lets the frame be marked revealed without waiting
        // for a first-frame report.
        if (this.attempt.element >= 4 && IntBools.toBoolean(i2)) {
            if (AudienceRtcController.getRoomManager(this.audience).markFrameRevealed(this.roomId, i2, "promote_probe")) {
                AudienceRtcController.triggerHostStreamActive(this.audience, i2);
                return;
            }
        }
        // Reposts every 120 ms while attempt is below 8. That allows at most 8 runs, the last
        // about 840 ms after the first.
        if (this.attempt.element < 8) {
            AudienceRtcController.getMainHandler(this.audience).postDelayed(this, 120L);
        }
    }
}

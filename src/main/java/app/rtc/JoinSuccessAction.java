/*
 * Handles a successful channel join. It first checks that the join attempt is still the
 * controller's active one. It then records the joined state and reserved uid, re-applies the
 * remote gate and logs the join. Last, it starts or cancels the no-stream check depending on
 * whether the host is already active.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class JoinSuccessAction extends Lambda implements Function0 {
    public final AudienceRtcController audience;
    public final RtcCallbackSession host;
    public final int uid;
    public final String channel;
    public final int elapsed;

    public JoinSuccessAction(AudienceRtcController audience, RtcCallbackSession host, int uid, String channel, int elapsed) {
        super(0);
        this.audience = audience;
        this.host = host;
        this.uid = uid;
        this.channel = channel;
        this.elapsed = elapsed;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        // Ignore callbacks from an older join attempt
        if (AudienceRtcController.getActiveGen(this.audience) != this.host.getGeneration()) {
            // A mismatch returns before any state is written, so joined, the reserved uid and the
            // no-stream check stay as they were.
            return;
        }
        // Joined and reserved uid are written before triggerApplyRemoteGate runs, so any read of
        // them inside that call sees the new values.
        AudienceRtcController.setJoined(this.audience, true);
        AudienceRtcController.setReservedUid(this.audience, this.uid);
        AudienceRtcController.triggerApplyRemoteGate(this.audience, "join_success");
        AudienceRtcController.triggerLogEvent(this.audience, "onJoinChannelSuccess", "ch=" + this.channel + " uid=" + this.uid + " elapsed=" + this.elapsed);
        AudienceRtcController rtcController = this.audience;
        StringBuilder message = new StringBuilder().append("RTC_JOIN_OK room=");
        String roomId = AudienceRtcController.getRoomId(this.audience);
        // A null room id or channel is logged as an empty string; for example, room r1 with a null
        // channel and elapsed 350 gives RTC_JOIN_OK room=r1 ch= agoraElapsed=350ms.
        if (roomId == null) {
            roomId = "";
        }
        StringBuilder messageWithRoom = message.append(roomId).append(" ch=");
        String channel = this.channel;
        if (channel == null) {
            channel = "";
        }
        AudienceRtcController.triggerEmitLog(rtcController, messageWithRoom.append(channel).append(" agoraElapsed=").append(this.elapsed).append("ms").toString());
        // Exactly one of the two runs on a current join: an already active host cancels the
        // no-stream check, otherwise the check is scheduled.
        if (AudienceRtcController.isHostActive(this.audience)) {
            AudienceRtcController.triggerCancelNoStreamCheck(this.audience);
        } else {
            AudienceRtcController.triggerScheduleNoStreamCheck(this.audience);
        }
    }
}

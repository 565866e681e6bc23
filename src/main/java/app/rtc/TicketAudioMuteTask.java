package app.rtc;

import D4.q_2;
import Q4.a_2;
import R4.l_2;
import R4.m_2;
import a5.s_2;

public final class TicketAudioMuteTask extends m_2 implements a_2 {
    public final String room;
    public final AudienceRtcController audience;
    public final boolean force;

    public TicketAudioMuteTask(String str, AudienceRtcController audience, boolean z) {
        super(0);
        this.room = str;
        this.audience = audience;
        this.force = z;
    }

    @Override
    public Object invoke() {
        perform();
        return q_2.a;
    }

    public final void perform() {
        // A room that fails the match against a non-null current room is logged as stale and
        // dropped before any state changes.
        if (!s_2.r(this.room) && AudienceRtcController.getRoomId(this.audience) != null && !l_2.a(AudienceRtcController.getRoomId(this.audience), this.room)) {
            String current = AudienceRtcController.getRoomId(this.audience);
            RtcLog.instance.logInfo("ticketAudioMute ignored stale room=" + this.room + " current=" + (current == null ? "" : current));
            return;
        }
        // force pins the expected room, falling back to the current room id. In the branch below,
        // the expectation is cleared. The remote gate is reapplied in every case that is not
        // stale.
        if (this.force) {
            AudienceRtcController.setExpectedRoomId(this.audience, s_2.r(this.room) ? AudienceRtcController.getRoomId(this.audience) : this.room);
        } else if (!s_2.r(this.room) && AudienceRtcController.getExpectedRoomId(this.audience) != null && !l_2.a(AudienceRtcController.getExpectedRoomId(this.audience), this.room)) {
        } else {
            AudienceRtcController.setExpectedRoomId(this.audience, null);
        }
        AudienceRtcController.triggerApplyRemoteGate(this.audience, "ticket_audio");
    }
}

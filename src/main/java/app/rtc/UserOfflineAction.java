package app.rtc;

import D4.q_2;
import Q4.a_2;
import R4.m_2;

/**
 * The host went offline, which is handled as a lost host stream with the reason "userOffline".
 */
public final class UserOfflineAction extends m_2 implements a_2 {
    public final AudienceRtcController audience;

    public UserOfflineAction(AudienceRtcController audience) {
        super(0);
        this.audience = audience;
    }

    @Override
    public Object invoke() {
        perform();
        return q_2.a;
    }

    public final void perform() {
        AudienceRtcController.triggerHostStreamLost(this.audience, "userOffline");
    }
}

package app.rtc;

import D4.q_2;
import Q4.a_2;
import R4.m_2;

/**
 * Deferred action that reports the host stream as active for the uid captured at construction.
 */
public final class RetryJoinAction extends m_2 implements a_2 {
    public final AudienceRtcController audience;
    public final int uid;

    public RetryJoinAction(AudienceRtcController audience, int i) {
        super(0);
        this.audience = audience;
        this.uid = i;
    }

    @Override
    public Object invoke() {
        perform();
        return q_2.a;
    }

    public final void perform() {
        AudienceRtcController.triggerHostStreamActive(this.audience, this.uid);
    }
}

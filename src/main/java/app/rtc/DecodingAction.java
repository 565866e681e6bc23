package app.rtc;

import D4.q_2;
import Q4.a_2;
import R4.m_2;

/**
 * The engine reported decoding for this uid, which is handled as playback ready with the tag
 * "decoding".
 */
public final class DecodingAction extends m_2 implements a_2 {
    public final AudienceRtcController audience;
    public final int uid;

    public DecodingAction(AudienceRtcController audience, int i) {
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
        AudienceRtcController.triggerHostPlaybackReady(this.audience, this.uid, "decoding");
    }
}

package app.rtc;

import D4.q_2;
import Q4.a_2;
import R4.m_2;

/**
 * A user joined: the same uid store and restore as when remote video starts, and then the video
 * layer is reported ready.
 */
public final class UserJoinedAction extends m_2 implements a_2 {
    public final AudienceRtcController audience;
    public final int uid;

    public UserJoinedAction(AudienceRtcController audience, int i) {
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
        AudienceRtcController.setRemoteUid(this.audience, this.uid);
        AudienceRtcController.triggerRestoreRemoteVideo(this.audience, this.uid);
        this.audience.onVideoLayerReady();
    }
}

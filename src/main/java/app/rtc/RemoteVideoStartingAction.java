package app.rtc;

import D4.q_2;
import Q4.a_2;
import R4.m_2;

public final class RemoteVideoStartingAction extends m_2 implements a_2 {
    public final AudienceRtcController audience;
    public final int uid;
    public final int reason;

    public RemoteVideoStartingAction(AudienceRtcController audience, int i, int i2) {
        super(0);
        this.audience = audience;
        this.uid = i;
        this.reason = i2;
    }

    @Override
    public Object invoke() {
        perform();
        return q_2.a;
    }

    public final void perform() {
        // The remote uid is stored before the restore, so the restore and later reads use the uid
        // that started video. The reason is only logged.
        AudienceRtcController.setRemoteUid(this.audience, this.uid);
        AudienceRtcController.triggerRestoreRemoteVideo(this.audience, this.uid);
        AudienceRtcController.triggerLogEvent(this.audience, "remoteVideoStarting", "uid=" + this.uid + " reason=" + this.reason);
    }
}

/*
 * When a remote user joins, stores its uid as the remote uid, restores remote video for it and
 * then tells the controller its video layer is ready.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UserJoinedAction extends Lambda implements Function0 {
    public final AudienceRtcController audience;
    public final int uid;

    public UserJoinedAction(AudienceRtcController audience, int uid) {
        super(0);
        this.audience = audience;
        this.uid = uid;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        AudienceRtcController.setRemoteUid(this.audience, this.uid);
        AudienceRtcController.triggerRestoreRemoteVideo(this.audience, this.uid);
        // Called last, after the uid is stored and the restore has been triggered.
        this.audience.onVideoLayerReady();
    }
}

/*
 * Runs when remote video starts for a uid. It records that uid as the controller's remote uid,
 * restores remote video for it, and logs the uid with the numeric reason.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RemoteVideoStartingAction extends Lambda implements Function0 {
    public final AudienceRtcController audience;
    public final int uid;
    public final int reason;

    public RemoteVideoStartingAction(AudienceRtcController audience, int uid, int reason) {
        super(0);
        this.audience = audience;
        this.uid = uid;
        this.reason = reason;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        AudienceRtcController.setRemoteUid(this.audience, this.uid);
        AudienceRtcController.triggerRestoreRemoteVideo(this.audience, this.uid);
        // The reason is logged as the raw int given at construction, for example uid=42 reason=2.
        AudienceRtcController.triggerLogEvent(this.audience, "remoteVideoStarting", "uid=" + this.uid + " reason=" + this.reason);
    }
}

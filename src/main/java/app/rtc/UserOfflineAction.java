/*
 * Zero-argument action that reports the host stream lost with the reason userOffline.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UserOfflineAction extends Lambda implements Function0 {
    public final AudienceRtcController audience;

    public UserOfflineAction(AudienceRtcController audience) {
        super(0);
        this.audience = audience;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        // The action keeps no uid, so every invocation makes the same call no matter which user
        // left.
        AudienceRtcController.triggerHostStreamLost(this.audience, "userOffline");
    }
}

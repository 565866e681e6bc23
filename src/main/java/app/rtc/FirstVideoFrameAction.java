/*
 * Zero-argument action that marks the host stream active for the stored uid through the
 * controller's triggerHostStreamActive.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FirstVideoFrameAction extends Lambda implements Function0 {
    public final AudienceRtcController audience;
    public final int uid;

    public FirstVideoFrameAction(AudienceRtcController audience, int uid) {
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
        // The action holds no state of its own, so each invoke repeats the same call with the uid
        // captured at construction.
        AudienceRtcController.triggerHostStreamActive(this.audience, this.uid);
    }
}

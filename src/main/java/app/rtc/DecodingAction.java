/*
 * Zero-argument action that reports host playback as ready for one uid, passing the reason tag
 * "decoding" to the controller.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DecodingAction extends Lambda implements Function0 {
    public final AudienceRtcController audience;
    public final int uid;

    public DecodingAction(AudienceRtcController audience, int uid) {
        super(0);
        this.audience = audience;
        this.uid = uid;
    }

    @Override
    public Object invoke() {
        perform();
        // Function0 needs an object result, so invoke runs perform and then returns Unit.INSTANCE,
        // which carries no value.
        return Unit.INSTANCE;
    }

    public final void perform() {
        AudienceRtcController.triggerHostPlaybackReady(this.audience, this.uid, "decoding");
    }
}

/*
 * Zero-argument action that reports the host stream lost with the reason videoStopped.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VideoStoppedAction extends Lambda implements Function0 {
    public final AudienceRtcController audience;

    public VideoStoppedAction(AudienceRtcController audience) {
        super(0);
        this.audience = audience;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        // No uid or room is checked before the report, so a stopped-video event is never filtered
        // here.
        AudienceRtcController.triggerHostStreamLost(this.audience, "videoStopped");
    }
}

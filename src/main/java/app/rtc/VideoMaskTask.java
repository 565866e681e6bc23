/*
 * Masks or unmasks the remote video for a room. A request naming a room other than the current one
 * is only logged. Otherwise the blur flag is stored, remote visibility is refreshed, the
 * onRemoteVideoState callback is told, and the new state is logged with a renderer label.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import android.os.Build;

public final class VideoMaskTask extends Lambda implements Function0 {
    public final String room;
    public final AudienceRtcController audience;
    public final boolean masked;

    public VideoMaskTask(String room, AudienceRtcController audience, boolean masked) {
        super(0);
        this.room = room;
        this.audience = audience;
        this.masked = masked;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        Function2<String, Boolean, Unit> onRemoteVideoState;
        String shownRoom;
        // The stale check applies only when the request names a room and a current room exists; a
        // blank room always goes through.
        if (!StringsKt.isBlank(this.room) && AudienceRtcController.getRoomId(this.audience) != null && !Intrinsics.areEqual(AudienceRtcController.getRoomId(this.audience), this.room)) {
            RtcLog rtcLog = RtcLog.INSTANCE;
            StringBuilder message = new StringBuilder().append("videoMask ignored stale room=").append(this.room).append(" current=");
            String current = AudienceRtcController.getRoomId(this.audience);
            if (current == null) {
                current = "";
            }
            rtcLog.logInfo(message.append(current).toString());
            return;
        }
        AudienceRtcController.setBlurRemote(this.audience, this.masked);
        AudienceRtcController.triggerRemoteVisibility(this.audience);
        // onRemoteVideoState is told only for a non-blank room, with the request's room and mask
        // flag. A blank room still changes the blur.
        if (!StringsKt.isBlank(this.room) && (onRemoteVideoState = this.audience.getOnRemoteVideoState()) != null) {
            onRemoteVideoState.invoke(this.room, Boolean.valueOf(this.masked));
        }
        RtcLog rtcLog = RtcLog.INSTANCE;
        // The log reads isBlurRemote back instead of this.masked. A blank room is shown as the
        // current room id, or as empty when that is null.
        StringBuilder message = new StringBuilder().append("videoMasked=").append(AudienceRtcController.isBlurRemote(this.audience)).append(" room=");
        String room = this.room;
        if (StringsKt.isBlank(room)) {
            shownRoom = AudienceRtcController.getRoomId(this.audience);
            if (shownRoom == null) {
                shownRoom = "";
            }
        } else {
            shownRoom = room;
        }
        // The renderer label depends only on the API level: RENDER_EFFECT on Android 12 (API 31)
        // and later, STATIC_IMAGE below.
        rtcLog.logInfo(message.append(shownRoom).append(" renderer=").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "RENDER_EFFECT" : "STATIC_IMAGE").toString());
    }
}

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

    public VideoMaskTask(String str, AudienceRtcController audience, boolean z) {
        super(0);
        this.room = str;
        this.audience = audience;
        this.masked = z;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        Function2<String, Boolean, Unit> onRemoteVideoState;
        String str;
        // Same stale-room rule as the audio mute task: a mismatch with a non-null current room
        // only logs.
        if (!StringsKt.isBlank(this.room) && AudienceRtcController.getRoomId(this.audience) != null && !Intrinsics.areEqual(AudienceRtcController.getRoomId(this.audience), this.room)) {
            RtcLog rtcLog2 = RtcLog.instance;
            StringBuilder append = new StringBuilder().append("videoMask ignored stale room=").append(this.room).append(" current=");
            String str2 = AudienceRtcController.getRoomId(this.audience);
            if (str2 == null) {
                str2 = "";
            }
            rtcLog2.logInfo(append.append(str2).toString());
            return;
        }
        AudienceRtcController.setBlurRemote(this.audience, this.masked);
        AudienceRtcController.triggerRemoteVisibility(this.audience);
        // The listener is told only when a room was given. The log falls back to the current room
        // id, or to an empty string.
        if (!StringsKt.isBlank(this.room) && (onRemoteVideoState = this.audience.getOnRemoteVideoState()) != null) {
            onRemoteVideoState.invoke(this.room, Boolean.valueOf(this.masked));
        }
        RtcLog rtcLog3 = RtcLog.instance;
        StringBuilder append2 = new StringBuilder().append("videoMasked=").append(AudienceRtcController.isBlurRemote(this.audience)).append(" room=");
        String str3 = this.room;
        if (StringsKt.isBlank(str3)) {
            str = AudienceRtcController.getRoomId(this.audience);
            if (str == null) {
                str = "";
            }
        } else {
            str = str3;
        }
        // Renderer label: API 31 and up reports RENDER_EFFECT, and older versions report
        // STATIC_IMAGE.
        rtcLog3.logInfo(append2.append(str).append(" renderer=").append(Build.VERSION.SDK_INT >= 31 ? "RENDER_EFFECT" : "STATIC_IMAGE").toString());
    }
}

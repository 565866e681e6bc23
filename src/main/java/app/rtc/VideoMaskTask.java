package app.rtc;

import D4.q_2;
import Q4.a_2;
import Q4.p_2;
import R4.l_2;
import R4.m_2;
import a5.s_2;

import android.os.Build;

public final class VideoMaskTask extends m_2 implements a_2 {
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
        return q_2.a;
    }

    public final void perform() {
        p_2<String, Boolean, q_2> onRemoteVideoState;
        String str;
        // Same stale-room rule as the audio mute task: a mismatch with a non-null current room
        // only logs.
        if (!s_2.r(this.room) && AudienceRtcController.getRoomId(this.audience) != null && !l_2.a(AudienceRtcController.getRoomId(this.audience), this.room)) {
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
        if (!s_2.r(this.room) && (onRemoteVideoState = this.audience.getOnRemoteVideoState()) != null) {
            onRemoteVideoState.invoke(this.room, Boolean.valueOf(this.masked));
        }
        RtcLog rtcLog3 = RtcLog.instance;
        StringBuilder append2 = new StringBuilder().append("videoMasked=").append(AudienceRtcController.isBlurRemote(this.audience)).append(" room=");
        String str3 = this.room;
        if (s_2.r(str3)) {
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

// Stand-in for io.agora.rtc2.ChannelMediaOptions (Agora RTC SDK): per-channel options; a null field leaves that
// option as it is.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
    public Integer channelProfile;
    public Integer clientRoleType;
    public Integer audienceLatencyLevel;
    public String token;
}

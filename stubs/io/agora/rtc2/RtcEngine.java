// Stand-in for io.agora.rtc2.RtcEngine (Agora RTC SDK): the engine's default-channel surface. create() makes a
// working engine, which is an RtcEngineEx (see there); destroy() shuts down the one made last.
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

public abstract class RtcEngine {
    private static RtcEngineEx current;

    public static synchronized RtcEngine create(RtcEngineConfig config) {
        // Ignores the app id and context; the SDK needs a valid app id.
        current = new RtcEngineEx(config);
        return current;
    }

    public static synchronized void destroy() {
        if (current != null) {
            current.shutdown();
            current = null;
        }
    }

    public abstract int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options);

    public abstract int leaveChannel();

    public abstract int renewToken(String token);

    public abstract int updateChannelMediaOptions(ChannelMediaOptions options);

    public abstract int setupRemoteVideo(VideoCanvas canvas);

    public abstract int muteRemoteAudioStream(int uid, boolean muted);

    public abstract int muteRemoteVideoStream(int uid, boolean muted);

    public abstract int muteAllRemoteAudioStreams(boolean muted);

    public abstract int muteAllRemoteVideoStreams(boolean muted);

    public abstract int enableVideo();

    public abstract int enableAudio();

    public abstract int muteLocalAudioStream(boolean muted);

    public abstract int muteLocalVideoStream(boolean muted);
}

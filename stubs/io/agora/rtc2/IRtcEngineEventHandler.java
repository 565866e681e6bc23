// Stand-in for io.agora.rtc2.IRtcEngineEventHandler (Agora RTC SDK): the engine's callbacks, each a no-op until
// overridden. The engine calls them on its own thread.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    /**
     * Empty in this stub; the SDK's RtcStats carries call statistics.
     */
    public static class RtcStats {
    }

    /**
     * Never called in this stub, unlike the SDK, which reports errors through it.
     */
    public void onError(int err) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }

    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
    }

    public void onFirstRemoteAudioFrame(int uid, int elapsed) {
    }
}

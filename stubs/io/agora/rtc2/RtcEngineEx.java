// Stand-in for io.agora.rtc2.RtcEngineEx (Agora RTC SDK): the engine with extra channel connections, and the
// working engine that RtcEngine.create returns. It keeps each joined channel (the default one, and one per
// RtcConnection) with its subscriptions, mutes and views, and answers on its own thread as an engine does: a join
// with onJoinChannelSuccess, a leave with onLeaveChannel. A channel whose host rtccloud.RtcCloud publishes has that
// host: after the join, or once the host starts publishing, onUserJoined(host); once it stops, onUserOffline(host) and
// its video state stopped; while the host's video is subscribed and not muted, its video state goes
// starting then decoding (stopped once muted), and a first video frame follows each time a view is set for it; the
// first audio frame comes once the host's audio is subscribed and not muted. A channel without a host gets nothing
// more. Nothing is captured or published: the engine only receives.
package io.agora.rtc2;

import android.view.View;

import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import rtccloud.RtcCloud;

/**
 * Each call runs under the engine's lock and queues its callbacks on one daemon thread in call
 * order; unlike Agora's engine, this stub never checks a token and never calls
 * onConnectionStateChanged or onError.
 */
public class RtcEngineEx extends RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_INITIALIZED = -7;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    private static final int ERR_NOT_IN_CHANNEL = -113;
    private static final int VIDEO_STOPPED = 0;
    private static final int VIDEO_STARTING = 1;
    private static final int VIDEO_DECODING = 2;
    private static final int REASON_INTERNAL = 0;
    private static final int REASON_LOCAL_MUTED = 3;
    private static final int REASON_REMOTE_OFFLINE = 7;
    private static final int USER_OFFLINE_QUIT = 0;
    /** Key of the default channel; extra channels are keyed by their RtcConnection. */
    private static final Object DEFAULT = new Object();

    private final IRtcEngineEventHandler defaultHandler;
    private final Map<Object, Channel> channels = new IdentityHashMap<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "rtc-engine-events");
        thread.setDaemon(true);
        return thread;
    });
    private final Consumer<String> hostWatcher = this::hostChanged;

    private static final class Channel {
        final String id;
        final int localUid;
        final IRtcEngineEventHandler handler;
        final long requestedAt = System.currentTimeMillis();
        final Set<Integer> mutedAudio = new HashSet<>();
        final Set<Integer> mutedVideo = new HashSet<>();
        final Map<Integer, View> views = new HashMap<>();
        boolean joined;
        Integer host;
        boolean subscribeAudio = true;
        boolean subscribeVideo = true;
        boolean muteAllAudio;
        boolean muteAllVideo;
        boolean videoOn;
        boolean audioHeard;
        View frameShownOn;

        Channel(String id, int localUid, IRtcEngineEventHandler handler) {
            this.id = id;
            this.localUid = localUid;
            this.handler = handler;
        }

        int elapsed() {
            return (int) (System.currentTimeMillis() - requestedAt);
        }
    }

    RtcEngineEx(RtcEngineConfig config) {
        this.defaultHandler = config.mEventHandler;
        RtcCloud.watch(hostWatcher);
    }

    synchronized void shutdown() {
        RtcCloud.unwatch(hostWatcher);
        channels.clear();
        events.shutdownNow();
    }

    @Override
    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        return join(DEFAULT, channelId, uid, options, defaultHandler);
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler handler) {
        return join(connection, connection.channelId, connection.localUid, options, handler);
    }

    @Override
    public int leaveChannel() {
        return leave(DEFAULT);
    }

    public int leaveChannelEx(RtcConnection connection) {
        return leave(connection);
    }

    @Override
    public int renewToken(String token) {
        // The new token is dropped: this stub only checks that the default channel is joined,
        // while Agora's engine sends the token to renew the session.
        return change(DEFAULT, channel -> { });
    }

    @Override
    public int updateChannelMediaOptions(ChannelMediaOptions options) {
        return change(DEFAULT, channel -> apply(channel, options));
    }

    public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) {
        return change(connection, channel -> apply(channel, options));
    }

    @Override
    public int setupRemoteVideo(VideoCanvas canvas) {
        return change(DEFAULT, channel -> setView(channel, canvas));
    }

    public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
        return change(connection, channel -> setView(channel, canvas));
    }

    @Override
    public int muteRemoteAudioStream(int uid, boolean muted) {
        return change(DEFAULT, channel -> mark(channel.mutedAudio, uid, muted));
    }

    public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) {
        return change(connection, channel -> mark(channel.mutedAudio, uid, muted));
    }

    @Override
    public int muteRemoteVideoStream(int uid, boolean muted) {
        return change(DEFAULT, channel -> mark(channel.mutedVideo, uid, muted));
    }

    public int muteRemoteVideoStreamEx(int uid, boolean muted, RtcConnection connection) {
        return change(connection, channel -> mark(channel.mutedVideo, uid, muted));
    }

    @Override
    public int muteAllRemoteAudioStreams(boolean muted) {
        return change(DEFAULT, channel -> channel.muteAllAudio = muted);
    }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        return change(connection, channel -> channel.muteAllAudio = muted);
    }

    @Override
    public int muteAllRemoteVideoStreams(boolean muted) {
        return change(DEFAULT, channel -> channel.muteAllVideo = muted);
    }

    public int muteAllRemoteVideoStreamsEx(boolean muted, RtcConnection connection) {
        return change(connection, channel -> channel.muteAllVideo = muted);
    }

    /** The volume only scales what is played out, and nothing is played here. */
    public int adjustUserPlaybackSignalVolumeEx(int uid, int volume, RtcConnection connection) {
        return change(connection, channel -> { });
    }

    // Local capture and publishing are not part of this engine: it only receives, so these have nothing to switch.
    @Override
    public int enableVideo() {
        return 0;
    }

    @Override
    public int enableAudio() {
        return 0;
    }

    @Override
    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    @Override
    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    private synchronized int join(Object key, String channelId, int uid, ChannelMediaOptions options, IRtcEngineEventHandler handler) {
        if (events.isShutdown()) {
            return ERR_NOT_INITIALIZED;
        }
        if (channelId == null || channelId.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channels.containsKey(key)) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        Channel channel = new Channel(channelId, uid != 0 ? uid : ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE), handler);
        apply(channel, options);
        channels.put(key, channel);
        events.execute(() -> {
            synchronized (this) {
                if (channels.get(key) != channel) {
                    return;
                }
                channel.joined = true;
            }
            handler.onJoinChannelSuccess(channel.id, channel.localUid, channel.elapsed());
            update(key, channel);
        });
        return 0;
    }

    private synchronized int leave(Object key) {
        Channel channel = channels.remove(key);
        if (channel == null) {
            return ERR_NOT_IN_CHANNEL;
        }
        // RtcStats is empty here, whereas Agora fills it with the session's call statistics.
        events.execute(() -> channel.handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return 0;
    }

    private synchronized int change(Object key, Consumer<Channel> edit) {
        Channel channel = channels.get(key);
        if (channel == null) {
            return ERR_NOT_IN_CHANNEL;
        }
        edit.accept(channel);
        update(key, channel);
        return 0;
    }

    private synchronized void hostChanged(String channelId) {
        channels.forEach((key, channel) -> {
            if (channel.id.equals(channelId)) {
                update(key, channel);
            }
        });
    }

    /** Sends what the host's streams now give this channel: the host joining or leaving, video state changes, first frames. */
    private synchronized void update(Object key, Channel channel) {
        Integer host = RtcCloud.hostOf(channel.id);
        if (!channel.joined || channels.get(key) != channel) {
            return;
        }
        if (!Objects.equals(host, channel.host)) {
            Integer gone = channel.host;
            channel.host = host;
            if (gone != null) {
                post(key, channel, handler -> handler.onUserOffline(gone, USER_OFFLINE_QUIT));
                if (channel.videoOn) {
                    post(key, channel, handler -> handler.onRemoteVideoStateChanged(gone, VIDEO_STOPPED, REASON_REMOTE_OFFLINE, channel.elapsed()));
                }
                channel.videoOn = false;
                channel.audioHeard = false;
                channel.frameShownOn = null;
            }
            if (host != null) {
                post(key, channel, handler -> handler.onUserJoined(host, channel.elapsed()));
            }
        }
        if (host == null) {
            return;
        }
        int uid = host;
        boolean video = channel.subscribeVideo && !channel.muteAllVideo && !channel.mutedVideo.contains(uid);
        if (video != channel.videoOn) {
            channel.videoOn = video;
            channel.frameShownOn = null;
            if (video) {
                post(key, channel, handler -> handler.onRemoteVideoStateChanged(uid, VIDEO_STARTING, REASON_INTERNAL, channel.elapsed()));
                post(key, channel, handler -> handler.onRemoteVideoStateChanged(uid, VIDEO_DECODING, REASON_INTERNAL, channel.elapsed()));
            } else {
                post(key, channel, handler -> handler.onRemoteVideoStateChanged(uid, VIDEO_STOPPED, REASON_LOCAL_MUTED, channel.elapsed()));
            }
        }
        View view = channel.views.get(uid);
        if (view == null) {
            channel.frameShownOn = null;
        } else if (video && view != channel.frameShownOn) {
            channel.frameShownOn = view;
            // Width 720 and height 1280 are fixed in this stub; Agora reports the decoded frame's
            // real size.
            post(key, channel, handler -> handler.onFirstRemoteVideoFrame(uid, 720, 1280, channel.elapsed()));
        }
        if (!channel.audioHeard && channel.subscribeAudio && !channel.muteAllAudio && !channel.mutedAudio.contains(uid)) {
            channel.audioHeard = true;
            post(key, channel, handler -> handler.onFirstRemoteAudioFrame(uid, channel.elapsed()));
        }
    }

    /** Delivers an event on the engine's thread unless the channel has been left by then. */
    private void post(Object key, Channel channel, Consumer<IRtcEngineEventHandler> event) {
        events.execute(() -> {
            synchronized (this) {
                if (channels.get(key) != channel) {
                    return;
                }
            }
            event.accept(channel.handler);
        });
    }

    /**
     * Only the two autoSubscribe options take effect; the token, role, profile, latency and
     * publish options are ignored, unlike Agora, which applies them to the channel.
     */
    private static void apply(Channel channel, ChannelMediaOptions options) {
        if (options.autoSubscribeAudio != null) {
            channel.subscribeAudio = options.autoSubscribeAudio;
        }
        if (options.autoSubscribeVideo != null) {
            channel.subscribeVideo = options.autoSubscribeVideo;
        }
    }

    private static void setView(Channel channel, VideoCanvas canvas) {
        if (canvas.view == null) {
            channel.views.remove(canvas.uid);
        } else {
            channel.views.put(canvas.uid, canvas.view);
        }
    }

    private static void mark(Set<Integer> muted, int uid, boolean on) {
        if (on) {
            muted.add(uid);
        } else {
            muted.remove(uid);
        }
    }
}

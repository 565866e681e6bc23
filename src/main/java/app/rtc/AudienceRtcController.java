/*
 * Drives an audience viewer on the Agora RTC engine. It joins a default channel itself and works
 * with DualRoomController, whose extra (Ex) room connections can be preloaded and promoted to
 * primary. Engine callbacks are snapshotted with a generation number, posted to the main handler
 * and dropped once generation, room, channel or host uid have moved on, so any start, or any stop
 * that bumps the generation, voids events in flight. Remote video binds to a caller's preview
 * TextureView or to one built in a managed FrameLayout, retrying through layout listeners until
 * the surface has a size. A gate over background, paused, H5 and expected-room flags sets remote
 * muting, and blur uses RenderEffect or overlay images depending on the platform release.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zb.live.rtc.R;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class AudienceRtcController {
  public static final Companion companion = new Companion();

  public final Context appContext;
  public final Handler mainHandler;
  /**
   * Holds the Ex room connections. It is built with the main handler, the number 3 and two log
   * sinks; the second sink forwards to the log listener through emitLog.
   */
  public final DualRoomController roomManager;
  public RtcEngine engine;
  /**
   * Starts true. While it stays true, stopInternal keeps the engine alive unless the caller asks
   * for destruction, so a later start can reuse the same RtcEngine.
   */
  public boolean preserveEngine;
  /**
   * Set by leaveChannelIfJoined when leaveChannel is issued on the default channel. The
   * main-thread part of onLeaveChannel clears it.
   */
  public boolean leaving;
  /**
   * True while the default channel stays joined but unsubscribed after silenceDefaultVideo.
   * leaveChannelIfJoined treats it like being joined, and promotion re-applies the silence while
   * it is set.
   */
  public boolean defaultSilenced;
  /**
   * Last uid passed to silenceDefaultVideo that passed IntBools.toBoolean. silenceDefaultVideo and
   * clearDefaultVideoMute fall back to it when their own argument does not qualify.
   */
  public int defaultUid;
  /**
   * Volatile because the engine event handler reads it directly (onError, isJoining callers)
   * instead of only through posted main-thread work.
   */
  public volatile boolean joined;
  public boolean hostActive;
  public boolean streamLost;
  /**
   * Raised whenever the canvas must be bound again: stream lost, surface destroyed or remote state
   * reset. Binding through commitRemoteVideoSetup clears it, and isRenderable requires it false.
   */
  public boolean needsRebind;
  public boolean firstFrame;
  public boolean hostVideoReady;
  /**
   * True once commitRemoteVideoSetup has bound a canvas. canReuseRemoteView trusts an existing
   * texture only while it is set.
   */
  public boolean canvasBound;
  public boolean feedPaused;
  public boolean inBackground;
  public boolean h5Muted;
  /**
   * Join waiting for a previous leave to complete. flushPendingJoin consumes it once, from
   * onLeaveChannel, and drops it if its generation is stale.
   */
  public PendingAudienceJoin pendingJoin;
  /**
   * The single pending no-stream timeout. It is kept so cancelNoStreamCheck can remove it before a
   * new one is scheduled.
   */
  public Runnable noStreamTimeoutTask;
  public Function1<? super String, Unit> onLog;
  public Function2<? super String, ? super Integer, Unit> onFirstAudio;
  public Function2<? super Integer, ? super String, Unit> onHostPlaybackReady;
  public Function2<? super String, ? super Integer, Unit> onHostStreamLost;
  public Function2<? super String, ? super Integer, Unit> onFirstFrame;
  public Function2<? super String, ? super Boolean, Unit> onRemoteVideoState;
  public Function1<? super Integer, Unit> onHostReady;
  public Function1<? super Integer, Unit> onRemoteVideoReady;
  public Function1<? super String, Unit> onJoinError;
  /**
   * Non-null only while the primary room runs on an Ex connection from DualRoomController. Many
   * branches use it to pick the Ex API over the plain RtcEngine API.
   */
  public RtcConnection connection;
  /**
   * Bumped by every start and by stops that ask for it. Callback snapshots, delayed tasks and
   * pending joins compare their captured value with it to detect staleness.
   */
  public final AtomicInteger generation;
  /**
   * Incremented for each scheduleGatedAction call and handed to the scheduled task together with
   * the room and uid.
   */
  public int gateSeq;
  public Runnable pendingGateTask;
  public int reservedUid;
  /**
   * Requests darkened, blurred rendering of the remote texture. applyRemoteVisibility reads it
   * each time it runs.
   */
  public boolean blurRemote;
  public ViewTreeObserver.OnPreDrawListener preDrawListener;
  public String expectedRoomId;
  /**
   * Overlay images used for blur below API 31. They are cached together with the source texture
   * and room they were built for.
   */
  public final List<ImageView> blurOverlays;
  public TextureView blurSourceTexture;
  public String blurSourceRoom;
  public volatile String roomId;
  public volatile String channel;
  public volatile int hostUid;
  public int remoteUid;
  public TextureView previewTexture;
  public TextureView remoteTexture;
  public FrameLayout container;
  public ViewGroup parentContainer;
  public final IRtcEngineEventHandler rtcEventHandler;
  /**
   * Guards generation changes together with activeGen and awaitingGen, so a snapshot never sees
   * one updated without the others.
   */
  public final Object lock;
  /**
   * Generation whose joinChannel call is outstanding, or -1 when none. claimGeneration sets it and
   * validateSnapshot hands it over to activeGen.
   */
  public volatile int awaitingGen;
  /**
   * Generation whose default-channel join has been confirmed by onJoinChannelSuccess, or -1.
   * incrementGeneration, claimGeneration and resetActiveGeneration set it back to -1.
   */
  public volatile int activeGen;

  public AudienceRtcController(Context appContext) {
    this.appContext = appContext;
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.generation = new AtomicInteger(0);
    this.preserveEngine = true;
    // The first lambda receives a tag and a message and goes to logEvent; the second receives a
    // message and goes to emitLog.
    this.roomManager = new DualRoomController(this.mainHandler, 3,
        (tag, msg) -> {
          logEvent(tag, msg);
          return Unit.INSTANCE;
        },
        msg -> {
          emitLog(msg);
          return Unit.INSTANCE;
        });
    this.blurOverlays = new ArrayList<>();
    this.lock = new Object();
    // -1 marks "no generation" for both fields, so the first onJoinChannelSuccess can only pass
    // after claimGeneration has stored a real value.
    this.activeGen = -1;
    this.awaitingGen = -1;
    // The handler does its filtering on the calling thread using a locked snapshot, then hands
    // state changes to dispatchRtcCallback, which applies them on the main thread.
    this.rtcEventHandler = new IRtcEngineEventHandler() {
      @Override public void onError(int err) {
        RtcLog.logError$default(RtcLog.INSTANCE, "agora error=" + err, null, 2, null);
        logEvent("onError", "err=" + err);
        // For code 109 an extra RTC_TOKEN_INVALID line goes to the log listener, naming the
        // current room or an empty string.
        if (err == 109) {
          AudienceRtcController controller = AudienceRtcController.this;
          StringBuilder message = new StringBuilder().append("RTC_TOKEN_INVALID room=").append(roomId == null ? "" : roomId).append(" err=").append(err);
          controller.emitLog(message.toString());
        }
        // Errors are reported as join errors only before joined is set, so errors during a running
        // session reach the logs only.
        if (!joined) {
          Function1<String, Unit> callback = getOnJoinError();
          if (callback != null) {
            callback.invoke("agora error " + err);
          }
        }
      }

      @Override public void onConnectionLost() {
        RtcLog.INSTANCE.logWarning("connection lost");
        logEvent("onConnectionLost", "localConnection=true");
      }

      @Override public void onConnectionStateChanged(int state, int reason) {
        RtcLog.INSTANCE.logInfo("connection state=" + state + " reason=" + reason);
        // Only state 5 produces the connectionFailed event; every state and reason is written to
        // RtcLog above.
        if (state == 5) {
          StringBuilder builder = new StringBuilder().append("reason=").append(reason).append(" localConnection=true");
          logEvent("connectionFailed", builder.toString());
        }
      }

      @Override public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
        RtcCallbackSession session = captureSnapshot();
        AudienceRtcController controller = AudienceRtcController.this;
        String callbackRoom = session.getRoomId();
        if (callbackRoom == null) {
          callbackRoom = "";
        }
        // The diagnostic line is sent before the host filter, so frames from other uids still show
        // up in the log with uidMatch=0.
        StringBuilder builder = new StringBuilder().append("RTC_FRAME_CALLBACK path=default callbackRoom=").append(callbackRoom);
        String currentRoom = roomId;
        StringBuilder withCurrentRoom = builder.append(" currentRoom=").append(currentRoom != null ? currentRoom : "").append(" uidMatch=");
        boolean uidMatch = uid == session.getExpectedHostUid();
        controller.emitLog(withCurrentRoom.append(uidMatch ? 1 : 0).append(" size=").append(width).append('x').append(height).append(" elapsed=").append(elapsed).toString());
        RtcLog log = RtcLog.INSTANCE;
        log.logInfo("first frame uid=" + uid + " " + width + "x" + height + " elapsed=" + elapsed + " expectedHost=" + hostUid);
        // Frames from any uid other than the snapshot's expected host return here, so the
        // TextureView is never bound to that uid.
        if (!session.matchesExpectedHostUid(uid)) {
          log.logWarning("ignore first frame uid=" + uid + " expectedHost=" + hostUid + " — video will decode but not bind TextureView");
          return;
        }
        // requirePendingJoinGate is true here, so the frame is applied only if matchesPendingJoin
        // still agrees with the live state when the main thread runs it.
        controller.dispatchRtcCallback(session, "onFirstRemoteVideoFrame", uid, true, new FirstVideoFrameAction(controller, uid));
      }

      @Override public void onUserJoined(int uid, int elapsed) {
        RtcCallbackSession session = captureSnapshot();
        RtcLog log = RtcLog.INSTANCE;
        log.logInfo("remote joined uid=" + uid + " expectedHost=" + hostUid);
        // Same host filter as the frame callback; a non-host joining the channel changes nothing.
        if (!session.matchesExpectedHostUid(uid)) {
          log.logWarning("ignore remote joined uid=" + uid + " (host filter)");
          return;
        }
        AudienceRtcController controller = AudienceRtcController.this;
        controller.dispatchRtcCallback(session, "onUserJoined", uid, true, new UserJoinedAction(controller, uid));
      }

      @Override public void onUserOffline(int uid, int reason) {
        RtcCallbackSession session = captureSnapshot();
        RtcLog.INSTANCE.logInfo("remote offline uid=" + uid + " reason=" + reason);
        // A non-host leaving is ignored without a warning, unlike joins and frames.
        if (!session.matchesExpectedHostUid(uid)) {
          return;
        }
        AudienceRtcController controller = AudienceRtcController.this;
        controller.dispatchRtcCallback(session, "onUserOffline", uid, true, new UserOfflineAction(controller));
      }

      @Override public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        RtcCallbackSession session = captureSnapshot();
        if (!session.matchesExpectedHostUid(uid)) {
          // For non-host uids only states 1 and 2 are worth a warning; other states from them are
          // dropped silently.
          if (state == 1 || state == 2) {
            RtcLog.INSTANCE.logWarning("ignore remote video state=" + state + " uid=" + uid + " expectedHost=" + hostUid);
          }
          return;
        }
        // State 2 maps to remoteVideoDecoding, 4 to remoteVideoFailed, 0 to remoteVideoStopped and
        // 1 to remoteVideoStarting, each as a gated action for the host uid.
        switch (state) {
          case 2: {
            AudienceRtcController controller = AudienceRtcController.this;
            controller.dispatchRtcCallback(session, "remoteVideoDecoding", uid, true, new DecodingAction(controller, uid));
            break;
          }
          case 4: {
            AudienceRtcController controller = AudienceRtcController.this;
            controller.dispatchRtcCallback(session, "remoteVideoFailed", uid, true, new VideoFailedAction(controller));
            break;
          }
          case 0: {
            // State 0 counts as stopped only with reason 0 or 7; with any other reason the host's
            // video state is left unchanged.
            if (reason == 0 || reason == 7) {
              AudienceRtcController controller = AudienceRtcController.this;
              controller.dispatchRtcCallback(session, "remoteVideoStopped", uid, true, new VideoStoppedAction(controller));
            }
            break;
          }
          case 1: {
            AudienceRtcController controller = AudienceRtcController.this;
            controller.dispatchRtcCallback(session, "remoteVideoStarting", uid, true, new RemoteVideoStartingAction(controller, uid, reason));
            break;
          }
          // Any other state value, for example 3, falls through without action.
          default:
        }
      }

      @Override public void onJoinChannelSuccess(String channelName, int uid, int elapsed) {
        RtcCallbackSession session = captureSnapshot();
        RtcLog.INSTANCE.logInfo("join ok channel=" + channelName + " uid=" + uid + " elapsed=" + elapsed);
        // A non-blank channel name that differs from the snapshot's channel is a callback from an
        // earlier channel. A null or blank name is not rejected here.
        if (channelName != null && !StringsKt.isBlank(channelName) && !Intrinsics.areEqual(channelName, session.getChannel())) {
          logEvent("dropStaleRtcCallback", "event=onJoinChannelSuccess callbackChannel=" + channelName + " currentChannel=" + session.getChannel());
          return;
        }
        // The join must have been claimed for this exact generation; a callback that arrives after
        // a newer start has reset awaitingGen is dropped.
        if (session.getAwaitingDefaultJoinGeneration() != session.getGeneration()) {
          logEvent("dropStaleRtcCallback", "event=onJoinChannelSuccess callbackGen=" + session.getGeneration() + " awaiting=" + session.getAwaitingDefaultJoinGeneration());
          return;
        }
        // validateSnapshot re-checks generation, room, channel and host under the lock and, on
        // success, turns the awaiting generation into the active one. This is where a join becomes
        // confirmed.
        if (!validateSnapshot(session)) {
          logEvent("dropStaleRtcCallback", "event=onJoinChannelSuccess activationFailed callbackGen=" + session.getGeneration() + " currentGen=" + generation.get());
          return;
        }
        AudienceRtcController controller = AudienceRtcController.this;
        JoinSuccessAction action = new JoinSuccessAction(controller, session, uid, channelName, elapsed);
        // Passes uid 0 with the plain matches check, because the awaiting generation has just been
        // consumed above.
        controller.dispatchRtcCallback(session, "onJoinChannelSuccess", 0, false, action);
      }

      @Override public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        RtcLog.INSTANCE.logInfo("leave ok");
        // Runs on the main thread: it clears leaving and defaultSilenced first, so the queued join
        // sees a fully left channel when flushPendingJoin executes it.
        mainHandler.post(() -> {
          StringBuilder builder = new StringBuilder().append("pending=").append(pendingJoin != null ? pendingJoin.getRoomId() : null);
          logEvent("onLeaveChannel", builder.toString());
          leaving = false;
          defaultSilenced = false;
          flushPendingJoin();
        });
      }
    };
  }

  public final boolean isRoomActive(String roomId) {
    return roomManager.isRoomActive(roomId);
  }

  public final boolean isInExChannel(String roomId) {
    return roomManager.isRoomJoined(roomId);
  }

  public final boolean isRoomPreparing(String roomId) {
    return roomManager.isRoomAwaitingFrame(roomId);
  }

  public final boolean isRoomEngineBound(String roomId) {
    // Bound only when the primary room runs on an Ex connection, this controller's room is the one
    // asked about and DualRoomController reports it joined.
    return connection != null && Intrinsics.areEqual(this.roomId, roomId) && roomManager.isRoomJoined(roomId);
  }

  public final boolean isSurfaceMatching(String roomId, TextureView texture) {
    return roomManager.isRoomBoundTo(roomId, texture);
  }

  public final boolean isTextureAttached(String roomId, TextureView texture) {
    // True only when the room is streaming here and the given view is exactly the current remote
    // texture (identity comparison).
    return isStreaming(roomId) && remoteTexture == texture;
  }

  public final boolean isPrepared(String roomId) {
    return roomManager.isRoomVideoLive(roomId);
  }

  public final boolean isRenderable() {
    // Same test as isStreaming but for whatever room is current: joined, host active with video
    // ready, a remote texture present and no pending rebind.
    return joined && hostActive && hostVideoReady && remoteTexture != null && !needsRebind;
  }

  public final boolean isStreaming(String roomId) {
    return joined && Intrinsics.areEqual(this.roomId, roomId) && hostActive && hostVideoReady && remoteTexture != null && !needsRebind;
  }

  public final boolean isJoined() {
    return joined;
  }

  public final boolean isHostActiveNow() {
    return hostActive;
  }

  public final boolean isPreviewPaused() {
    return feedPaused;
  }

  public final void setOnRemoteVideoReady(Function1<? super Integer, Unit> listener) {
    this.onRemoteVideoReady = listener;
  }

  public final Function1<Integer, Unit> getOnHostReady() {
    return (Function1<Integer, Unit>) this.onHostReady;
  }

  public final void setOnHostReady(Function1<? super Integer, Unit> listener) {
    this.onHostReady = listener;
  }

  public final Function2<String, Boolean, Unit> getOnRemoteVideoState() {
    return (Function2<String, Boolean, Unit>) this.onRemoteVideoState;
  }

  public final void setVideoMaskListener(Function2<? super String, ? super Boolean, Unit> listener) {
    this.onRemoteVideoState = listener;
  }

  public final Function1<String, Unit> getOnJoinError() {
    return (Function1<String, Unit>) this.onJoinError;
  }

  public final void setOnJoinError(Function1<? super String, Unit> listener) {
    this.onJoinError = listener;
  }

  public final void setFirstAudioListener(Function2<? super String, ? super Integer, Unit> listener) {
    this.onFirstAudio = listener;
    // Wraps the caller's listener: the first audio from the primary Ex room promotes the host at
    // once if the slot has already shown a frame; otherwise it schedules a delayed gated probe.
    // The caller's listener runs in every case.
    this.roomManager.setFirstAudioCallback((rid, uid) -> {
      emitLog("RTC_FIRST_AUDIO room=" + rid + " uid=" + uid);
      if (Intrinsics.areEqual(this.roomId, rid) && this.connection != null) {
        DualRoomController.SlotSnapshot slot = this.roomManager.snapshotSlot(rid);
        // The slot's first-frame flag separates video that is already visible from audio-only
        // arrival, which only gets the 80 ms probe.
        if (slot != null && slot.isFirstFrame() && IntBools.toBoolean(uid)) {
          handleHostFirstFrame(uid);
        } else if (IntBools.toBoolean(uid)) {
          scheduleGatedAction(rid, uid);
        }
      }
      if (listener != null) {
        listener.invoke(rid, uid);
      }
      return Unit.INSTANCE;
    });
  }

  public final void setOnStreamLost(Function2<? super String, ? super Integer, Unit> listener) {
    this.onHostStreamLost = listener;
  }

  public final void setOnHostPlaybackReady(Function2<? super Integer, ? super String, Unit> listener) {
    this.onHostPlaybackReady = listener;
  }

  public final void setFirstFrameListener(Function2<? super String, ? super Integer, Unit> listener) {
    this.onFirstFrame = listener;
    // The first video frame of the primary Ex room marks the host active here before the caller's
    // listener is told; frames of other rooms only reach the listener.
    this.roomManager.setFirstVideoCallback((rid, uid) -> {
      if (Intrinsics.areEqual(this.roomId, rid) && this.connection != null) {
        handleHostFirstFrame(uid);
      }
      if (listener != null) {
        listener.invoke(rid, uid);
      }
      return Unit.INSTANCE;
    });
  }

  public final void setLogListener(Function1<? super String, Unit> listener) {
    this.onLog = listener;
  }

  public final void setLogVerbose(boolean enabled) {
    RtcLog.INSTANCE.setEnabled(enabled);
  }

  // Diagnostic hook; intentionally does nothing.
  public final void logEvent(String event, String detail) {
  }

  /**
   * Every RTC_* diagnostic string in this class is routed through here to the optional listener;
   * nothing is sent when no listener is set.
   */
  public final void emitLog(String msg) {
    Function1<? super String, Unit> listener = this.onLog;
    if (listener != null) {
      listener.invoke(msg);
    }
  }

  public final boolean getPreserveEngine() {
    return this.preserveEngine;
  }

  public final void setPreserveEngine(boolean value) {
    this.preserveEngine = value;
  }

  /**
   * Reuses one FrameLayout across parents. An existing container is first detached from its old
   * parent, because Android rejects adding a view that still has a parent.
   */
  public final void attachContainer(ViewGroup parent) {
    runOnMainThread(() -> {
      this.parentContainer = parent;
      FrameLayout host = this.container;
      if (host == null) {
        FrameLayout layout = new FrameLayout(parent.getContext());
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.TRANSPARENT);
        this.container = layout;
      } else {
        ViewParent hostParent = host.getParent();
        ViewGroup hostGroup = hostParent instanceof ViewGroup ? (ViewGroup) hostParent : null;
        if (hostGroup != null) {
          hostGroup.removeView(host);
        }
      }
      // The parent is emptied so the container becomes its only child, filling it through
      // MATCH_PARENT.
      parent.removeAllViews();
      parent.addView(this.container);
      return Unit.INSTANCE;
    });
  }

  /**
   * Returns whether DualRoomController nudged the room's video and, when it did, rebinds the room
   * to the current preview texture. The result is only meaningful when called on the main thread;
   * off it, the block is posted and false returns first.
   */
  public final boolean resetExSlot(String roomId) {
    Ref.BooleanRef handled = new Ref.BooleanRef();
    runOnMainThread(() -> {
      RtcEngineEx rtcEngine = getRtcEngineEx();
      if (rtcEngine != null) {
        handled.element = this.roomManager.nudgeVideo(rtcEngine, roomId);
        if (handled.element) {
          TextureView preview = this.previewTexture;
          if (preview != null) {
            DualRoomController.rebindCanvas$default(this.roomManager, roomId, preview, false, 4, null);
          }
        }
      }
      return Unit.INSTANCE;
    });
    return handled.element;
  }

  /**
   * Lets a caller mark a frame as revealed for a room by another route, named in via. Only the
   * primary room then runs handleHostFirstFrame. As with resetExSlot, the returned value is only
   * set when called on the main thread.
   */
  public final boolean trySynthesizeFrame(String roomId, String via) {
    Ref.BooleanRef handled = new Ref.BooleanRef();
    runOnMainThread(() -> {
      int uid = this.roomManager.getRoomUid(roomId);
      handled.element = this.roomManager.markFrameRevealed(roomId, uid, via);
      if (handled.element && Intrinsics.areEqual(this.roomId, roomId)) {
        // The uid is read again after markFrameRevealed, so the host is activated with whatever
        // uid the room holds at that moment.
        int currentUid = this.roomManager.getRoomUid(roomId);
        if (IntBools.toBoolean(currentUid)) {
          handleHostFirstFrame(currentUid);
        }
      }
      return Unit.INSTANCE;
    });
    return handled.element;
  }

  public final void bindReadyTexture(String roomId, TextureView texture) {
    bindJoiningTexture(roomId, texture, true);
  }

  /**
   * For the primary room the view becomes both preview and remote texture before
   * DualRoomController rebinds. Its boolean result chooses between recording an Ex bind and doing
   * a full bind through bindRemoteVideo.
   */
  public final void bindJoiningTexture(String roomId, TextureView view, boolean rebind) {
    runOnMainThread(() -> {
      boolean isPrimary = Intrinsics.areEqual(this.roomId, roomId);
      if (isPrimary) {
        this.previewTexture = view;
        this.remoteTexture = view;
        applyRemoteVisibility();
      }
      boolean useEx = this.roomManager.rebindCanvas(roomId, view, rebind);
      // Nothing more happens unless a remote uid is known, because without one there is no stream
      // to bind or unmute.
      if (isPrimary && IntBools.toBoolean(this.remoteUid)) {
        RtcConnection conn = this.connection;
        RtcEngineEx rtcEngine = getRtcEngineEx();
        if (rtcEngine != null && conn != null) {
          try {
            // Remote video is unmuted on the Ex connection first, so the view does not stay black
            // after an earlier mute. Failures are swallowed and binding goes on.
            rtcEngine.muteRemoteVideoStreamEx(this.remoteUid, false, conn);
          } catch (Throwable ignored) {
          }
        }
        if (useEx) {
          commitRemoteVideoSetup(this.remoteUid, view, "feed_ex_rebind");
        } else {
          bindRemoteVideo(this.remoteUid, view);
        }
      }
      return Unit.INSTANCE;
    });
  }

  public final void attachPreviewView(TextureView view) {
    runOnMainThread(new ReattachFeedTask(view, this));
  }

  /**
   * Reuse requires a bound canvas, no pending rebind, the same uid, the texture still inside this
   * container and a non-zero laid-out size. If any check fails, the caller must bind again.
   */
  public final boolean canReuseRemoteView(int uid, ViewGroup container) {
    TextureView textureView = this.remoteTexture;
    if (textureView == null) {
      return false;
    }
    return this.canvasBound && !this.needsRebind && this.remoteUid == uid && textureView.getParent() == container && textureView.getWidth() > 0 && textureView.getHeight() > 0;
  }

  /**
   * Only retries when the texture still belongs to the container and uid. It then forces layout
   * and hands off to setupCanvasAfterLayout, returning true without waiting for the bind itself.
   */
  public final boolean retryCanvasBind(int uid, ViewGroup container) {
    TextureView view = this.remoteTexture;
    if (view == null) {
      return false;
    }
    if (this.remoteUid != uid || view.getParent() != container) {
      return false;
    }
    logEvent("retryCanvasBind", "uid=" + uid + " " + view.getWidth() + "x" + view.getHeight() + " bound=" + this.canvasBound);
    requestLayoutAll();
    setupCanvasAfterLayout(uid, view);
    return true;
  }

  /**
   * A caller-supplied preview texture always wins and is rebound if needed. Otherwise the managed
   * container's texture is reused, retried or, as a last resort, rebuilt.
   */
  public final void swapRemoteView(int uid) {
    if (this.previewTexture != null) {
      setupRemoteVideoInternal(uid, this.needsRebind);
      return;
    }
    FrameLayout container = this.container;
    if (container != null) {
      if (canReuseRemoteView(uid, container)) {
        applyRemoteVisibility();
        return;
      }
      if (!retryCanvasBind(uid, container)) {
        setupRemoteVideoInternal(uid, false);
      }
    }
  }

  public final void requestLayoutAll() {
    View parentView = this.parentContainer;
    if (parentView != null) {
      parentView.requestLayout();
    }
    View containerView = this.container;
    if (containerView != null) {
      containerView.requestLayout();
    }
    View textureView = this.remoteTexture;
    if (textureView != null) {
      textureView.requestLayout();
    }
  }

  /**
   * Arms three triggers for the same attempt: an immediate post, a global layout listener and a
   * pre-draw listener on the parent or container. Whichever comes first once the texture is sized
   * and available performs the bind.
   */
  public final void setupCanvasAfterLayout(int uid, TextureView textureView) {
    removePreDrawListener();
    View observedView = this.parentContainer;
    if (observedView == null) {
      observedView = this.container;
      if (observedView == null) {
        return;
      }
    }
    // The attempt aborts silently when the uid or texture has changed since scheduling, so older
    // attempts cannot bind an old uid onto a newer view.
    Runnable attempt = () -> {
      if (this.remoteUid == uid && this.remoteTexture == textureView) {
        ensureTextureSized(textureView);
        if (textureView.getWidth() > 0 && textureView.getHeight() > 0 && textureView.isAvailable()) {
          bindRemoteVideo(uid, textureView);
          // Removing the pre-draw listener after a successful bind stops it from binding again on
          // every later frame.
          removePreDrawListener();
        } else {
          logEvent("scheduleBind.wait", "uid=" + uid + " " + textureView.getWidth() + "x" + textureView.getHeight() + " available=" + textureView.isAvailable());
        }
      }
    };
    textureView.post(attempt);
    textureView.getViewTreeObserver().addOnGlobalLayoutListener(new OnLayoutReadyListener(textureView, attempt));
    ViewTreeObserver.OnPreDrawListener listener = () -> {
      attempt.run();
      // Returning true lets the frame draw; the listener only piggybacks on the draw pass.
      return true;
    };
    this.preDrawListener = listener;
    observedView.getViewTreeObserver().addOnPreDrawListener(listener);
    requestLayoutAll();
  }

  /**
   * Uses the same parentContainer-then-container choice as setupCanvasAfterLayout, so removal
   * targets the observer the listener was added to.
   */
  public final void removePreDrawListener() {
    View observedView = this.parentContainer;
    if (observedView == null) {
      observedView = this.container;
    }
    ViewTreeObserver.OnPreDrawListener listener = this.preDrawListener;
    if (observedView != null && listener != null) {
      observedView.getViewTreeObserver().removeOnPreDrawListener(listener);
    }
    this.preDrawListener = null;
  }

  /**
   * When layout has not yet sized the texture, it is measured and laid out at exactly the size of
   * its parent or container. For example, a 1080x1920 parent gives the texture bounds 0,0 to
   * 1080,1920, which lets the bind proceed before the next layout pass.
   */
  public final void ensureTextureSized(TextureView textureView) {
    if (textureView.getWidth() <= 0 || textureView.getHeight() <= 0) {
      View sizeParent = this.parentContainer != null ? this.parentContainer : this.container;
      if (sizeParent == null) {
        return;
      }
      if (sizeParent.getWidth() > 0 && sizeParent.getHeight() > 0) {
        textureView.measure(View.MeasureSpec.makeMeasureSpec(sizeParent.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(sizeParent.getHeight(), View.MeasureSpec.EXACTLY));
        textureView.layout(0, 0, sizeParent.getWidth(), sizeParent.getHeight());
        logEvent("ensureTextureViewSized", sizeParent.getWidth() + "x" + sizeParent.getHeight());
      }
    }
  }

  /**
   * With a preview texture the bind happens only when forced, not yet bound or the texture
   * changed. Otherwise an engine and container are required, the container's view is reused or
   * retried when not forced, and failing that a fresh TextureView replaces the container's
   * children.
   */
  public final void setupRemoteVideoInternal(int uid, boolean forceRebind) {
    TextureView textureView = this.previewTexture;
    if (textureView != null) {
      boolean prevReused = this.remoteTexture == textureView;
      this.remoteTexture = textureView;
      this.remoteUid = uid;
      applyRemoteVisibility();
      // prevReused guards against keeping the canvasBound flag from a different texture: a newly
      // assigned texture is always bound.
      if (forceRebind || !this.canvasBound || !prevReused) {
        bindRemoteVideo(uid, textureView);
        postSyncRemoteTexture(textureView);
        return;
      }
      return;
    }
    RtcEngine rtcEngine = this.engine;
    if (rtcEngine == null) {
      return;
    }
    FrameLayout container = this.container;
    if (container == null) {
      return;
    }
    if (!forceRebind && canReuseRemoteView(uid, container)) {
      applyRemoteVisibility();
      return;
    }
    if (!forceRebind && retryCanvasBind(uid, container)) {
      return;
    }
    // canvasBound is cleared and the old listener removed before the container is emptied, so
    // nothing treats the discarded texture as bound.
    this.canvasBound = false;
    removePreDrawListener();
    this.remoteUid = uid;
    resetPreviewSurface();
    container.removeAllViews();
    TextureView newTexture = new TextureView(container.getContext());
    this.remoteTexture = newTexture;
    container.addView(newTexture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    newTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface may arrive after the remote uid has changed; it is then ignored so it cannot
        // bind a stale uid.
        if (remoteUid != uid) {
          return;
        }
        bindRemoteVideo(uid, newTexture);
        logEvent("surfaceAvailable", "uid=" + uid + " " + width + "x" + height);
        AudienceRtcController controller = AudienceRtcController.this;
        StringBuilder builder = new StringBuilder().append("RTC_CANVAS_BIND room=").append(roomId == null ? "" : roomId).append(" size=").append(width).append('x').append(height);
        controller.emitLog(builder.toString());
      }

      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
      }

      // Marks the canvas unbound so the next reuse check rebinds. Returning true lets the
      // TextureView release the SurfaceTexture.
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        needsRebind = true;
        canvasBound = false;
        logEvent("surfaceDestroyed", "uid=" + uid);
        return true;
      }

      @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
      }
    });
    // A freshly created view is usually not yet available; the layout-driven path then waits for
    // it.
    if (newTexture.isAvailable() && newTexture.getWidth() > 0 && newTexture.getHeight() > 0) {
      bindRemoteVideo(uid, newTexture);
      logEvent("setupRemoteVideo", "uid=" + uid + " immediate surface ready");
    } else {
      logEvent("setupRemoteVideo", "uid=" + uid + " awaiting surface");
      requestLayoutAll();
      setupCanvasAfterLayout(uid, newTexture);
    }
    applyRemoteVisibility();
    RtcLog.INSTANCE.logInfo("setupRemoteVideo uid=" + uid + " force=" + forceRebind);
  }

  /**
   * Makes container and texture visible, then applies blur: on API 31 and later it always clears
   * overlays and sets or removes a RenderEffect; below that it builds overlays only when
   * blurRemote is set.
   */
  public final void applyRemoteVisibility() {
    FrameLayout frameLayout = this.container;
    if (frameLayout != null) {
      frameLayout.setVisibility(View.VISIBLE);
    }
    TextureView textureView = this.remoteTexture;
    if (textureView == null) {
      return;
    }
    textureView.setVisibility(View.VISIBLE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      clearBlurOverlays();
      applyBlurEffect(textureView, this.blurRemote);
    } else if (this.blurRemote) {
      showBlurOverlays(textureView);
    } else {
      clearBlurOverlays();
    }
  }

  /**
   * Deferred to the next message so visibility and blur are applied after the current layout
   * change. The target is checked again when the message runs.
   */
  public final void postSyncRemoteTexture(TextureView targetView) {
    targetView.post(() -> syncRemoteTextureVisibility(targetView));
  }

  /**
   * Skips when the remote texture has been replaced meanwhile, so blur is not applied to a view
   * that is no longer in use.
   */
  public final void syncRemoteTextureVisibility(TextureView expectedTexture) {
    if (this.remoteTexture != expectedTexture) {
      return;
    }
    applyRemoteVisibility();
  }

  @TargetApi(Build.VERSION_CODES.S)
  public final void applyBlurEffect(TextureView targetView, boolean enabled) {
    RenderEffect renderEffect = null;
    // The blur has a 120 px radius in both axes with CLAMP edges, and the colour matrix then
    // scales red, green and blue to 60 % with alpha unchanged, darkening the blurred picture. When
    // disabled, null removes any effect.
    if (enabled) {
      ColorMatrix colorMatrix = new ColorMatrix();
      colorMatrix.setScale(0.6f, 0.6f, 0.6f, 1.0f);
      renderEffect = RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(colorMatrix),
          RenderEffect.createBlurEffect(120.0f, 120.0f, Shader.TileMode.CLAMP));
    }
    targetView.setRenderEffect(renderEffect);
  }

  public final void joinSession(String roomId, String channel, String token, String appId, int vid, int hostUid) {
    logEvent("join", "room=" + roomId + " ch=" + channel + " uid=" + vid + " hostUid=" + hostUid);
    startAudience(roomId, channel, token, appId, vid, hostUid);
  }

  /**
   * The preview texture is stored before starting, so the later bind uses this view instead of
   * building one in the container.
   */
  public final void startPlayback(String roomId, String channel, String token, String appId, int vid, int hostUid, TextureView previewTextureView) {
    logEvent("previewStart", "room=" + roomId + " ch=" + channel + " uid=" + vid + " hostUid=" + hostUid);
    emitLog("RTC_PREVIEW_START room=" + roomId + " ch=" + channel);
    this.previewTexture = previewTextureView;
    startAudience(roomId, channel, token, appId, vid, hostUid);
  }

  /**
   * Tries the cheapest path first: keep the Ex connection (renewing its token if one is given),
   * then renew the default channel's token, and only then rejoin. True means the current
   * connection was kept; false means a fresh join was started.
   */
  public final boolean joinOrUpgrade(String roomId, String channel, String token, String appId, int vid, int hostUid) {
    logEvent("joinOrUpgrade.enter", "room=" + roomId + " ch=" + channel + " uid=" + vid + " hostUid=" + hostUid);
    // Off the main thread the state checks below are skipped and a full join is started instead,
    // returning false.
    if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
      RtcLog.INSTANCE.logWarning("joinOrUpgrade called off main — scheduling fallback join");
      joinSession(roomId, channel, token, appId, vid, hostUid);
      return false;
    }
    // canUpgradeExisting is a stricter form of canUpgradeEarly and both lead to the same action. A
    // blank token keeps the Ex connection untouched and still reports success.
    if (canUpgradeExisting(roomId, channel)) {
      if (StringsKt.isBlank(token)) {
        logEvent("joinOrUpgrade.exRetain", "room=" + roomId + " ch=" + channel + " noToken");
        emitLog("RTC_UPGRADE_EX_RETAIN room=" + roomId + " ch=" + channel);
        return true;
      }
      return renewEx(roomId, channel, token, appId, vid, hostUid);
    }
    if (canUpgradeEarly(roomId, channel)) {
      if (StringsKt.isBlank(token)) {
        logEvent("joinOrUpgrade.exRetainEarly", "room=" + roomId + " ch=" + channel + " noToken");
        emitLog("RTC_UPGRADE_EX_RETAIN room=" + roomId + " ch=" + channel);
        return true;
      }
      return renewEx(roomId, channel, token, appId, vid, hostUid);
    }
    // canRenewToken additionally needs an active host with a remote uid; canRenewTokenFallback
    // drops those requirements. Both call renewTokenAndRejoin.
    if (canRenewToken(roomId, channel, token)) {
      return renewTokenAndRejoin(roomId, channel, token, appId, vid, hostUid);
    }
    if (canRenewTokenFallback(roomId, channel, token)) {
      return renewTokenAndRejoin(roomId, channel, token, appId, vid, hostUid);
    }
    // Reaching here while joined to the same channel means none of the reuse paths applied, so the
    // session is rejoined in full.
    if (this.joined && Intrinsics.areEqual(this.channel, channel)) {
      StringBuilder message = new StringBuilder()
          .append("room=").append(roomId)
          .append(" rebind=").append(this.needsRebind)
          .append(" hostActive=").append(this.hostActive)
          .append(" firstFrame=").append(this.firstFrame)
          .append(" surface=").append(this.remoteTexture != null)
          .append(" remoteUid=").append(this.remoteUid)
          .append(" currentRoom=").append(this.roomId);
      logEvent("joinOrUpgrade.forceRejoin", message.toString());
    } else {
      logEvent("joinOrUpgrade.fallbackStartAudience", "room=" + roomId + " ch=" + channel);
    }
    startAudience(roomId, channel, token, appId, vid, hostUid);
    return false;
  }

  /**
   * Fully tears down: bumps the generation, leaves, destroys the engine and drops the parent,
   * container and texture references. attachContainer must run again before views can be shown.
   */
  public final void resetRemoteSurface() {
    runOnMainThread(() -> {
      stopInternal(true, true);
      resetPreviewSurface();
      ViewGroup parent = this.parentContainer;
      if (parent != null) {
        parent.removeAllViews();
      }
      this.parentContainer = null;
      this.container = null;
      this.remoteTexture = null;
      this.blurRemote = false;
      return Unit.INSTANCE;
    });
  }

  /**
   * Once the host view layer is visible, it forces layout and, if a remote uid is known, restores
   * the remote view and arms the post-layout bind for the current texture.
   */
  public final void onVideoLayerReady() {
    runOnMainThread(() -> {
      View parentView = this.parentContainer;
      if (parentView != null) {
        parentView.setVisibility(View.VISIBLE);
        parentView.requestLayout();
      }
      View containerView = this.container;
      if (containerView != null) {
        containerView.setVisibility(View.VISIBLE);
      }
      View layoutView = this.container;
      if (layoutView != null) {
        layoutView.requestLayout();
      }
      int uid = this.remoteUid;
      logEvent("onVideoLayerReady", "uid=" + uid + " joined=" + this.joined);
      if (IntBools.toBoolean(uid)) {
        swapRemoteView(uid);
        TextureView textureView = this.remoteTexture;
        if (textureView != null) {
          setupCanvasAfterLayout(uid, textureView);
        }
      }
      return Unit.INSTANCE;
    });
  }

  public final void enableRoomRemote(boolean enable, String roomId) {
    runOnMainThread(new VideoMaskTask(roomId, this, enable));
  }

  public final void disableRoomRemote(boolean disable, String roomId) {
    runOnMainThread(new TicketAudioMuteTask(roomId, this, disable));
  }

  /**
   * Clearing the preview first makes later binds fall back to the managed container. The engine is
   * destroyed only when preserveEngine is false.
   */
  public final void stopPreview() {
    logEvent("previewStop", "preserveEngine=" + this.preserveEngine);
    this.previewTexture = null;
    stopInternal(true, !this.preserveEngine);
  }

  public final void stopSessionPreservingEngine() {
    stopInternal(true, !this.preserveEngine);
  }

  /**
   * Keeps the default channel joined but stops subscribing: auto-subscribe for audio and video is
   * turned off and the default uid's canvas is cleared. defaultUid is replaced only when the
   * argument passes IntBools.toBoolean; engine failures are ignored.
   */
  public final void silenceDefaultVideo(String reason, int defaultUid) {
    RtcEngine rtcEngine = this.engine;
    if (rtcEngine == null) {
      return;
    }
    if (IntBools.toBoolean(defaultUid)) {
      this.defaultUid = defaultUid;
    }
    try {
      ChannelMediaOptions options = new ChannelMediaOptions();
      options.autoSubscribeVideo = options.autoSubscribeAudio = Boolean.FALSE;
      rtcEngine.updateChannelMediaOptions(options);
    } catch (Throwable ignored) {
    }
    if (IntBools.toBoolean(this.defaultUid)) {
      try {
        rtcEngine.setupRemoteVideo(new VideoCanvas(null, 1, this.defaultUid));
      } catch (Throwable ignored) {
      }
    }
    this.defaultSilenced = true;
    StringBuilder message = new StringBuilder()
        .append("RTC_SILENCE_DEFAULT_KEEP_EX reason=").append(reason)
        .append(" defaultUid=").append(this.defaultUid)
        .append(" room=").append(this.roomId == null ? "" : this.roomId)
        .append(" ex=").append(this.roomManager.getRoomCount());
    emitLog(message.toString());
  }

  /**
   * Toggles audio subscription on the default channel while leaving video subscribed, and also
   * mutes or unmutes the current remote uid's audio directly.
   */
  public final void setDefaultAudioSubscribed(boolean enabled) {
    RtcEngine rtcEngine = this.engine;
    if (rtcEngine == null) {
      return;
    }
    try {
      ChannelMediaOptions options = new ChannelMediaOptions();
      options.autoSubscribeAudio = enabled;
      options.autoSubscribeVideo = Boolean.TRUE;
      rtcEngine.updateChannelMediaOptions(options);
    } catch (Throwable ignored) {
    }
    if (IntBools.toBoolean(this.remoteUid)) {
      try {
        rtcEngine.muteRemoteAudioStream(this.remoteUid, !enabled);
      } catch (Throwable ignored) {
      }
    }
    emitLog("RTC_DEFAULT_AUDIO_SUB enabled=" + (enabled ? 1 : 0) + " uid=" + this.remoteUid);
  }

  /**
   * The preferred uid is used when it passes IntBools.toBoolean, otherwise the remembered
   * defaultUid. With neither there is nothing to unmute and the method returns.
   */
  public final void clearDefaultVideoMute(int preferredUid) {
    RtcEngine rtcEngine = this.engine;
    if (rtcEngine == null) {
      return;
    }
    int targetUid = preferredUid;
    if (!IntBools.toBoolean(targetUid)) {
      if (!IntBools.toBoolean(this.defaultUid)) {
        return;
      }
      targetUid = this.defaultUid;
    }
    try {
      rtcEngine.muteRemoteVideoStream(targetUid, false);
    } catch (Throwable ignored) {
    }
    emitLog("RTC_CLEAR_DEFAULT_VIDEO_MUTE uid=" + targetUid + " lingering=" + (this.defaultSilenced ? 1 : 0));
  }

  /**
   * Cancels warm Ex rooms through DualRoomController. A null roomId additionally drops the Ex
   * primary connection and clears the primary room.
   */
  public final void leaveRoomEx(String roomId) {
    runOnMainThread(() -> {
      RtcEngineEx rtcEngine = getRtcEngineEx();
      if (rtcEngine != null) {
        this.roomManager.cancelWarmRooms(rtcEngine, roomId);
      }
      if (roomId == null) {
        this.connection = null;
        this.roomManager.clearPrimaryRoom();
      }
      return Unit.INSTANCE;
    });
  }

  /**
   * Leaves the room's Ex connection, clears the primary slot and mutes the remaining warm rooms.
   * The controller's connection is dropped only when the released room is the current one.
   */
  public final void releaseRoom(String roomId) {
    runOnMainThread(() -> {
      RtcEngineEx rtcEngine = getRtcEngineEx();
      if (rtcEngine != null) {
        this.roomManager.leaveRoom(rtcEngine, roomId);
        this.roomManager.clearPrimaryRoom();
        this.roomManager.muteWarmRooms(rtcEngine);
      }
      if (this.connection != null && Intrinsics.areEqual(this.roomId, roomId)) {
        this.connection = null;
      }
      return Unit.INSTANCE;
    });
  }

  /**
   * Skips entirely while the primary runs on an Ex connection. Otherwise it leaves or silences the
   * default channel and clears all host and view state, leaving warm Ex rooms in place.
   */
  public final void leaveDefaultKeepEx() {
    runOnMainThread(() -> {
      if (this.connection != null) {
        emitLog("RTC_LEAVE_DEFAULT_KEEP_EX skip mode=ex_primary room=" + this.roomId);
        return Unit.INSTANCE;
      }
      if (this.joined) {
        leaveChannelIfJoined();
      }
      resetActiveGeneration();
      cancelNoStreamCheck();
      this.hostActive = false;
      this.hostVideoReady = false;
      this.firstFrame = false;
      this.needsRebind = true;
      this.canvasBound = false;
      removePreDrawListener();
      this.remoteTexture = null;
      this.remoteUid = 0;
      this.roomId = null;
      this.channel = null;
      this.hostUid = 0;
      this.previewTexture = null;
      emitLog("RTC_LEAVE_DEFAULT_KEEP_EX mode=leave_default warms=" + this.roomManager.getNonPrimaryRoomIds());
      return Unit.INSTANCE;
    });
  }

  /**
   * The generation is bumped on the calling thread before the main-thread work, so callbacks
   * already queued are dropped as stale even if teardown runs later.
   */
  public final void stopInternal(boolean bumpGeneration, boolean destroyEngine) {
    if (bumpGeneration) {
      incrementGeneration();
    }
    logEvent("stopInternal", "bump=" + bumpGeneration + " destroy=" + destroyEngine);
    runOnMainThread(() -> {
      leaveSessionLocked(false);
      // The engine survives only when the caller does not demand destruction and preserveEngine is
      // true; every other combination destroys it.
      if (!destroyEngine && getPreserveEngine()) {
        return Unit.INSTANCE;
      }
      destroyEngine();
      return Unit.INSTANCE;
    });
  }

  /**
   * A repeated call with the same value changes nothing and emits no gate log.
   */
  public final void setPreviewPaused(boolean paused) {
    runOnMainThread(() -> {
      if (this.feedPaused == paused) {
        return Unit.INSTANCE;
      }
      this.feedPaused = paused;
      emitLog("RTC_FEED_PREVIEW_PAUSED paused=" + (paused ? 1 : 0));
      applyRemoteGate("feed_preview");
      return Unit.INSTANCE;
    });
  }

  public final void requestHostBackground(boolean background) {
    runOnMainThread(() -> {
      this.inBackground = background;
      applyRemoteGate(background ? "host_background" : "host_foreground");
      return Unit.INSTANCE;
    });
  }

  public final void requestH5Mute(boolean mute) {
    runOnMainThread(() -> {
      this.h5Muted = mute;
      applyRemoteGate("h5_mute");
      return Unit.INSTANCE;
    });
  }

  public final void resetActiveGeneration() {
    synchronized (this.lock) {
      this.activeGen = -1;
      this.awaitingGen = -1;
    }
  }

  /**
   * Recomputes remote muting from all flags. Audio is muted when in background, paused, H5-muted
   * or in the expected room; video only for background or H5. For example, paused in the
   * foreground gives audio=1, video=0.
   */
  public final void applyRemoteGate(String reason) {
    boolean ticketAudio = isExpectedRoom();
    boolean bg = this.inBackground;
    boolean shouldMuteAudio = bg || this.feedPaused || this.h5Muted || ticketAudio;
    boolean shouldMuteVideo = bg || this.h5Muted;
    this.roomManager.setAudioEnabled(!shouldMuteAudio);
    RtcConnection conn = this.connection;
    RtcEngineEx rtcEngine = getRtcEngineEx();
    RtcEngine baseEngine = this.engine;
    // The engine-wide mute applies only while joined: it goes through the Ex connection when
    // present, otherwise through the default channel.
    if (baseEngine != null && this.joined) {
      try {
        if (conn != null && rtcEngine != null) {
          rtcEngine.muteAllRemoteAudioStreamsEx(shouldMuteAudio, conn);
          rtcEngine.muteAllRemoteVideoStreamsEx(shouldMuteVideo, conn);
        } else {
          baseEngine.muteAllRemoteAudioStreams(shouldMuteAudio);
          baseEngine.muteAllRemoteVideoStreams(shouldMuteVideo);
        }
      } catch (Throwable error) {
        RtcLog.INSTANCE.logError("applyRemoteGate failed reason=" + reason, error);
      }
    }
    if (shouldMuteAudio) {
      if (rtcEngine != null) {
        this.roomManager.muteAllFeeds(rtcEngine);
      }
      // Default-channel subscription is toggled only when there is no Ex connection and the
      // default channel has not already been silenced, so the silence is not undone.
      if (conn == null && this.joined && !this.defaultSilenced) {
        setDefaultAudioSubscribed(false);
      }
    } else if (rtcEngine == null || !this.roomManager.restoreFeedAudio(rtcEngine)) {
      if (conn == null && this.joined && !this.defaultSilenced) {
        setDefaultAudioSubscribed(true);
      }
    }
    StringBuilder message = new StringBuilder()
        .append("RTC_REMOTE_GATE reason=").append(reason)
        .append(" audio=").append(shouldMuteAudio ? 1 : 0)
        .append(" video=").append(shouldMuteVideo ? 1 : 0)
        .append(" bg=").append(this.inBackground ? 1 : 0)
        .append(" feedPaused=").append(this.feedPaused ? 1 : 0)
        .append(" h5=").append(this.h5Muted ? 1 : 0)
        .append(" ticketAudio=").append(ticketAudio ? 1 : 0)
        .append(" ex=").append(conn != null ? 1 : 0);
    emitLog(message.toString());
  }

  /**
   * Each call cancels the previous pending probe and posts a new one 80 ms later carrying the
   * incremented sequence, so a burst of calls leaves one probe.
   */
  public final void scheduleGatedAction(String roomId, int uid) {
    int seq = ++this.gateSeq;
    Runnable previous = this.pendingGateTask;
    if (previous != null) {
      this.mainHandler.removeCallbacks(previous);
    }
    Ref.IntRef ref = new Ref.IntRef();
    PromoteProbeTask task = new PromoteProbeTask(seq, this, roomId, ref, uid);
    this.pendingGateTask = task;
    this.mainHandler.postDelayed(task, 80L);
  }

  /**
   * True when an expected room is set and either no room is current or the current room is that
   * one. It drives the ticket-audio mute and the join's audio auto-subscribe.
   */
  public final boolean isExpectedRoom() {
    String expected = this.expectedRoomId;
    if (expected == null) {
      return false;
    }
    return this.roomId == null || Intrinsics.areEqual(this.roomId, expected);
  }

  /**
   * Picks a local uid that collides with no local uid known to DualRoomController and not with
   * reservedUid. A positive requested uid is kept when free; otherwise the uid derives from the
   * room id's hash.
   */
  public final int pickLocalUid(int requestedUid, String targetRoomId) {
    Set<Integer> occupied = SetsKt.plus(this.roomManager.getLocalUids(), this.reservedUid);
    if (requestedUid > 0 && !occupied.contains(requestedUid)) {
      return requestedUid;
    }
    // Masking with 0x7fffffff clears the sign bit so the base is non-negative; a result of 0
    // becomes 1.
    int base = targetRoomId.hashCode() & 0x7fffffff;
    if (base <= 0) {
      base = 1;
    }
    // Probes upward up to 64 times. For example, with 5 and 6 occupied and a base of 5, it returns
    // 7. A wrap to 0 is replaced by 2, and after 64 misses the last candidate is returned even if
    // occupied.
    for (int i = 0; occupied.contains(base) && i < 64; i++) {
      base = (base + 1) & 0x7fffffff;
      if (base <= 0) {
        base = 2;
      }
    }
    return base;
  }

  /**
   * Makes a joined Ex room the primary session by copying its slot into this controller. The
   * return value is reliable only on the main thread, as with resetExSlot.
   */
  public final boolean promoteToExPrimary(String roomId) {
    if (!roomManager.isRoomJoined(roomId)) {
      return false;
    }
    RtcEngineEx rtcEngine = getRtcEngineEx();
    if (rtcEngine == null) {
      emitLog("RTC_PROMOTE_FAIL reason=engine_not_ex room=" + roomId);
      return false;
    }
    Ref.BooleanRef handled = new Ref.BooleanRef();
    runOnMainThread(() -> {
      // A default-channel session for a different room is being displaced; its remote uid is kept
      // so the default video can be silenced after the switch.
      boolean displacingDefault = this.connection == null && this.joined && !Intrinsics.areEqual(this.roomId, roomId);
      int prevRemoteUid = displacingDefault && IntBools.toBoolean(this.remoteUid) ? this.remoteUid : 0;
      handled.element = this.roomManager.promoteToPrimary(rtcEngine, roomId);
      if (handled.element) {
        DualRoomController.SlotSnapshot slot = this.roomManager.snapshotSlot(roomId);
        if (slot != null) {
          this.roomId = slot.getRoomId();
          this.channel = slot.getChannel();
          this.hostUid = slot.getHostUid();
          // Clearing the generation markers means callbacks that were waiting on the default
          // channel's join no longer match the promoted session.
          resetActiveGeneration();
          this.remoteUid = slot.getRemoteUid();
          this.remoteTexture = slot.getTextureView();
          this.previewTexture = slot.getTextureView();
          applyRemoteVisibility();
          this.joined = true;
          this.streamLost = false;
          this.needsRebind = false;
          this.connection = slot.getConnection();
          this.leaving = false;
          if (displacingDefault) {
            silenceDefaultVideo("after_ex_promote", prevRemoteUid);
          } else if (this.defaultSilenced) {
            silenceDefaultVideo("reaffirm_after_ex_switch", this.defaultUid);
          }
          clearDefaultVideoMute(slot.getRemoteUid());
          this.roomManager.muteWarmRooms(rtcEngine);
          applyRemoteGate("ex_promote");
          // If the slot already rendered, the host is marked ready at once and onHostReady fires.
          // Otherwise readiness is cleared, the 15 s no-stream timer starts and a gated probe runs
          // for the remote uid, else the host uid, else 0.
          if (slot.isFirstFrame() && IntBools.toBoolean(slot.getRemoteUid())) {
            this.hostActive = true;
            this.hostVideoReady = true;
            this.firstFrame = true;
            this.canvasBound = true;
            Function1<Integer, Unit> callback = this.getOnHostReady();
            if (callback != null) {
              callback.invoke(slot.getRemoteUid());
            }
          } else {
            this.hostActive = false;
            this.hostVideoReady = false;
            this.firstFrame = false;
            // The canvas counts as bound whenever the slot has a remote uid, since
            // DualRoomController has already attached the slot's texture.
            this.canvasBound = IntBools.toBoolean(slot.getRemoteUid());
            scheduleNoStreamCheck();
            int target = IntBools.toBoolean(slot.getRemoteUid()) ? slot.getRemoteUid()
                : (IntBools.toBoolean(slot.getHostUid()) ? slot.getHostUid() : 0);
            scheduleGatedAction(roomId, target);
          }
        }
      }
      return Unit.INSTANCE;
    });
    return handled.element;
  }

  /**
   * Idempotent: an existing engine is kept even if a different appId is passed. Only the appId's
   * length is logged.
   */
  public final void createEngine(String appId) {
    if (this.engine != null) {
      return;
    }
    RtcEngineConfig config = new RtcEngineConfig();
    config.mContext = this.appContext.getApplicationContext();
    config.mAppId = appId;
    config.mEventHandler = this.rtcEventHandler;
    this.engine = RtcEngine.create(config);
    RtcLog.INSTANCE.logInfo("RtcEngine created appIdLen=" + appId.length());
  }

  public final void destroyEngine() {
    RtcEngine engine = this.engine;
    if (engine == null) {
      return;
    }
    // The field is cleared before teardown so re-entrant or later calls see no engine and return.
    // leaveChannel failures are ignored; destroy failures are logged.
    this.engine = null;
    try {
      engine.leaveChannel();
    } catch (Throwable ignored) {
    }
    try {
      RtcEngine.destroy();
    } catch (Throwable error) {
      RtcLog.INSTANCE.logError("RtcEngine.destroy failed", error);
    }
    RtcLog.INSTANCE.logInfo("RtcEngine destroyed");
  }

  /**
   * The generation is bumped synchronously so this start supersedes any earlier one even before
   * the task runs on the main thread.
   */
  public final void startAudience(String roomId, String channel, String token, String appId, int vid, int hostUid) {
    int generationValue = incrementGeneration();
    logEvent("startAudience.enter", "gen=" + generationValue + " room=" + roomId + " ch=" + channel + " uid=" + vid);
    runOnMainThread(new StartAudienceTask(generationValue, this, appId, channel, token, roomId, hostUid, vid));
  }

  /**
   * Runs a queued or direct join only if its generation is still current. Local tracks are muted
   * and nothing is published, as an audience member with auto-subscribed video.
   */
  public final void executeJoin(PendingAudienceJoin action) {
    if (action.getGeneration() != this.generation.get()) {
      logEvent("executeJoin.staleGen", "pendingGen=" + action.getGeneration() + " current=" + this.generation.get() + " room=" + action.getRoomId());
      return;
    }
    logEvent("executeJoin", "gen=" + action.getGeneration() + " room=" + action.getRoomId() + " ch=" + action.getChannel());
    try {
      RtcEngine rtcEngine = this.engine;
      if (rtcEngine == null) {
        return;
      }
      rtcEngine.enableVideo();
      rtcEngine.enableAudio();
      rtcEngine.muteLocalAudioStream(true);
      rtcEngine.muteLocalVideoStream(true);
      ChannelMediaOptions options = new ChannelMediaOptions();
      options.channelProfile = 1;
      options.clientRoleType = 2;
      // Audio is not auto-subscribed while the expected room applies, matching the ticket-audio
      // rule of applyRemoteGate.
      options.autoSubscribeAudio = !isExpectedRoom();
      options.autoSubscribeVideo = Boolean.TRUE;
      options.publishMicrophoneTrack = options.publishCameraTrack = Boolean.FALSE;
      options.audienceLatencyLevel = 1;
      // The claim sets awaitingGen before joinChannel is called, so even an immediate
      // onJoinChannelSuccess finds the generation it expects. A claim lost to a newer start skips
      // the join silently.
      boolean claimed = claimGeneration(action.getGeneration());
      if (claimed) {
        int joinCode = rtcEngine.joinChannel(action.getToken(), action.getChannel(), action.getUid(), options);
        RtcLog.INSTANCE.logInfo("joinChannel code=" + joinCode + " room=" + action.getRoomId() + " channel=" + action.getChannel() + " uid=" + action.getUid() + " hostUid=" + action.getHostUid());
        // A non-zero return from joinChannel undoes the claim, reports the code through
        // onJoinError and resets the session without bumping the generation.
        if (joinCode != 0) {
          clearAwaitingGen(action.getGeneration());
          logEvent("executeJoin.failed", "code=" + joinCode + " room=" + action.getRoomId());
          Function1<? super String, Unit> errorCallback = this.onJoinError;
          if (errorCallback != null) {
            errorCallback.invoke("joinChannel failed code=" + joinCode);
          }
          leaveSessionLocked(false);
          return;
        }
        logEvent("executeJoin.ok", "code=0 room=" + action.getRoomId() + " awaiting onJoinChannelSuccess");
      }
    } catch (Throwable error) {
      clearAwaitingGen(action.getGeneration());
      RtcLog.INSTANCE.logError("executeJoinChannel failed", error);
      Function1<? super String, Unit> errorCallback = this.onJoinError;
      if (errorCallback != null) {
        String message = error.getMessage();
        errorCallback.invoke(message == null ? "rtc join failed" : message);
      }
      leaveSessionLocked(false);
    }
  }

  /**
   * Called from onLeaveChannel. The pending join is cleared before the generation check, so a
   * stale one is discarded rather than kept for later.
   */
  public final void flushPendingJoin() {
    PendingAudienceJoin action = this.pendingJoin;
    if (action == null) {
      logEvent("flushPending.skip", "no pending");
      return;
    }
    Intrinsics.checkNotNull(action);
    logEvent("flushPending", "gen=" + action.getGeneration() + " room=" + action.getRoomId());
    this.pendingJoin = null;
    if (action.getGeneration() != this.generation.get()) {
      RtcLog.INSTANCE.logWarning("drop pending join gen=" + action.getGeneration() + " current=" + this.generation.get() + " room=" + action.getRoomId());
      return;
    }
    executeJoin(action);
  }

  /**
   * Clears session state without touching views beyond the remote canvas. It leaves all Ex rooms,
   * drops the Ex connection and leaves the default channel; it bumps the generation only when
   * asked, otherwise just resets the active and awaiting markers.
   */
  public final void leaveSessionLocked(boolean bumpGeneration) {
    logEvent("leaveSessionLocked", "bump=" + bumpGeneration);
    if (bumpGeneration) {
      incrementGeneration();
    } else {
      resetActiveGeneration();
    }
    this.pendingJoin = null;
    this.leaving = false;
    cancelNoStreamCheck();
    this.joined = false;
    this.hostActive = false;
    this.streamLost = true;
    this.needsRebind = true;
    this.hostVideoReady = false;
    this.firstFrame = false;
    resetRemoteState();
    this.remoteUid = 0;
    // Ex rooms are left before the connection reference is dropped, while DualRoomController can
    // still reach them through the engine.
    RtcEngineEx rtcEngine = getRtcEngineEx();
    if (rtcEngine != null) {
      this.roomManager.leaveAllRooms(rtcEngine);
    }
    this.connection = null;
    RtcEngine engine = this.engine;
    if (engine != null) {
      try {
        engine.leaveChannel();
      } catch (Throwable ignored) {
      }
    }
    this.reservedUid = 0;
    this.roomId = null;
    this.channel = null;
    this.hostUid = 0;
    // streamLost ends false, so the next stream loss is reported again rather than suppressed by
    // handleHostStreamLost's guard.
    this.streamLost = false;
    this.defaultSilenced = false;
    this.defaultUid = 0;
  }

  /**
   * Reports playback only on the transition to ready, so repeated signals for an already-ready
   * host do not call the listener again.
   */
  public final void handleHostPlaybackReady(int uid, String mode) {
    boolean becameReady = activateHostStream(uid);
    logEvent("hostPlaybackReady", "uid=" + uid + " via=" + mode + " becameReady=" + becameReady);
    if (becameReady) {
      RtcLog.INSTANCE.logInfo("host playback ready uid=" + uid + " via=" + mode);
      Function2<? super Integer, ? super String, Unit> callback = this.onHostPlaybackReady;
      if (callback != null) {
        callback.invoke(uid, mode);
      }
    }
  }

  /**
   * Activates the host on every call, but onHostReady fires only the first time firstFrame turns
   * true after a reset.
   */
  public final void handleHostFirstFrame(int uid) {
    boolean alreadyActive = this.firstFrame;
    activateHostStream(uid);
    this.firstFrame = true;
    if (!alreadyActive) {
      RtcLog.INSTANCE.logInfo("host stream active uid=" + uid + " via=firstFrame");
      logEvent("hostStreamActive", "uid=" + uid + " via=firstFrame");
      Function1<? super Integer, Unit> hostReady = this.onHostReady;
      if (hostReady != null) {
        hostReady.invoke(uid);
      }
    }
  }

  /**
   * Cancels the no-stream timer, marks the host active with video ready and binds the uid's view.
   * Returns true when the host was not already active, ready and bound beforehand.
   */
  public final boolean activateHostStream(int uid) {
    cancelNoStreamCheck();
    boolean wasReady = this.hostActive && this.hostVideoReady && !this.needsRebind;
    this.streamLost = false;
    this.needsRebind = false;
    this.hostActive = true;
    this.hostVideoReady = true;
    this.remoteUid = uid;
    swapRemoteView(uid);
    TextureView textureView = this.remoteTexture;
    if (textureView != null) {
      bindRemoteVideo(uid, textureView);
    }
    return !wasReady;
  }

  /**
   * Reported once per loss: streamLost blocks repeats until activateHostStream or a reset clears
   * it. The listener receives the remote uid, or the host uid when no remote uid qualifies.
   */
  public final void handleHostStreamLost(String reason) {
    cancelNoStreamCheck();
    if (this.streamLost) {
      return;
    }
    this.streamLost = true;
    boolean wasActive = this.hostActive;
    int cachedRemoteUid = IntBools.toBoolean(this.remoteUid) ? this.remoteUid : this.hostUid;
    this.hostActive = false;
    this.needsRebind = true;
    this.hostVideoReady = false;
    this.firstFrame = false;
    // The canvas is cleared before remoteUid is zeroed, because resetRemoteState unbinds the
    // canvas for the uid still stored there.
    resetRemoteState();
    this.remoteUid = 0;
    RtcLog.INSTANCE.logInfo("host stream lost reason=" + reason + " wasActive=" + wasActive);
    logEvent("hostStreamLost", "reason=" + reason + " wasActive=" + wasActive);
    StringBuilder builder = new StringBuilder().append("RTC_STREAM_LOST room=").append(this.roomId == null ? "" : this.roomId).append(" reason=").append(reason);
    emitLog(builder.toString());
    Function2<? super String, ? super Integer, Unit> callback = this.onHostStreamLost;
    if (callback != null) {
      callback.invoke(reason, cachedRemoteUid);
    }
  }

  /**
   * Fires only for a uid that passes IntBools.toBoolean while the host is active with video ready,
   * so binds during setup or after a loss stay silent.
   */
  public final void notifyRemoteVideoReady(int uid) {
    if (IntBools.toBoolean(uid) && this.hostVideoReady && this.hostActive) {
      Function1<? super Integer, Unit> callback = this.onRemoteVideoReady;
      if (callback != null) {
        callback.invoke(uid);
      }
    }
  }

  /**
   * Replaces any earlier timer. After 15000 ms, if the generation is unchanged and no host became
   * active, the stream is treated as lost with reason noStreamTimeout.
   */
  public final void scheduleNoStreamCheck() {
    cancelNoStreamCheck();
    int gen = this.generation.get();
    Runnable task = () -> {
      if (gen != this.generation.get() || this.hostActive) {
        return;
      }
      RtcLog.INSTANCE.logWarning("no stream within 15000ms after join");
      handleHostStreamLost("noStreamTimeout");
    };
    this.noStreamTimeoutTask = task;
    this.mainHandler.postDelayed(task, 15000L);
  }

  public final void cancelNoStreamCheck() {
    Runnable pending = this.noStreamTimeoutTask;
    if (pending != null) {
      this.mainHandler.removeCallbacks(pending);
    }
    this.noStreamTimeoutTask = null;
  }

  /**
   * Clears host and canvas state without leaving the channel. streamLost is raised during the
   * reset and ends false, as in leaveSessionLocked.
   */
  public final void resetHostState() {
    resetActiveGeneration();
    cancelNoStreamCheck();
    this.hostActive = false;
    this.streamLost = true;
    this.needsRebind = true;
    this.hostVideoReady = false;
    this.firstFrame = false;
    resetRemoteState();
    this.remoteUid = 0;
    this.streamLost = false;
  }

  /**
   * Bumping and clearing both markers under the lock keeps captureSnapshot from seeing a new
   * generation with the old markers.
   */
  public final int incrementGeneration() {
    int newGeneration;
    synchronized (this.lock) {
      newGeneration = this.generation.incrementAndGet();
      this.activeGen = -1;
      this.awaitingGen = -1;
    }
    return newGeneration;
  }

  /**
   * Succeeds only if no newer start has bumped the generation since the caller captured gen; it
   * then marks gen as awaiting and clears any confirmed generation.
   */
  public final boolean claimGeneration(int gen) {
    synchronized (this.lock) {
      if (this.generation.get() != gen) {
        return false;
      }
      this.activeGen = -1;
      this.awaitingGen = gen;
      return true;
    }
  }

  /**
   * Compare-and-clear: an error from an older join cannot clear the awaiting marker of a newer
   * one.
   */
  public final void clearAwaitingGen(int gen) {
    synchronized (this.lock) {
      if (this.awaitingGen == gen) {
        this.awaitingGen = -1;
      }
    }
  }

  /**
   * Requires an Ex connection joined on the same room and non-blank channel, plus a host that is
   * renderable or at least active with video ready and a remote uid.
   */
  public final boolean canUpgradeExisting(String targetRoomId, String targetChannel) {
    return this.connection != null
        && this.joined
        && this.channel != null
        && !StringsKt.isBlank(this.channel)
        && Intrinsics.areEqual(this.channel, targetChannel)
        && Intrinsics.areEqual(this.roomId, targetRoomId)
        && (isRenderable() || (this.hostActive && this.hostVideoReady && IntBools.toBoolean(this.remoteUid)));
  }

  /**
   * Same as canUpgradeExisting without the host-readiness requirement.
   */
  public final boolean canUpgradeEarly(String targetRoomId, String targetChannel) {
    return this.connection != null
        && this.joined
        && this.channel != null
        && !StringsKt.isBlank(this.channel)
        && Intrinsics.areEqual(this.channel, targetChannel)
        && Intrinsics.areEqual(this.roomId, targetRoomId);
  }

  /**
   * Applies to the default channel only (no Ex connection): same room and channel, an engine, a
   * non-blank token and an active host with a remote uid.
   */
  public final boolean canRenewToken(String targetRoomId, String targetChannel, String token) {
    return this.connection == null
        && this.joined
        && this.engine != null
        && this.channel != null
        && !StringsKt.isBlank(this.channel)
        && Intrinsics.areEqual(this.channel, targetChannel)
        && Intrinsics.areEqual(this.roomId, targetRoomId)
        && !StringsKt.isBlank(token)
        && this.hostActive
        && IntBools.toBoolean(this.remoteUid);
  }

  /**
   * Renews the token on the Ex connection through updateChannelMediaOptionsEx, keeping the
   * room-level audio setting. Without an Ex connection, on a non-zero code or on an exception, it
   * falls back to a full start and returns false.
   */
  public final boolean renewEx(String targetRoomId, String targetChannel, String token, String appId, int vid, int hostUid) {
    RtcEngineEx rtcEngine = getRtcEngineEx();
    RtcConnection conn = this.connection;
    if (rtcEngine == null || conn == null) {
      emitLog("RTC_RENEW_EX_FAIL reason=no_ex_connection room=" + targetRoomId);
      startAudience(targetRoomId, targetChannel, token, appId, vid, hostUid);
      return false;
    }
    logEvent("joinOrUpgrade.renewEx", "room=" + targetRoomId + " remoteUid=" + this.remoteUid);
    try {
      ChannelMediaOptions options = new ChannelMediaOptions();
      options.token = token;
      options.autoSubscribeAudio = this.roomManager.audioEnabled;
      int code = rtcEngine.updateChannelMediaOptionsEx(options, conn);
      RtcLog.INSTANCE.logInfo("renewTokenEx code=" + code + " room=" + targetRoomId + " channel=" + targetChannel);
      if (code != 0) {
        RtcLog.INSTANCE.logWarning("renewTokenEx failed code=" + code + " — fallback rejoin");
        emitLog("RTC_RENEW_EX_FAIL code=" + code + " room=" + targetRoomId);
        startAudience(targetRoomId, targetChannel, token, appId, vid, hostUid);
        return false;
      }
      // Room, channel and host uid are recorded only after a successful update, so a failed
      // renewal leaves the old values until startAudience replaces the session.
      this.roomId = targetRoomId;
      this.channel = targetChannel;
      this.hostUid = hostUid;
      emitLog("RTC_RENEW_EX_OK room=" + targetRoomId + " ch=" + targetChannel);
      return true;
    } catch (Throwable error) {
      RtcLog.INSTANCE.logError("renewTokenEx failed", error);
      emitLog("RTC_RENEW_EX_FAIL reason=exception room=" + targetRoomId);
      startAudience(targetRoomId, targetChannel, token, appId, vid, hostUid);
      return false;
    }
  }

  /**
   * Looser form of canRenewToken: no host or remote uid is required.
   */
  public final boolean canRenewTokenFallback(String targetRoomId, String targetChannel, String token) {
    return this.connection == null
        && this.joined
        && this.engine != null
        && this.channel != null
        && !StringsKt.isBlank(this.channel)
        && Intrinsics.areEqual(this.channel, targetChannel)
        && Intrinsics.areEqual(this.roomId, targetRoomId)
        && !StringsKt.isBlank(token);
  }

  public final boolean renewTokenAndRejoin(String targetRoomId, String targetChannel, String token, String appId, int vid, int hostUid) {
    logEvent("joinOrUpgrade.renew", "room=" + targetRoomId + " remoteUid=" + this.remoteUid);
    try {
      RtcEngine rtcEngine = this.engine;
      // The caller's checks have already required a non-null engine; if it is null anyway, the
      // exception below leads to a full rejoin.
      Intrinsics.checkNotNull(rtcEngine);
      int code = rtcEngine.renewToken(token);
      RtcLog log = RtcLog.INSTANCE;
      log.logInfo("renewToken code=" + code + " room=" + targetRoomId + " channel=" + targetChannel);
      if (code != 0) {
        log.logWarning("renewToken failed code=" + code + " — fallback rejoin");
        startAudience(targetRoomId, targetChannel, token, appId, vid, hostUid);
        return false;
      }
      this.roomId = targetRoomId;
      this.hostUid = hostUid;
      // The current view is kept when either uid does not pass IntBools.toBoolean or both agree.
      // For example, hostUid 42 with remoteUid 42 keeps it, while hostUid 42 with remoteUid 7
      // rejoins.
      if (!IntBools.toBoolean(hostUid) || !IntBools.toBoolean(this.remoteUid) || this.remoteUid == hostUid) {
        swapRemoteView(this.remoteUid);
        this.needsRebind = false;
        emitLog("RTC_RENEW_OK room=" + targetRoomId + " ch=" + targetChannel);
        return true;
      }
      log.logWarning("renewToken hostUid=" + hostUid + " != remoteUid=" + this.remoteUid + " — rejoin");
      startAudience(targetRoomId, targetChannel, token, appId, vid, hostUid);
      return false;
    } catch (Throwable error) {
      RtcLog.INSTANCE.logError("renewToken failed", error);
      startAudience(targetRoomId, targetChannel, token, appId, vid, hostUid);
      return false;
    }
  }

  /**
   * Does nothing when neither joined nor silenced. While Ex rooms exist it silences the default
   * channel instead of leaving, so joined stays true.
   */
  public final void leaveChannelIfJoined() {
    if (!this.joined && !this.defaultSilenced) {
      return;
    }
    if (this.roomManager.getRoomCount() > 0) {
      silenceDefaultVideo("leave_primary_with_ex", this.remoteUid);
      return;
    }
    try {
      RtcEngine rtcEngine = this.engine;
      if (rtcEngine != null) {
        rtcEngine.leaveChannel();
      }
    } catch (Throwable ignored) {
    }
    this.joined = false;
    // leaving stays true until onLeaveChannel arrives; pending joins wait for that callback.
    this.leaving = true;
    this.defaultSilenced = false;
  }

  /**
   * Detaches the engine's canvas for the current remote uid by binding a null view, on the Ex
   * connection when there is one. It then strips blur, removes the pre-draw listener and empties
   * the container, leaving needsRebind set.
   */
  public final void resetRemoteState() {
    int uid = this.remoteUid;
    if (IntBools.toBoolean(uid)) {
      try {
        RtcConnection conn = this.connection;
        RtcEngineEx rtcEngine = getRtcEngineEx();
        if (conn != null && rtcEngine != null) {
          rtcEngine.setupRemoteVideoEx(new VideoCanvas(null, 1, uid), conn);
        } else {
          RtcEngine engine = this.engine;
          if (engine != null) {
            engine.setupRemoteVideo(new VideoCanvas(null, 1, uid));
          }
        }
      } catch (Throwable ignored) {
      }
    }
    resetPreviewSurface();
    this.canvasBound = false;
    removePreDrawListener();
    this.remoteTexture = null;
    this.needsRebind = true;
    FrameLayout frameLayout = this.container;
    if (frameLayout != null) {
      frameLayout.removeAllViews();
    }
  }

  /**
   * Ignores calls whose engine, uid or texture no longer match the current state, so stale layout
   * callbacks cannot bind an old view.
   */
  public final void bindRemoteVideo(int uid, TextureView textureView) {
    RtcEngine rtcEngine = this.engine;
    if (rtcEngine == null || this.remoteUid != uid || this.remoteTexture != textureView) {
      return;
    }
    applyRemoteVisibility();
    RtcConnection conn = this.connection;
    RtcEngineEx exEngine = getRtcEngineEx();
    if (conn != null && exEngine != null) {
      String activeRoomId = this.roomId;
      // On an Ex connection it first lets DualRoomController rebind the active room's slot; a
      // direct setupRemoteVideoEx is used only when there is no room id or that rebind returns
      // false.
      if (activeRoomId == null || !DualRoomController.rebindCanvas$default(this.roomManager, activeRoomId, textureView, false, 4, null)) {
        exEngine.setupRemoteVideoEx(new VideoCanvas(textureView, 1, uid), conn);
      }
    } else {
      rtcEngine.setupRemoteVideo(new VideoCanvas(textureView, 1, uid));
    }
    commitRemoteVideoSetup(uid, textureView, "setup");
  }

  /**
   * Records the bind as done (canvasBound set, needsRebind cleared), schedules a visibility pass
   * and notifies the remote-video listener when the host is ready. Both paths of bindRemoteVideo
   * and the Ex rebind path of bindJoiningTexture end here.
   */
  public final void commitRemoteVideoSetup(int uid, TextureView textureView, String source) {
    applyRemoteVisibility();
    this.needsRebind = false;
    this.canvasBound = true;
    logEvent("commitRemoteVideoSetup", "source=" + source + " uid=" + uid + " " + textureView.getWidth() + "x" + textureView.getHeight() + " available=" + textureView.isAvailable() + " ex=" + (this.connection != null));
    StringBuilder builder = new StringBuilder()
        .append("RTC_CANVAS_BIND path=primary room=").append(this.roomId == null ? "" : this.roomId)
        .append(" uidMatch=").append(uid == this.hostUid ? 1 : 0)
        .append(" view=").append(System.identityHashCode(textureView))
        .append(" size=").append(textureView.getWidth()).append('x').append(textureView.getHeight())
        .append(" ex=").append(this.connection != null ? 1 : 0);
    emitLog(builder.toString());
    postSyncRemoteTexture(textureView);
    notifyRemoteVideoReady(uid);
  }

  /**
   * Removes the RenderEffect on API 31 and later and removes any overlays, leaving the current
   * texture visible.
   */
  public final void resetPreviewSurface() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      TextureView textureView = this.remoteTexture;
      if (textureView != null) {
        textureView.setRenderEffect(null);
      }
    }
    clearBlurOverlays();
    TextureView textureView2 = this.remoteTexture;
    if (textureView2 == null) {
      return;
    }
    textureView2.setVisibility(View.VISIBLE);
  }

  /**
   * Preloads a room on an Ex connection. If the room is already the joined primary on Ex, it only
   * adopts the new texture. Otherwise the engine is created if needed and the room is joined
   * through DualRoomController with a collision-free local uid.
   */
  public final void startPreload(String roomId, String channel, String token, String appId, int vid, int hostUid, TextureView targetTexture) {
    runOnMainThread(() -> {
      if (Intrinsics.areEqual(this.roomId, roomId) && this.connection != null && this.joined) {
        this.previewTexture = targetTexture;
        this.remoteTexture = targetTexture;
        applyRemoteVisibility();
        DualRoomController.rebindCanvas$default(this.roomManager, roomId, targetTexture, false, 4, null);
        return Unit.INSTANCE;
      }
      createEngine(appId);
      RtcEngineEx rtcEngine = getRtcEngineEx();
      if (rtcEngine == null) {
        emitLog("RTC_DUAL_JOIN_FAIL reason=engine_not_ex");
        return Unit.INSTANCE;
      }
      int localUid = pickLocalUid(vid, roomId);
      this.roomManager.setEngine(rtcEngine);
      // The current room, the active Ex room and the target room are passed as reserved ids, and
      // DualRoomController receives this set with the join.
      Set<String> reservedRoomIds = SetsKt.createSetBuilder();
      String currentRoomId = this.roomId;
      if (currentRoomId != null) {
        reservedRoomIds.add(currentRoomId);
      }
      String primaryRoomId = this.roomManager.getActiveRoomId();
      if (primaryRoomId != null) {
        reservedRoomIds.add(primaryRoomId);
      }
      reservedRoomIds.add(roomId);
      Set<String> reserved = SetsKt.build(reservedRoomIds);
      int err = this.roomManager.joinRoom(rtcEngine, roomId, channel, token, localUid, vid, hostUid, targetTexture, reserved);
      // A non-zero code is only logged; no listener is told, and the room stays unjoined.
      if (err != 0) {
        emitLog("RTC_DUAL_JOIN_FAIL reason=code_" + err + " room=" + roomId + " localUid=" + localUid + " reqUid=" + vid);
      }
      return Unit.INSTANCE;
    });
  }

  public final String getSecondaryRoomId() {
    return roomManager.latestNonActiveRoomId();
  }

  public final String getPrimaryRoomId() {
    return this.roomId;
  }

  public final int getRoomUid(String roomId) {
    return this.roomManager.getRoomUid(roomId);
  }

  public final List<String> roomIdList() {
    return this.roomManager.getNonPrimaryRoomIds();
  }

  public final int getWarmCount() { return roomIdList().size(); }
  /**
   * Joining covers both a join queued behind a leave and a joinChannel call still awaiting its
   * success callback.
   */
  public final boolean isJoining() { return this.pendingJoin != null || this.awaitingGen != -1; }
  public final String rtcChannelId() { return this.channel; }

  /**
   * Depth-first search returning the first TextureView in child order, or null when the subtree
   * has none.
   */
  public final TextureView findTextureView(View root) {
    if (root instanceof TextureView) {
      return (TextureView) root;
    }
    if (!(root instanceof ViewGroup)) {
      return null;
    }
    ViewGroup viewGroup = (ViewGroup) root;
    int childCount = viewGroup.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = viewGroup.getChildAt(i);
      TextureView found = findTextureView(child);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Builds one overlay per texture returned by collectSiblingTextures, each inserted directly
   * above its texture in the same parent so it covers it. Returns the last overlay, or null when
   * no texture has a parent.
   */
  public final ImageView buildBlurOverlays(TextureView source) {
    ImageView firstOverlay = CollectionsKt.firstOrNull(this.blurOverlays);
    if (firstOverlay != null) {
      boolean anyDetached = false;
      for (ImageView overlay : this.blurOverlays) {
        if (overlay.getParent() == null) {
          anyDetached = true;
          break;
        }
      }
      // Reuse only while every overlay is still attached and covers the same source.
      if (!anyDetached && this.blurSourceTexture == source && Intrinsics.areEqual(this.blurSourceRoom, this.roomId)) {
        return firstOverlay;
      }
    }
    clearBlurOverlays();
    for (TextureView item : collectSiblingTextures(source)) {
      ViewParent parent = item.getParent();
      ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
      if (parentGroup != null) {
        ImageView overlay = new ImageView(item.getContext());
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setImageResource(R.drawable.live_ticket_blur_mask);
        overlay.setScaleType(ImageView.ScaleType.FIT_XY);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        overlay.setClickable(false);
        overlay.setFocusable(false);
        int idx = parentGroup.indexOfChild(item);
        // An index of -1 would mean the texture is not a direct child; the overlay is then
        // appended on top of the parent.
        int insertAt = idx >= 0 ? idx + 1 : parentGroup.getChildCount();
        parentGroup.addView(overlay, insertAt, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.blurOverlays.add(overlay);
      }
    }
    // The source and room are cached only when overlays were created, so an empty result is
    // rebuilt on the next call.
    if (this.blurOverlays.isEmpty()) {
      return null;
    }
    this.blurSourceTexture = source;
    this.blurSourceRoom = this.roomId;
    return CollectionsKt.lastOrNull(this.blurOverlays);
  }

  /**
   * Throws away overlays built for another texture or room, then builds or reuses them and makes
   * all visible.
   */
  public final void showBlurOverlays(TextureView source) {
    String currentRoomId = this.roomId;
    if (this.blurSourceTexture != source || !Intrinsics.areEqual(this.blurSourceRoom, currentRoomId)) {
      clearBlurOverlays();
    }
    ImageView overlay = buildBlurOverlays(source);
    if (overlay != null) {
      for (ImageView item : this.blurOverlays) {
        item.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Drops each overlay's drawable and detaches it, then forgets the source, so the next build
   * starts fresh.
   */
  public final void clearBlurOverlays() {
    for (ImageView item : this.blurOverlays) {
      item.setImageDrawable(null);
      ViewParent parent = item.getParent();
      ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
      if (parentGroup != null) {
        parentGroup.removeView(item);
      }
    }
    this.blurOverlays.clear();
    this.blurSourceTexture = null;
    this.blurSourceRoom = null;
  }

  /**
   * For the preview texture, also collects the first TextureView inside each child of the
   * preview's grandparent, so sibling textures are covered too. Any other source, or one without
   * parent and grandparent, yields just itself.
   */
  public final List<TextureView> collectSiblingTextures(TextureView source) {
    if (source != this.previewTexture) {
      return CollectionsKt.listOf(source);
    }
    ViewParent parent = source.getParent();
    View sourceHost = parent instanceof ViewGroup ? (ViewGroup) parent : null;
    if (sourceHost == null) {
      return CollectionsKt.listOf(source);
    }
    ViewParent hostParent = sourceHost.getParent();
    ViewGroup parentGroup = hostParent instanceof ViewGroup ? (ViewGroup) hostParent : null;
    if (parentGroup == null) {
      return CollectionsKt.listOf(source);
    }
    List<TextureView> textures = CollectionsKt.mutableListOf(new TextureView[]{source});
    int childCount = parentGroup.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = parentGroup.getChildAt(i);
      TextureView found = findTextureView(child);
      // Skips the source and duplicates, since a child's search may find the source itself.
      if (found != null && found != source && !textures.contains(found)) {
        textures.add(found);
      }
    }
    return textures;
  }

  /**
   * Runs inline on the main thread and posts otherwise. Callers that read a result straight after
   * this call only see it when they were already on the main thread.
   */
  public final void runOnMainThread(Function0<Unit> block) {
    if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
      block.invoke();
      return;
    }
    this.mainHandler.post(() -> block.invoke());
  }

  /**
   * Ex APIs need the engine to be an RtcEngineEx. A non-Ex engine is logged with its class name
   * and yields null, so callers fall back to the default channel or fail.
   */
  public final RtcEngineEx getRtcEngineEx() {
    RtcEngine currentEngine = this.engine;
    RtcEngineEx rtcEngine = currentEngine instanceof RtcEngineEx ? (RtcEngineEx) currentEngine : null;
    if (rtcEngine == null && currentEngine != null) {
      StringBuilder builder = new StringBuilder().append("RTC_ENGINE_EX_NULL type=");
      RtcEngine engine = this.engine;
      emitLog(builder.append(engine != null ? engine.getClass().getSimpleName() : null).toString());
    }
    return rtcEngine;
  }

  public final boolean supportsRenderEffect() {
    return companion.isRenderEffectSupported();
  }

  /**
   * Confirms a join callback under the lock. Generation and awaiting marker must equal the
   * snapshot's generation, and room, channel and host uid must be unchanged. Only then does the
   * awaiting generation become active.
   */
  public final boolean validateSnapshot(RtcCallbackSession session) {
    synchronized (lock) {
      int sessionGen = session.getGeneration();
      int currentGen = generation.get();
      if (currentGen != sessionGen || awaitingGen != sessionGen) {
        return false;
      }
      if (!Intrinsics.areEqual(session.getRoomId(), roomId)
          || !Intrinsics.areEqual(session.getChannel(), channel)
          || session.getExpectedHostUid() != hostUid) {
        return false;
      }
      activeGen = sessionGen;
      awaitingGen = -1;
      return true;
    }
  }

  /**
   * Copies all fields under the lock, so the generation and both markers in one snapshot belong
   * together.
   */
  public final RtcCallbackSession captureSnapshot() {
    synchronized (lock) {
      return new RtcCallbackSession(
          generation.get(),
          roomId,
          channel,
          hostUid,
          activeGen,
          awaitingGen
      );
    }
  }

  /**
   * The check runs when the posted task executes, not when the callback arrived, so a start or
   * stop in between causes the action to be dropped with a diagnostic line.
   */
  public final void dispatchRtcCallback(RtcCallbackSession snapshot, String eventName, int uid, boolean requirePendingJoinGate, Function0<Unit> block) {
    mainHandler.post(() -> {
      int currentGen = generation.get();
      // The pending-join gate also weighs leaving, a queued join, an Ex connection and the default
      // silence, in addition to what the plain match compares.
      boolean matched = requirePendingJoinGate
          ? snapshot.matchesPendingJoin(
              currentGen, roomId, channel, hostUid, activeGen,
              leaving, pendingJoin != null, connection != null, defaultSilenced, uid
          )
          : snapshot.matches(currentGen, roomId, channel, hostUid, uid);
      if (!matched) {
        String callbackRoom = snapshot.getRoomId() != null ? snapshot.getRoomId() : "";
        String currentRoom = roomId != null ? roomId : "";
        boolean uidMatch = uid == hostUid;
        StringBuilder message = new StringBuilder()
            .append("RTC_CALLBACK_DROP event=").append(eventName)
            .append(" callbackRoom=").append(callbackRoom)
            .append(" currentRoom=").append(currentRoom)
            .append(" uidMatch=").append(uidMatch ? 1 : 0)
            .append(" callbackGen=").append(snapshot.getGeneration())
            .append(" currentGen=").append(currentGen);
        emitLog(message.toString());
        StringBuilder detail = new StringBuilder()
            .append("event=").append(eventName)
            .append(" callbackGen=").append(snapshot.getGeneration())
            .append(" currentGen=").append(currentGen)
            .append(" callbackRoom=").append(snapshot.getRoomId())
            .append(" currentRoom=").append(roomId)
            .append(" callbackUid=").append(uid)
            .append(" expectedHost=").append(hostUid)
            .append(" callbackActive=").append(snapshot.getActiveDefaultGeneration())
            .append(" currentActive=").append(activeGen)
            .append(" joined=").append(joined)
            .append(" leaving=").append(leaving)
            .append(" pending=").append(pendingJoin != null);
        logEvent("dropStaleRtcCallback", detail.toString());
        return;
      }
      block.invoke();
    });
  }

  // Accessors the task and action classes reach the controller's state and steps through.
  public static RtcConnection getConnection(AudienceRtcController a) { return a.connection; }
  public static int getActiveGen(AudienceRtcController a) { return a.activeGen; }
  public static String getChannel(AudienceRtcController a) { return a.channel; }
  public static void setChannel(AudienceRtcController a, String value) { a.channel = value; }
  public static RtcEngine getEngine(AudienceRtcController a) { return a.engine; }
  public static String getExpectedRoomId(AudienceRtcController a) { return a.expectedRoomId; }
  public static void setExpectedRoomId(AudienceRtcController a, String value) { a.expectedRoomId = value; }
  public static int getGateSeq(AudienceRtcController a) { return a.gateSeq; }
  public static AtomicInteger getGeneration(AudienceRtcController a) { return a.generation; }
  public static Handler getMainHandler(AudienceRtcController a) { return a.mainHandler; }
  public static PendingAudienceJoin getPendingJoin(AudienceRtcController a) { return a.pendingJoin; }
  public static void setPendingJoin(AudienceRtcController a, PendingAudienceJoin value) { a.pendingJoin = value; }
  public static TextureView getPreviewTexture(AudienceRtcController a) { return a.previewTexture; }
  public static void setPreviewTexture(AudienceRtcController a, TextureView value) { a.previewTexture = value; }
  public static int getRemoteUid(AudienceRtcController a) { return a.remoteUid; }
  public static void setRemoteUid(AudienceRtcController a, int value) { a.remoteUid = value; }
  public static String getRoomId(AudienceRtcController a) { return a.roomId; }
  public static void setRoomId(AudienceRtcController a, String value) { a.roomId = value; }
  public static DualRoomController getRoomManager(AudienceRtcController a) { return a.roomManager; }
  public static boolean isBlurRemote(AudienceRtcController a) { return a.blurRemote; }
  public static void setBlurRemote(AudienceRtcController a, boolean value) { a.blurRemote = value; }
  public static boolean isDefaultSilenced(AudienceRtcController a) { return a.defaultSilenced; }
  public static void setDefaultSilenced(AudienceRtcController a, boolean value) { a.defaultSilenced = value; }
  public static boolean isFirstFrame(AudienceRtcController a) { return a.firstFrame; }
  public static boolean isHostActive(AudienceRtcController a) { return a.hostActive; }
  public static void setHostActive(AudienceRtcController a, boolean value) { a.hostActive = value; }
  public static boolean isJoined(AudienceRtcController a) { return a.joined; }
  public static void setJoined(AudienceRtcController a, boolean value) { a.joined = value; }
  public static boolean isLeaving(AudienceRtcController a) { return a.leaving; }
  public static void setLeaving(AudienceRtcController a, boolean value) { a.leaving = value; }
  public static RtcEngineEx peekRtcEngineEx(AudienceRtcController a) { return a.getRtcEngineEx(); }
  public static void setCanvasBound(AudienceRtcController a, boolean value) { a.canvasBound = value; }
  public static void setConnection(AudienceRtcController a, RtcConnection value) { a.connection = value; }
  public static void setHostUid(AudienceRtcController a, int value) { a.hostUid = value; }
  public static void setNeedsRebind(AudienceRtcController a, boolean value) { a.needsRebind = value; }
  public static void setRemoteTexture(AudienceRtcController a, TextureView value) { a.remoteTexture = value; }
  public static void setReservedUid(AudienceRtcController a, int value) { a.reservedUid = value; }
  public static void setStreamLost(AudienceRtcController a, boolean value) { a.streamLost = value; }
  public static void triggerApplyRemoteGate(AudienceRtcController a, String reason) { a.applyRemoteGate(reason); }
  public static void triggerBindRemoteVideo(AudienceRtcController a, int uid, TextureView view) { a.bindRemoteVideo(uid, view); }
  public static void triggerCancelNoStreamCheck(AudienceRtcController a) { a.cancelNoStreamCheck(); }
  public static void triggerCommitRemoteVideoSetup(AudienceRtcController a, int uid, TextureView view, String source) { a.commitRemoteVideoSetup(uid, view, source); }
  public static void triggerCreateEngine(AudienceRtcController a, String appId) { a.createEngine(appId); }
  public static void triggerEmitLog(AudienceRtcController a, String msg) { a.emitLog(msg); }
  public static void triggerExecuteJoin(AudienceRtcController a, PendingAudienceJoin join) { a.executeJoin(join); }
  public static void triggerFlushPendingJoin(AudienceRtcController a) { a.flushPendingJoin(); }
  public static void triggerHostPlaybackReady(AudienceRtcController a, int uid, String mode) { a.handleHostPlaybackReady(uid, mode); }
  /**
   * Despite its name, it runs handleHostFirstFrame.
   */
  public static void triggerHostStreamActive(AudienceRtcController a, int uid) { a.handleHostFirstFrame(uid); }
  public static void triggerHostStreamLost(AudienceRtcController a, String reason) { a.handleHostStreamLost(reason); }
  public static void triggerLeaveSessionLocked(AudienceRtcController a, boolean bumpGeneration) { a.leaveSessionLocked(bumpGeneration); }
  public static void triggerLogEvent(AudienceRtcController a, String event, String detail) { a.logEvent(event, detail); }
  public static void triggerRemoteVideoReady(AudienceRtcController a, int uid) { a.notifyRemoteVideoReady(uid); }
  public static void triggerRemoteVisibility(AudienceRtcController a) { a.applyRemoteVisibility(); }
  public static void triggerResetHostState(AudienceRtcController a) { a.resetHostState(); }
  /**
   * Despite its name, it runs swapRemoteView.
   */
  public static void triggerRestoreRemoteVideo(AudienceRtcController a, int uid) { a.swapRemoteView(uid); }
  public static void triggerScheduleNoStreamCheck(AudienceRtcController a) { a.scheduleNoStreamCheck(); }
  public static void triggerSetupRemoteVideo(AudienceRtcController a, int uid, boolean forceRebind) { a.setupRemoteVideoInternal(uid, forceRebind); }

  public static final class Companion {
    public Companion() {
    }

    /**
     * RenderEffect exists from API 31, the release applyRemoteVisibility uses to choose between
     * effects and overlays.
     */
    public final boolean isRenderEffectSupported() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
  }

  /**
   * Immutable description of one join, tagged with the generation that created it, so executeJoin
   * and flushPendingJoin can reject it once a newer start exists.
   */
  public static final class PendingAudienceJoin {
    public final int generation;
    public final String roomId;
    public final String channel;
    public final String token;
    public final String appId;
    public final int uid;
    public final int hostUid;

    public PendingAudienceJoin(int generation, String roomId, String channel, String token, String appId, int uid, int hostUid) {
      this.generation = generation;
      this.roomId = roomId;
      this.channel = channel;
      this.token = token;
      this.appId = appId;
      this.uid = uid;
      this.hostUid = hostUid;
    }

    public final String getChannel() {
      return this.channel;
    }

    public final int getGeneration() {
      return this.generation;
    }

    public final int getHostUid() {
      return this.hostUid;
    }

    public final String getRoomId() {
      return this.roomId;
    }

    public final String getToken() {
      return this.token;
    }

    /**
     * Equality compares every field, the generation included, so two requests for the same room
     * from different starts differ.
     */
    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof PendingAudienceJoin)) {
        return false;
      }
      PendingAudienceJoin join = (PendingAudienceJoin) other;
      if (generation != join.generation) {
        return false;
      }
      if (!Intrinsics.areEqual(roomId, join.roomId)) {
        return false;
      }
      if (!Intrinsics.areEqual(channel, join.channel)) {
        return false;
      }
      if (!Intrinsics.areEqual(token, join.token)) {
        return false;
      }
      if (!Intrinsics.areEqual(appId, join.appId)) {
        return false;
      }
      if (uid != join.uid) {
        return false;
      }
      return hostUid == join.hostUid;
    }

    public final int getUid() {
      return this.uid;
    }

    /**
     * Calls hashCode on each string directly, so roomId, channel, token and appId must be non-null
     * or this throws a NullPointerException.
     */
    @Override
    public int hashCode() {
      return (((((Integer.hashCode(generation) * 31 + roomId.hashCode()) * 31 + channel.hashCode()) * 31 + token.hashCode()) * 31
          + appId.hashCode()) * 31 + Integer.hashCode(uid)) * 31 + Integer.hashCode(hostUid);
    }

    @Override
    public String toString() {
      return "PendingAudienceJoin(gen=" + generation + ", roomId=" + roomId + ", channel=" + channel + ", token=" + token + ", appId=" + appId
          + ", uid=" + uid + ", hostUid=" + hostUid + ")";
    }
  }
}

/*
 * Keeps several RTC channel connections ("rooms") open at once through the RtcEngineEx Ex calls,
 * with one RoomSlot per room id in an insertion-ordered map. At most one room is marked active; it
 * may play audio, while other joined rooms keep video subscribed and audio hard-muted. joinRoom
 * either reuses a slot or creates one, first evicting the oldest slots that are not kept once
 * maxSlots is reached, and gives each new slot a SlotEventHandler whose posted callbacks update
 * that slot's state. A slot's TextureView is tracked through canvasRegistry and canvasOwners. When
 * one slot claims a view held by another, the other slot's canvas is released and its
 * frameGeneration is bumped, so that its pending posted work is ignored. promoteToPrimary changes
 * the active room, and audio is unmuted only once a first frame is known and audioEnabled is set.
 */
package app.rtc;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.Handler;
import android.view.TextureView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class DualRoomController {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * maxSlots is the count evictRooms works against before each new join. trace takes a tag and a
     * message, and acceptLog takes one formatted line. audioEnabled starts true, so an active room
     * may get audio as soon as its first frame is known.
     */
    public DualRoomController(Handler mainHandler, int maxSlots, Function2<? super String, ? super String, Unit> trace, Function1<? super String, Unit> acceptLog) {
        this.mainHandler = mainHandler;
        this.maxSlots = maxSlots;
        this.trace = (Function2<String, String, Unit>) trace;
        this.acceptLog = (Function1<String, Unit>) acceptLog;
        this.slots = new LinkedHashMap<>();
        this.canvasRegistry = new OwnerCanvasRegistry<>();
        this.canvasOwners = new WeakHashMap<>();
        this.audioEnabled = true;
    }


    /**
     * An immutable copy of a slot, built by snapshotSlot. textureView holds the result of
     * getBoundViewFor, so it is null unless the slot currently owns a verified canvas. joined is
     * true only for the JOINED state. equals and hashCode cover all nine fields in declaration
     * order.
     */
    public static final class SlotSnapshot {
        public final String roomId;
        public final String channel;
        public final int hostUid;
        public final int remoteUid;
        public final TextureView textureView;
        public final RtcConnection connection;
        public final boolean firstFrame;
        public final boolean joined;
        public final int localUid;

        public SlotSnapshot(String roomId, String channel, int hostUid, int remoteUid, TextureView textureView, RtcConnection connection, boolean firstFrame, boolean joined, int localUid) {
            this.roomId = roomId;
            this.channel = channel;
            this.hostUid = hostUid;
            this.remoteUid = remoteUid;
            this.textureView = textureView;
            this.connection = connection;
            this.firstFrame = firstFrame;
            this.joined = joined;
            this.localUid = localUid;
        }

        public final String getChannel() {
            return this.channel;
        }

        public final RtcConnection getConnection() {
            return this.connection;
        }

        public final boolean getFirstFrame() {
            return this.firstFrame;
        }

        public final boolean isFirstFrame() {
            return this.firstFrame;
        }

        public final int getHostUid() {
            return this.hostUid;
        }

        public final int getRemoteUid() {
            return this.remoteUid;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SlotSnapshot)) {
                return false;
            }
            SlotSnapshot slotSnapshot = (SlotSnapshot) other;
            if (!Intrinsics.areEqual(this.roomId, slotSnapshot.roomId)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.channel, slotSnapshot.channel)) {
                return false;
            }
            if (this.hostUid != slotSnapshot.hostUid) {
                return false;
            }
            if (this.remoteUid != slotSnapshot.remoteUid) {
                return false;
            }
            if (!Intrinsics.areEqual(this.textureView, slotSnapshot.textureView)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.connection, slotSnapshot.connection)) {
                return false;
            }
            if (this.firstFrame != slotSnapshot.firstFrame) {
                return false;
            }
            if (this.joined != slotSnapshot.joined) {
                return false;
            }
            return this.localUid == slotSnapshot.localUid;
        }

        public final String getRoomId() {
            return this.roomId;
        }

        public final TextureView getTextureView() {
            return this.textureView;
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier fold over the fields. A null textureView contributes 0,
            // but roomId, channel and connection are dereferenced directly, so a null in any of
            // them throws NullPointerException here.
            int hashCode = ((((((this.roomId.hashCode() * 31) + this.channel.hashCode()) * 31) + Integer.hashCode(this.hostUid)) * 31) + Integer.hashCode(this.remoteUid)) * 31;
            TextureView textureView = this.textureView;
            return ((((((((hashCode + (textureView == null ? 0 : textureView.hashCode())) * 31) + this.connection.hashCode()) * 31) + Boolean.hashCode(this.firstFrame)) * 31) + Boolean.hashCode(this.joined)) * 31) + Integer.hashCode(this.localUid);
        }

        @Override
        public String toString() {
            return "SlotSnapshot(roomId=" + this.roomId + ", channel=" + this.channel + ", hostUid=" + this.hostUid + ", remoteUid=" + this.remoteUid + ", textureView=" + this.textureView + ", connection=" + this.connection + ", firstFrame=" + this.firstFrame + ", joined=" + this.joined + ", localUid=" + this.localUid + ")";
        }
    }

    /**
     * Mutable per-room state, shared between the controller and the SlotEventHandler created for
     * it. frameGeneration is bumped whenever the slot leaves, loses its view or changes view;
     * posted tasks capture it and drop their work when it no longer matches. synthesized is set
     * when the slot claims a view last claimed by a different room, and every frame signal passes
     * it to isFirstFrameAllowed.
     */
    public static final class RoomSlot {
        public final String roomId;
        public String channel;
        public final RtcConnection connection;
        public int hostUid;
        public int localUid;
        public TextureView canvasView;
        public SessionState joinState;
        public int remoteUid;
        public boolean firstFrame;
        public boolean subscribeVideo;
        public boolean subscribeAudio;
        public IRtcEngineEventHandler eventHandler;
        public int frameGeneration;
        public boolean synthesized;

        public RoomSlot(String roomId, String channel, RtcConnection connection, int hostUid, int localUid, TextureView canvasView, SessionState joinState, int remoteUid, boolean firstFrame, boolean subscribeVideo, boolean subscribeAudio, IRtcEngineEventHandler eventHandler, int frameGeneration, boolean synthesized) {
            this.roomId = roomId;
            this.channel = channel;
            this.connection = connection;
            this.hostUid = hostUid;
            this.localUid = localUid;
            this.canvasView = canvasView;
            this.joinState = joinState;
            this.remoteUid = remoteUid;
            this.firstFrame = firstFrame;
            this.subscribeVideo = subscribeVideo;
            this.subscribeAudio = subscribeAudio;
            this.eventHandler = eventHandler;
            this.frameGeneration = frameGeneration;
            this.synthesized = synthesized;
        }

        public final String getRoomId() {
            return this.roomId;
        }

        public final String getChannel() {
            return this.channel;
        }

        public final RtcConnection getConnection() {
            return this.connection;
        }

        public final int getHostUid() {
            return this.hostUid;
        }

        public final int getLocalUid() {
            return this.localUid;
        }

        public final TextureView getCanvasView() {
            return this.canvasView;
        }

        public final SessionState getJoinState() {
            return this.joinState;
        }

        public final int getRemoteUid() {
            return this.remoteUid;
        }

        public final boolean getFirstFrame() {
            return this.firstFrame;
        }

        public final boolean getSubscribeVideo() {
            return this.subscribeVideo;
        }

        public final boolean getSubscribeAudio() {
            return this.subscribeAudio;
        }

        public final IRtcEngineEventHandler getEventHandler() {
            return this.eventHandler;
        }

        public final int getFrameGeneration() {
            return this.frameGeneration;
        }

        public final void setFrameGeneration(int frameGeneration) {
            this.frameGeneration = frameGeneration;
        }

        public final boolean getSynthesized() {
            return this.synthesized;
        }

        public final void setEventHandler(IRtcEngineEventHandler iRtcEngineEventHandler) {
            this.eventHandler = iRtcEngineEventHandler;
        }

        public final void setHostUid(int hostUid) {
            this.hostUid = hostUid;
        }

        public final void setLocalUid(int localUid) {
            this.localUid = localUid;
        }

        public final void setCanvasView(TextureView textureView) {
            this.canvasView = textureView;
        }

        public final void setFirstFrame(boolean firstFrame) {
            this.firstFrame = firstFrame;
        }

        public final void setJoinState(SessionState sessionState) {
            this.joinState = sessionState;
        }

        public final void setRemoteUid(int remoteUid) {
            this.remoteUid = remoteUid;
        }

        public final void setSynthesized(boolean synthesized) {
            this.synthesized = synthesized;
        }

        public final void setSubscribeAudio(boolean subscribeAudio) {
            this.subscribeAudio = subscribeAudio;
        }

        public final void setSubscribeVideo(boolean subscribeVideo) {
            this.subscribeVideo = subscribeVideo;
        }

        /**
         * Each set bit in mask replaces one argument with its default: remoteUid (0x80),
         * firstFrame, subscribeVideo, subscribeAudio, eventHandler, frameGeneration and
         * synthesized (0x2000). The first seven arguments are always passed through. For example,
         * with 0x80 set, remoteUid becomes 0 whatever value the caller passed.
         */
        public RoomSlot(String roomId, String channel, RtcConnection connection, int hostUid, int localUid, TextureView canvasView, SessionState joinState, int remoteUid, boolean firstFrame, boolean subscribeVideo, boolean subscribeAudio, IRtcEngineEventHandler eventHandler, int frameGeneration, boolean synthesized, int mask, DefaultConstructorMarker marker) {
            this(roomId, channel, connection, hostUid, localUid, canvasView, joinState, (mask & 0x80) != 0 ? 0 : remoteUid, (mask & 0x100) != 0 ? false : firstFrame, (mask & 0x200) != 0 ? false : subscribeVideo, (mask & 0x400) != 0 ? false : subscribeAudio, (mask & 0x800) != 0 ? null : eventHandler, (mask & 0x1000) != 0 ? 0 : frameGeneration, (mask & 0x2000) != 0 ? false : synthesized);
        }
    }

    public final Handler mainHandler;
    public final int maxSlots;
    public final Function2<String, String, Unit> trace;
    public final Function1<String, Unit> acceptLog;
    /**
     * Insertion order tracks recency. moveToMostRecent re-inserts a key at the tail, so the first
     * key is the least recently used one, and both evictRooms and latestNonActiveRoomId depend on
     * this order.
     */
    public final LinkedHashMap<String, RoomSlot> slots;
    /**
     * Records slot-to-view bindings through bind and unbind. getBoundViewFor trusts a view only
     * when this registry and the slot's own canvasView point to the same instance.
     */
    public final OwnerCanvasRegistry<RoomSlot, TextureView> canvasRegistry;
    /**
     * Maps each view to the id of the room that last claimed it. Keys are weak, so views can still
     * be collected. Leaving a room does not remove its entries, so a later claim of that view by a
     * different room counts as reassigned and marks the claiming slot synthesized.
     */
    public final WeakHashMap<TextureView, String> canvasOwners;
    /**
     * The last engine handed to joinRoom, promoteToPrimary, nudgeVideo, muteAllFeeds or
     * restoreFeedAudio. The bind helpers, rebindCanvas, enableAudioAfterVideo and the main-thread
     * event steps do nothing while it is null.
     */
    public RtcEngineEx engine;
    /**
     * The room allowed to play audio, or null. It is cleared when that room is left, by
     * leaveAllRooms and by clearPrimaryRoom, and it is set only at the end of a successful
     * promoteToPrimary.
     */
    public String activeRoomId;
    public boolean audioEnabled;
    /**
     * Invoked with the room id and remote uid when a frame signal sets a slot's firstFrame, from
     * markFrameRevealed, confirmFrameAfterRebind and the handler's main-thread video steps.
     */
    public Function2<? super String, ? super Integer, Unit> firstVideoCallback;
    public Function2<? super String, ? super Integer, Unit> firstAudioCallback;

    public final Function2<String, Integer, Unit> getFirstAudioCallback() {
        return (Function2<String, Integer, Unit>) this.firstAudioCallback;
    }

    public final void setFirstAudioCallback(Function2<? super String, ? super Integer, Unit> biCallback) {
        this.firstAudioCallback = biCallback;
    }

    public final Function2<String, Integer, Unit> getFirstVideoCallback() {
        return (Function2<String, Integer, Unit>) this.firstVideoCallback;
    }

    public final void setFirstVideoCallback(Function2<? super String, ? super Integer, Unit> biCallback) {
        this.firstVideoCallback = biCallback;
    }

    public final RtcEngineEx getEngine() {
        return this.engine;
    }

    public final String getActiveRoomId() {
        return this.activeRoomId;
    }

    /**
     * Only forgets the id. No audio is muted and no subscription changes, so the room keeps
     * whatever audio state it had until another call changes it.
     */
    public final void clearPrimaryRoom() {
        this.activeRoomId = null;
    }

    public final int getRoomCount() {
        return this.slots.size();
    }

    /**
     * An unknown room yields null, which never equals JOINED, so the result is false.
     */
    public final boolean isRoomJoined(String roomId) {
        RoomSlot roomSlot = this.slots.get(roomId);
        return (roomSlot == null ? null : roomSlot.getJoinState()) == SessionState.JOINED;
    }

    public final boolean isRoomActive(String roomId) {
        RoomSlot roomSlot = this.slots.get(roomId);
        SessionState joinState = roomSlot == null ? null : roomSlot.getJoinState();
        if (joinState == null) {
            return false;
        }
        return joinState == SessionState.JOINING || joinState == SessionState.JOINED;
    }

    /**
     * A JOINING room always counts as waiting. A JOINED active room waits only until firstFrame is
     * set, while a JOINED non-active room waits until every check in isRoomVideoLive passes. Any
     * other join state returns false.
     */
    public final boolean isRoomAwaitingFrame(String roomId) {
        RoomSlot roomSlot = this.slots.get(roomId);
        if (roomSlot == null) {
            return false;
        }
        if (roomSlot.getJoinState() == SessionState.JOINING) {
            return true;
        }
        if (roomSlot.getJoinState() != SessionState.JOINED) {
            return false;
        }
        if (Intrinsics.areEqual(roomId, this.activeRoomId)) {
            return !roomSlot.getFirstFrame();
        }
        return !isRoomVideoLive(roomId);
    }

    /**
     * Returns a view only when all three checks hold. First, the slot must still be the map's
     * entry for its room id, so a removed or replaced slot fails even if it has the same id.
     * Second, canvasRegistry must have a canvas for it. Third, the slot's own canvasView must be
     * that same instance. Every bind, frame and promotion path relies on this check.
     */
    public final TextureView getBoundViewFor(RoomSlot roomSlot) {
        if (this.slots.get(roomSlot.getRoomId()) != roomSlot) {
            return null;
        }
        TextureView textureView = this.canvasRegistry.getCanvas(roomSlot);
        if (textureView == null) {
            return null;
        }
        if (roomSlot.getCanvasView() == textureView) {
            return textureView;
        }
        return null;
    }

    /**
     * A room counts as live only when it is JOINED, has a first frame, has video subscribed, has a
     * verified bound view and has a remote uid that IntBools.toBoolean accepts.
     */
    public final boolean isRoomVideoLive(String roomId) {
        RoomSlot roomSlot = this.slots.get(roomId);
        if (roomSlot == null) {
            return false;
        }
        return roomSlot.getJoinState() == SessionState.JOINED && roomSlot.getFirstFrame() && roomSlot.getSubscribeVideo() && getBoundViewFor(roomSlot) != null && IntBools.toBoolean(roomSlot.getRemoteUid());
    }

    /**
     * Compares the bound view with the given view by identity, and only for a room that is already
     * live.
     */
    public final boolean isRoomBoundTo(String roomId, TextureView textureView) {
        RoomSlot roomSlot = this.slots.get(roomId);
        if (roomSlot == null) {
            return false;
        }
        return isRoomVideoLive(roomId) && getBoundViewFor(roomSlot) == textureView;
    }

    /**
     * Returns 0 for an unknown room. A known room can also report its remote uid as 0, for example
     * before any user is seen or after onUserOffline resets it.
     */
    public final int getRoomUid(String roomId) {
        RoomSlot roomSlot = this.slots.get(roomId);
        if (roomSlot == null) {
            return 0;
        }
        return roomSlot.getRemoteUid();
    }

    public final SlotSnapshot snapshotSlot(String roomId) {
        RoomSlot roomSlot = this.slots.get(roomId);
        if (roomSlot == null) {
            return null;
        }
        return new SlotSnapshot(roomSlot.getRoomId(), roomSlot.getChannel(), roomSlot.getHostUid(), roomSlot.getRemoteUid(), getBoundViewFor(roomSlot), roomSlot.getConnection(), roomSlot.getFirstFrame(), roomSlot.getJoinState() == SessionState.JOINED, roomSlot.getLocalUid());
    }

    /**
     * Gathers every slot's local uid, keeps only those that IntBools.toBoolean accepts, and
     * returns them as a set. For example, two slots that both have local uid 5 produce a single
     * entry.
     */
    public final Set<Integer> getLocalUids() {
        Collection<RoomSlot> values = this.slots.values();
        ArrayList<Integer> localUids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));
        for (RoomSlot roomSlot : values) {
            localUids.add(roomSlot.getLocalUid());
        }
        ArrayList<Integer> assignedUids = new ArrayList<>();
        for (Integer uid : localUids) {
            if (IntBools.toBoolean(uid.intValue())) {
                assignedUids.add(uid);
            }
        }
        return CollectionsKt.toSet(assignedUids);
    }

    /**
     * Returns ids in slot order, oldest first. When no room is active, every id is returned.
     */
    public final List<String> getNonPrimaryRoomIds() {
        Set<String> keys = this.slots.keySet();
        ArrayList<String> roomIds = new ArrayList<>();
        for (String key : keys) {
            if (!Intrinsics.areEqual(key, this.activeRoomId)) {
                roomIds.add(key);
            }
        }
        return roomIds;
    }

    public final void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
    }

    public final void setEngine(RtcEngineEx rtcEngineEx) {
        this.engine = rtcEngineEx;
    }

    /**
     * Returns 0 when an existing slot is reused; otherwise it returns the code from joinChannelEx.
     * Whichever path is taken, the caller's engine becomes this.engine, the room moves to the
     * most-recent end and the view is claimed for it. A reused slot keeps its connection and join
     * state and gets only a new host uid, canvas and subscription. A new slot gets a fresh
     * RtcConnection built from the given channel and local uid.
     */
    public final int joinRoom(RtcEngineEx rtcEngineEx, String roomId, String channel, String token, int localUid, int requestedUid, int targetUid, TextureView textureView, Set<String> keepRoomIds) {
        this.engine = rtcEngineEx;
        RoomSlot roomSlot = this.slots.get(roomId);
        // A slot for the same room is kept instead of rejoining when isActiveFor accepts its id,
        // channel and join state.
        if (roomSlot != null && RtcSessionChecks.isActiveFor(roomSlot.getRoomId(), roomSlot.getChannel(), roomSlot.getJoinState(), roomId, channel)) {
            moveToMostRecent(roomId);
            boolean canvasChanged = claimCanvas(rtcEngineEx, roomSlot, textureView);
            roomSlot.setHostUid(targetUid);
            // A warm, joined, non-active slot is reset to a video-only subscription when its video
            // is off or its audio is on. For example, video=true with audio=true triggers the
            // reset, while video=true with audio=false leaves the subscription alone.
            if (roomSlot.getJoinState() == SessionState.JOINED && !Intrinsics.areEqual(roomId, this.activeRoomId) && (!roomSlot.getSubscribeVideo() || roomSlot.getSubscribeAudio())) {
                updateSubscription(rtcEngineEx, roomSlot, true, false, "preload_upgrade_warm");
            }
            muteAudioIfInactive(rtcEngineEx, roomSlot, "preload_reuse");
            if (IntBools.toBoolean(roomSlot.getRemoteUid())) {
                // When claimCanvas reports a different view, the canvas is cleared and bound
                // again, and scheduleCanvasRebind later sets firstFrame if nothing else has done
                // so. An unchanged view gets only a plain bind.
                if (canvasChanged) {
                    hardBindVideo(roomSlot, roomSlot.getRemoteUid());
                    scheduleCanvasRebind(roomSlot, roomSlot.getRemoteUid());
                } else {
                    bindVideo(roomSlot, roomSlot.getRemoteUid());
                }
            }
            this.acceptLog.invoke("RTC_DUAL_JOIN room=" + roomId + " code=0 reuse=1 state=" + roomSlot.getJoinState() + " localUid=" + roomSlot.getLocalUid());
            return 0;
        }
        // The keep set holds the caller's rooms plus this one. The active room is added next, so
        // eviction prefers every other room before it.
        Set<String> keep = SetsKt.plus(keepRoomIds, roomId);
        if (roomSlot != null) {
            // A slot for the same id that isActiveFor rejected is left first. Leaving removes it
            // from the map, so its pending posted callbacks fail their identity check.
            leaveRoomWithReason(rtcEngineEx, roomId, "rejoin");
        }
        // Eviction runs before the new slot is added, so room is made for it. For example, with
        // maxSlots 2, existing slots A (oldest) and B, and keep {B, C}: the size 2 reaches the
        // cap, A is left, and the loop stops at size 1.
        evictRooms(rtcEngineEx, SetsKt.plus(keep, parseKeepRoomIds(this.activeRoomId)));
        RtcConnection connection = new RtcConnection();
        connection.channelId = channel;
        connection.localUid = localUid;
        // The new slot starts JOINING, with hostUid set to targetUid, no canvas and remote uid 0.
        // The trailing values passed are already the defaults, so the mask changes nothing.
        RoomSlot newSlot = new RoomSlot(roomId, channel, connection, targetUid, localUid, null, SessionState.JOINING, 0, false, false, false, null, 0, false, 16256, null);
        // The handler must exist before joinChannelEx, which receives it. Because it captures this
        // slot instance, callbacks from this connection are ignored once a later slot for the same
        // id replaces it.
        newSlot.setEventHandler(createEventHandler(newSlot));
        // The slot is in the map before claimCanvas and before the join request, so that
        // getBoundViewFor and the posted callbacks find it.
        this.slots.put(roomId, newSlot);
        claimCanvas(rtcEngineEx, newSlot, textureView);
        moveToMostRecent(roomId);
        // Joins without publishing the camera or the microphone and auto-subscribes video only;
        // audio stays off until the room is promoted.
        ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
        channelMediaOptions.channelProfile = 1;
        channelMediaOptions.clientRoleType = 2;
        channelMediaOptions.autoSubscribeVideo = Boolean.TRUE;
        channelMediaOptions.autoSubscribeAudio = Boolean.FALSE;
        channelMediaOptions.publishCameraTrack = Boolean.FALSE;
        channelMediaOptions.publishMicrophoneTrack = Boolean.FALSE;
        channelMediaOptions.audienceLatencyLevel = 1;
        // The slot's flags are set to mirror the options above, because the reuse and promotion
        // checks read these flags rather than asking the engine.
        newSlot.setSubscribeVideo(true);
        newSlot.setSubscribeAudio(false);
        int joinCode = rtcEngineEx.joinChannelEx(token, connection, channelMediaOptions, newSlot.getEventHandler());
        // Hard-mutes the new room right after the request when shouldHardMuteAudio asks for it, so
        // audio cannot start before promotion.
        muteAudioIfInactive(rtcEngineEx, newSlot, "preload_requested");
        this.trace.invoke("ex.join", "room=" + roomId + " code=" + joinCode + " localUid=" + localUid + " reqUid=" + requestedUid);
        this.acceptLog.invoke("RTC_DUAL_JOIN room=" + roomId + " code=" + joinCode + " localUid=" + localUid + " reqUid=" + requestedUid);
        // On a nonzero code, the slot is dropped locally without calling leaveChannelEx. It is
        // marked LEAVING with a bumped generation, so any posted callback for it is ignored. The
        // identity check skips this cleanup if the map entry was already replaced.
        if (joinCode != 0 && this.slots.get(roomId) == newSlot) {
            this.slots.remove(roomId);
            this.canvasRegistry.unbind(newSlot);
            newSlot.setJoinState(SessionState.LEAVING);
            newSlot.setFrameGeneration(newSlot.getFrameGeneration() + 1);
            newSlot.setFirstFrame(false);
            newSlot.setCanvasView(null);
        }
        return joinCode;
    }

    /**
     * When bit 4 of mask is set, phase becomes "demote_warm". The callers pass mask 4 with a null
     * phase.
     */
    public static void hideFeedAudio$default(DualRoomController dualRoomController, RtcEngineEx rtcEngineEx, RoomSlot roomSlot, String phase, int mask, Object marker) {
        if ((mask & 4) != 0) {
            phase = "demote_warm";
        }
        dualRoomController.hideFeedAudio(rtcEngineEx, roomSlot, phase);
    }

    public final void leaveRoom(RtcEngineEx rtcEngineEx, String roomId) {
        leaveRoomWithReason(rtcEngineEx, roomId, "leave");
    }

    /**
     * The keys are copied into a list first, because leaveRoomWithReason removes entries from
     * slots; iterating the live key set would throw ConcurrentModificationException.
     */
    public final void leaveAllRooms(RtcEngineEx rtcEngineEx) {
        Set<String> keys = this.slots.keySet();
        Iterator<String> it = CollectionsKt.toList(keys).iterator();
        while (it.hasNext()) {
            leaveRoomWithReason(rtcEngineEx, it.next(), "leave_all");
        }
        this.activeRoomId = null;
    }

    /**
     * Hard-mutes every slot, the active one included, and resets each to a video-only
     * subscription. activeRoomId is kept, so restoreFeedAudio can turn the active room's audio
     * back on.
     */
    public final void muteAllFeeds(RtcEngineEx rtcEngineEx) {
        this.engine = rtcEngineEx;
        for (Map.Entry<String, RoomSlot> entry : this.slots.entrySet()) {
            hideFeedAudio(rtcEngineEx, entry.getValue(), "feed_hide_mute");
        }
        this.acceptLog.invoke("RTC_FEED_AUDIO_MUTE_ALL count=" + this.slots.size());
    }

    /**
     * Skips only the active room; when no room is active, every slot is muted. Unlike
     * muteAllFeeds, this does not replace this.engine.
     */
    public final void muteWarmRooms(RtcEngineEx rtcEngineEx) {
        String activeRoomId = this.activeRoomId;
        for (Map.Entry<String, RoomSlot> entry : this.slots.entrySet()) {
            String key = entry.getKey();
            RoomSlot value = entry.getValue();
            if (!(activeRoomId != null && Intrinsics.areEqual(key, activeRoomId))) {
                hideFeedAudio(rtcEngineEx, value, "mute_warm");
            }
        }
    }

    /**
     * Returns true only when audioEnabled is set, an active room exists and that room is JOINED
     * with a first frame. The audio subscription is turned on first, then the per-user mute is
     * lifted and the volume is set to 100, and finally the all-streams mute is lifted. Engine
     * failures in the unmute calls are swallowed, so true does not prove that audio is playing.
     */
    public final boolean restoreFeedAudio(RtcEngineEx rtcEngineEx) {
        if (!this.audioEnabled) {
            return false;
        }
        this.engine = rtcEngineEx;
        String activeRoomId = this.activeRoomId;
        if (activeRoomId == null) {
            return false;
        }
        RoomSlot roomSlot = this.slots.get(activeRoomId);
        if (roomSlot == null) {
            return false;
        }
        if (roomSlot.getJoinState() == SessionState.JOINED && roomSlot.getFirstFrame()) {
            updateSubscription(rtcEngineEx, roomSlot, true, true, "feed_show_unmute");
            if (IntBools.toBoolean(roomSlot.getRemoteUid())) {
                try {
                    rtcEngineEx.muteRemoteAudioStreamEx(roomSlot.getRemoteUid(), false, roomSlot.getConnection());
                } catch (Throwable unused) {
                }
                _setPlaybackVolume(rtcEngineEx, roomSlot, 100, "feed_show_unmute");
            }
            try {
                rtcEngineEx.muteAllRemoteAudioStreamsEx(false, roomSlot.getConnection());
            } catch (Throwable unused) {
            }
            this.acceptLog.invoke("RTC_FEED_AUDIO_RESTORE room=" + activeRoomId + " uid=" + roomSlot.getRemoteUid());
            return true;
        }
        return false;
    }

    /**
     * Lets an outside caller report that a frame is visible. It is refused unless the room is
     * JOINED with a verified bound view.
     */
    public final boolean markFrameRevealed(String roomId, int uid, String via) {
        RoomSlot roomSlot = this.slots.get(roomId);
        if (roomSlot == null) {
            return false;
        }
        if (roomSlot.getJoinState() != SessionState.JOINED || getBoundViewFor(roomSlot) == null) {
            return false;
        }
        // isFirstFrameAllowed decides whether this signal counts on a synthesized canvas. A refusal
        // is logged as recycled_canvas.
        if (!RtcSessionChecks.isFirstFrameAllowed(RtcSignal.SYNTHESIZED, roomSlot.getSynthesized())) {
            this.acceptLog.invoke("RTC_FRAME_REVEAL_BLOCK room=" + roomId + " via=" + via + " reason=recycled_canvas");
            return false;
        }
        // When IntBools.toBoolean rejects the given uid, the slot's remote uid is used, and
        // failing that its host uid. For example, if the given uid and the remote uid are both
        // rejected and hostUid is 42, then 42 is used.
        int remoteUid = uid;
        if (!IntBools.toBoolean(remoteUid)) {
            remoteUid = IntBools.toBoolean(roomSlot.getRemoteUid()) ? roomSlot.getRemoteUid() : IntBools.toBoolean(roomSlot.getHostUid()) ? roomSlot.getHostUid() : 0;
            if (!IntBools.toBoolean(remoteUid)) {
                return false;
            }
        }
        roomSlot.setRemoteUid(remoteUid);
        // The old flag is read before it is overwritten, so the log line and the callback fire
        // only when firstFrame goes from false to true. The bind and the audio step run on every
        // accepted call.
        boolean frameShown = roomSlot.getFirstFrame();
        roomSlot.setFirstFrame(true);
        bindVideo(roomSlot, remoteUid);
        if (Intrinsics.areEqual(this.activeRoomId, roomId)) {
            enableAudioAfterVideo(roomSlot);
        }
        if (!frameShown) {
            this.acceptLog.invoke("RTC_DUAL_FIRST_FRAME room=" + roomId + " uid=" + remoteUid + " via=" + via);
            Function2<? super String, ? super Integer, Unit> biCallback = this.firstVideoCallback;
            if (biCallback != null) {
                biCallback.invoke(roomId, Integer.valueOf(remoteUid));
            }
        }
        return true;
    }

    // Newest room (in slot order) that is not the active one, or null.
    public final String latestNonActiveRoomId() {
        String activeRoomId = this.activeRoomId;
        Set<String> keys = this.slots.keySet();
        // Walks the keys newest first. For example, with order A, B, C and C active, it returns B.
        for (String key : CollectionsKt.asReversed(CollectionsKt.toList(keys))) {
            if (!Intrinsics.areEqual(key, activeRoomId)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Fails, logging a reason and changing nothing, unless the room has a slot, is JOINED and has
     * a verified bound view. On success it makes the room the newest slot and demotes the previous
     * active room and any other room with audio or a known remote uid to video-only. It then
     * subscribes this room and unmutes its audio only if a first frame is already known.
     */
    public final boolean promoteToPrimary(RtcEngineEx rtcEngineEx, String roomId) {
        RoomSlot roomSlot = this.slots.get(roomId);
        if (roomSlot == null) {
            this.acceptLog.invoke("RTC_PROMOTE_FAIL reason=no_slot room=" + roomId);
            return false;
        }
        if (roomSlot.getJoinState() != SessionState.JOINED) {
            this.acceptLog.invoke("RTC_PROMOTE_FAIL reason=not_joined room=" + roomId);
            return false;
        }
        if (getBoundViewFor(roomSlot) == null) {
            this.acceptLog.invoke("RTC_PROMOTE_FAIL reason=no_canvas room=" + roomId);
            return false;
        }
        this.engine = rtcEngineEx;
        moveToMostRecent(roomId);
        String previousActiveRoomId = this.activeRoomId;
        // The room is already active and fully subscribed, so only the other rooms are muted. If
        // audio is globally disabled, this room's own audio is hidden as well, and nothing is
        // unmuted on this path.
        if (Intrinsics.areEqual(previousActiveRoomId, roomId) && roomSlot.getSubscribeVideo() && roomSlot.getSubscribeAudio()) {
            muteWarmRooms(rtcEngineEx);
            if (!this.audioEnabled) {
                hideFeedAudio(rtcEngineEx, roomSlot, "feed_hide_active");
                this.acceptLog.invoke("RTC_PROMOTE_SECONDARY room=" + roomId + " uid=" + roomSlot.getRemoteUid() + " mode=already_active_paused frame=" + (roomSlot.getFirstFrame() ? 1 : 0) + " audio=0");
                return true;
            }
            this.acceptLog.invoke("RTC_PROMOTE_SECONDARY room=" + roomId + " uid=" + roomSlot.getRemoteUid() + " mode=already_active frame=" + (roomSlot.getFirstFrame() ? 1 : 0) + " audio=1");
            this.acceptLog.invoke("RTC_AUDIO_READY room=" + roomId + " uid=" + roomSlot.getRemoteUid() + " via=already_active");
            return true;
        }
        // The previous active room is demoted here and is skipped by the loop below, so it is
        // muted only once.
        if (previousActiveRoomId != null && previousActiveRoomId.length() != 0 && !Intrinsics.areEqual(previousActiveRoomId, roomId)) {
            RoomSlot previous = this.slots.get(previousActiveRoomId);
            if (previous != null) {
                hideFeedAudio$default(this, rtcEngineEx, previous, null, 4, null);
                this.acceptLog.invoke("RTC_SWITCH_SUB demote_warm room=" + previousActiveRoomId + " uid=" + previous.getRemoteUid());
            }
        }
        for (Map.Entry<String, RoomSlot> entry : this.slots.entrySet()) {
            String key = entry.getKey();
            RoomSlot value = entry.getValue();
            if (!Intrinsics.areEqual(key, roomId) && !Intrinsics.areEqual(key, previousActiveRoomId)) {
                if (value.getSubscribeAudio() || IntBools.toBoolean(value.getRemoteUid())) {
                    hideFeedAudio$default(this, rtcEngineEx, value, null, 4, null);
                }
            }
        }
        // Falls back to the host uid when no remote uid has been recorded, so the unmute and bind
        // calls below have a target.
        if (!IntBools.toBoolean(roomSlot.getRemoteUid()) && IntBools.toBoolean(roomSlot.getHostUid())) {
            roomSlot.setRemoteUid(roomSlot.getHostUid());
        }
        // Without a first frame, audio stays hard-muted. enableAudioAfterVideo turns it on later,
        // when a frame signal arrives for the now-active room while it is unsubscribed from audio.
        boolean withAudio = roomSlot.getFirstFrame() && this.audioEnabled;
        updateSubscription(rtcEngineEx, roomSlot, true, withAudio, "switch_sub");
        if (IntBools.toBoolean(roomSlot.getRemoteUid())) {
            try {
                rtcEngineEx.muteRemoteVideoStreamEx(roomSlot.getRemoteUid(), false, roomSlot.getConnection());
            } catch (Throwable unused) {
            }
        }
        if (withAudio) {
            if (IntBools.toBoolean(roomSlot.getRemoteUid())) {
                try {
                    rtcEngineEx.muteRemoteAudioStreamEx(roomSlot.getRemoteUid(), false, roomSlot.getConnection());
                } catch (Throwable unused) {
                }
                _setPlaybackVolume(rtcEngineEx, roomSlot, 100, "switch_sub");
            }
            try {
                rtcEngineEx.muteAllRemoteAudioStreamsEx(false, roomSlot.getConnection());
            } catch (Throwable unused) {
            }
        } else {
            _hardMuteAudio(rtcEngineEx, roomSlot, "switch_sub_wait_frame");
        }
        if (IntBools.toBoolean(roomSlot.getRemoteUid())) {
            hardBindVideo(roomSlot, roomSlot.getRemoteUid());
        }
        // The id is set only after the engine calls, so the bind log above still shows the
        // previous active room.
        this.activeRoomId = roomId;
        StringBuilder sb = new StringBuilder();
        sb.append("RTC_PROMOTE_SECONDARY room=");
        sb.append(roomId);
        sb.append(" uid=");
        sb.append(roomSlot.getRemoteUid());
        sb.append(" mode=switch_sub primaryWas=");
        sb.append(previousActiveRoomId == null ? "" : previousActiveRoomId);
        sb.append(" frame=");
        sb.append(roomSlot.getFirstFrame() ? 1 : 0);
        sb.append(" audio=");
        sb.append(withAudio ? 1 : 0);
        this.acceptLog.invoke(sb.toString());
        if (withAudio) {
            this.acceptLog.invoke("RTC_AUDIO_READY room=" + roomId + " uid=" + roomSlot.getRemoteUid() + " via=switch_sub_warm");
        }
        return true;
    }

    /**
     * Returns false for an unknown or unjoined room, or when neither a remote uid nor a host uid
     * is available. Otherwise it subscribes video again if it was off (keeping the current audio
     * flag), records the chosen uid, unmutes its video and clears and rebinds the canvas.
     * firstFrame is left untouched.
     */
    public final boolean nudgeVideo(RtcEngineEx rtcEngineEx, String roomId) {
        RoomSlot roomSlot = this.slots.get(roomId);
        if (roomSlot == null) {
            return false;
        }
        if (roomSlot.getJoinState() != SessionState.JOINED) {
            return false;
        }
        this.engine = rtcEngineEx;
        if (!roomSlot.getSubscribeVideo()) {
            updateSubscription(rtcEngineEx, roomSlot, true, roomSlot.getSubscribeAudio(), "nudge_video");
        }
        int remoteUid = IntBools.toBoolean(roomSlot.getRemoteUid()) ? roomSlot.getRemoteUid() : IntBools.toBoolean(roomSlot.getHostUid()) ? roomSlot.getHostUid() : 0;
        if (!IntBools.toBoolean(remoteUid)) {
            return false;
        }
        roomSlot.setRemoteUid(remoteUid);
        try {
            rtcEngineEx.muteRemoteVideoStreamEx(remoteUid, false, roomSlot.getConnection());
        } catch (Throwable unused) {
        }
        hardBindVideo(roomSlot, remoteUid);
        StringBuilder sb = new StringBuilder();
        sb.append("RTC_NUDGE_VIDEO room=");
        sb.append(roomId);
        sb.append(" uid=");
        sb.append(remoteUid);
        sb.append(" frame=");
        sb.append(roomSlot.getFirstFrame() ? 1 : 0);
        acceptLog.invoke(sb.toString());
        return true;
    }

    /**
     * Captures the generation and bound view now; 48 ms later confirmFrameAfterRebind acts only if both still
     * hold. Nothing is scheduled when the slot has no bound view.
     */
    public final void scheduleCanvasRebind(final RoomSlot roomSlot, final int uid) {
        final int frameGeneration = roomSlot.getFrameGeneration();
        final TextureView canvasView = getBoundViewFor(roomSlot);
        if (canvasView != null) {
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    DualRoomController.confirmFrameAfterRebind(DualRoomController.this, roomSlot, frameGeneration, canvasView, uid);
                }
            }, 48L);
        }
    }

    // Treats the frame as shown if the slot still holds the same canvas and generation after the rebind delay.
    public static final void confirmFrameAfterRebind(DualRoomController dualRoomController, RoomSlot roomSlot, int generation, TextureView textureView, int uid) {
        // Four checks detect stale work: the slot must still be in the map, its generation must be
        // unchanged, no frame may have been recorded meanwhile, and the same view must still be
        // bound.
        if (dualRoomController.slots.get(roomSlot.getRoomId()) != roomSlot || roomSlot.getFrameGeneration() != generation || roomSlot.getFirstFrame() || dualRoomController.getBoundViewFor(roomSlot) != textureView) {
            return;
        }
        if (!RtcSessionChecks.isFirstFrameAllowed(RtcSignal.REBIND_GUARD, roomSlot.getSynthesized())) {
            return;
        }
        if (roomSlot.getJoinState() != SessionState.JOINED) {
            return;
        }
        // Acts only for the uid that was current when the task was scheduled. If the remote uid
        // changed in between, nothing happens.
        if (IntBools.toBoolean(uid) && roomSlot.getRemoteUid() == uid) {
            roomSlot.setFirstFrame(true);
            dualRoomController.bindVideo(roomSlot, uid);
            triggerAudioAfterVideo(dualRoomController, roomSlot);
            // firstFrame, the bind and the audio step have already happened above. The mute check,
            // the log line and the callback run only when an engine is set.
            RtcEngineEx rtcEngineEx = dualRoomController.engine;
            if (rtcEngineEx != null) {
                muteAudioOnSlot(dualRoomController, rtcEngineEx, roomSlot, "canvas_rebind");
                dualRoomController.acceptLog.invoke("RTC_DUAL_FIRST_FRAME room=" + roomSlot.getRoomId() + " uid=" + uid + " via=canvas_rebind");
                Function2<? super String, ? super Integer, Unit> biCallback = dualRoomController.firstVideoCallback;
                if (biCallback != null) {
                    biCallback.invoke(roomSlot.getRoomId(), Integer.valueOf(uid));
                }
            }
        }
    }

    /**
     * These static bridges give SlotEventHandler access to the controller's private-looking
     * helpers and state.
     */
    public static final void bindVideoSlot(DualRoomController dualRoomController, RoomSlot roomSlot, int uid) {
        dualRoomController.bindVideo(roomSlot, uid);
    }

    public static final void triggerAudioAfterVideo(DualRoomController dualRoomController, RoomSlot roomSlot) {
        dualRoomController.enableAudioAfterVideo(roomSlot);
    }

    public static final void muteAudioOnSlot(DualRoomController dualRoomController, RtcEngineEx rtcEngineEx, RoomSlot roomSlot, String phase) {
        dualRoomController.muteAudioIfInactive(rtcEngineEx, roomSlot, phase);
    }

    public static final Function1<String, Unit> getAcceptLog(DualRoomController dualRoomController) {
        return dualRoomController.acceptLog;
    }

    public static final Handler getMainHandler(DualRoomController dualRoomController) {
        return dualRoomController.mainHandler;
    }

    public static final LinkedHashMap<String, RoomSlot> getSlots(DualRoomController dualRoomController) {
        return dualRoomController.slots;
    }

    public static final Function2<String, String, Unit> getTrace(DualRoomController dualRoomController) {
        return dualRoomController.trace;
    }

    public static final boolean checkUidMatch(DualRoomController dualRoomController, RoomSlot roomSlot, int uid) {
        return dualRoomController.isUidMatchOrUnset(roomSlot, uid);
    }

    public static final TextureView findBoundView(DualRoomController dualRoomController, RoomSlot roomSlot) {
        return dualRoomController.getBoundViewFor(roomSlot);
    }

    /**
     * Leaves every room except keepRoomId, and leaves every room when it is null. If the active
     * room is left, activeRoomId is cleared by leaveRoomWithReason.
     */
    public final void cancelWarmRooms(RtcEngineEx rtcEngineEx, String keepRoomId) {
        Set<String> keys = this.slots.keySet();
        ArrayList<String> leavingRoomIds = new ArrayList<>();
        for (String key : keys) {
            if (!Intrinsics.areEqual(key, keepRoomId)) {
                leavingRoomIds.add(key);
            }
        }
        Iterator<String> it = CollectionsKt.toList(leavingRoomIds).iterator();
        while (it.hasNext()) {
            leaveRoomWithReason(rtcEngineEx, it.next(), "cancel_warm");
        }
    }

    /**
     * Returns false for an unknown room, when no engine is set, or when the slot has no remote
     * uid. In that last case the view has already been claimed by the time false is returned.
     */
    public final boolean rebindCanvas(String roomId, TextureView textureView, boolean force) {
        RoomSlot roomSlot = this.slots.get(roomId);
        if (roomSlot == null) {
            return false;
        }
        RtcEngineEx rtcEngineEx = this.engine;
        if (rtcEngineEx == null) {
            return false;
        }
        moveToMostRecent(roomId);
        // This is measured before claimCanvas, because claimCanvas rebinds the registry and resets
        // firstFrame when the view changed.
        boolean same = getBoundViewFor(roomSlot) == textureView;
        boolean canvasChanged = claimCanvas(rtcEngineEx, roomSlot, textureView);
        if (!IntBools.toBoolean(roomSlot.getRemoteUid())) {
            return false;
        }
        // Skips the rebind only when the view was already bound and a frame is known, unless force
        // is set.
        if (!force && same && roomSlot.getFirstFrame()) {
            this.acceptLog.invoke("RTC_REBIND skip_same_canvas room=" + roomId);
            return true;
        }
        try {
            RtcEngineEx currentEngine = this.engine;
            if (currentEngine != null) {
                currentEngine.muteRemoteVideoStreamEx(roomSlot.getRemoteUid(), false, roomSlot.getConnection());
            }
        } catch (Throwable unused) {
        }
        hardBindVideo(roomSlot, roomSlot.getRemoteUid());
        if (canvasChanged) {
            scheduleCanvasRebind(roomSlot, roomSlot.getRemoteUid());
        }
        if (force) {
            this.acceptLog.invoke("RTC_REBIND force room=" + roomId + " uid=" + roomSlot.getRemoteUid() + " same=" + (same ? 1 : 0));
        }
        return true;
    }

    /**
     * When bit 4 of mask is set, force becomes false.
     */
    public static boolean rebindCanvas$default(DualRoomController dualRoomController, String roomId, TextureView textureView, boolean force, int mask, Object marker) {
        if ((mask & 4) != 0) {
            force = false;
        }
        return dualRoomController.rebindCanvas(roomId, textureView, force);
    }

    /**
     * A null or empty id gives an empty set; any other id gives a one-element set.
     */
    public final Set<String> parseKeepRoomIds(String roomId) {
        if (!(roomId == null || roomId.length() == 0)) {
            return SetsKt.setOf(roomId);
        }
        return SetsKt.emptySet();
    }

    /**
     * Each pass leaves one room, and leaving removes it, so the loop ends once the size drops
     * below maxSlots. The oldest room outside keepRoomIds is chosen first. If every room is kept,
     * the oldest non-active room is chosen. When only the active room is left to choose, the
     * method returns with the size unchanged; for example, with maxSlots 1 and a single active
     * slot, the new slot makes two.
     */
    public final void evictRooms(RtcEngineEx rtcEngineEx, Set<String> keepRoomIds) {
        while (this.slots.size() >= this.maxSlots) {
            Iterator<String> it = this.slots.keySet().iterator();
            String candidate = null;
            while (it.hasNext()) {
                String key = it.next();
                if (!keepRoomIds.contains(key)) {
                    candidate = key;
                    break;
                }
            }
            String evictedRoomId = candidate;
            if (evictedRoomId == null) {
                Iterator<String> it2 = this.slots.keySet().iterator();
                String fallback = null;
                while (it2.hasNext()) {
                    String key = it2.next();
                    if (!Intrinsics.areEqual(key, this.activeRoomId)) {
                        fallback = key;
                        break;
                    }
                }
                evictedRoomId = fallback;
                if (evictedRoomId == null) {
                    return;
                }
            }
            leaveRoomWithReason(rtcEngineEx, evictedRoomId, "evict");
        }
    }

    public final IRtcEngineEventHandler createEventHandler(RoomSlot roomSlot) {
        return new SlotEventHandler(roomSlot, this);
    }

    /**
     * Does nothing for an unknown id. The slot is removed before anything else, so posted
     * callbacks for it fail their identity check. Its generation bump and reset flags also stop
     * the delayed rebind task. The canvas is detached on the engine before leaveChannelEx, and any
     * failure in either call is swallowed.
     */
    public final void leaveRoomWithReason(RtcEngineEx rtcEngineEx, String roomId, String reason) {
        RoomSlot removed = this.slots.remove(roomId);
        if (removed == null) {
            return;
        }
        removed.setJoinState(SessionState.LEAVING);
        this.canvasRegistry.unbind(removed);
        removed.setFrameGeneration(removed.getFrameGeneration() + 1);
        removed.setFirstFrame(false);
        removed.setSynthesized(false);
        removed.setCanvasView(null);
        if (Intrinsics.areEqual(this.activeRoomId, roomId)) {
            this.activeRoomId = null;
        }
        this.trace.invoke("ex.leave", "room=" + roomId + " reason=" + reason);
        try {
            if (IntBools.toBoolean(removed.getRemoteUid())) {
                rtcEngineEx.setupRemoteVideoEx(new VideoCanvas(null, 1, removed.getRemoteUid()), removed.getConnection());
            }
            rtcEngineEx.leaveChannelEx(removed.getConnection());
        } catch (Throwable unused) {
        }
    }

    /**
     * reassigned is computed from canvasOwners before that map is overwritten below. changed is
     * set when the registry's previous canvas for this slot differs from the view. A different
     * slot displaced from the view loses its frame state and has its canvas detached on the
     * engine. If the view changed, this slot's pending work is invalidated and synthesized takes
     * the reassigned value. For example, if room A last claimed view V and room B now claims V, B
     * becomes synthesized. Returns changed.
     */
    public final boolean claimCanvas(RtcEngineEx rtcEngineEx, RoomSlot roomSlot, TextureView textureView) {
        String previousRoomId = this.canvasOwners.get(textureView);
        boolean reassigned = previousRoomId != null && !Intrinsics.areEqual(previousRoomId, roomSlot.getRoomId());
        OwnerCanvasRegistry.Claim<RoomSlot, TextureView> claim = this.canvasRegistry.bind(roomSlot, textureView);
        int changed = claim.getPreviousCanvas() != textureView ? 1 : 0;
        RoomSlot owner = claim.getDisplacedOwner();
        if (owner != null) {
            if (owner == roomSlot) {
                owner = null;
            }
            if (owner != null) {
                owner.setFrameGeneration(owner.getFrameGeneration() + 1);
                owner.setFirstFrame(false);
                owner.setSynthesized(false);
                owner.setCanvasView(null);
                releaseCanvas(rtcEngineEx, owner);
                this.acceptLog.invoke("RTC_CANVAS_RELEASE room=" + owner.getRoomId() + " canvas=" + System.identityHashCode(textureView) + " reason=reassigned_to_" + roomSlot.getRoomId());
            }
        }
        if (changed != 0) {
            roomSlot.setFrameGeneration(roomSlot.getFrameGeneration() + 1);
            roomSlot.setFirstFrame(false);
            roomSlot.setSynthesized(reassigned);
        }
        roomSlot.setCanvasView(textureView);
        this.canvasOwners.put(textureView, roomSlot.getRoomId());
        if (changed != 0 || claim.getDisplacedOwner() != null) {
            this.acceptLog.invoke("RTC_CANVAS_CLAIM room=" + roomSlot.getRoomId() + " canvas=" + System.identityHashCode(textureView) + " changed=" + changed);
        }
        return changed != 0;
    }

    /**
     * Removing and putting the entry again moves it to the tail of the map. An unknown id is not
     * added.
     */
    public final void moveToMostRecent(String roomId) {
        RoomSlot slot = this.slots.remove(roomId);
        if (slot == null) {
            return;
        }
        this.slots.put(roomId, slot);
    }

    /**
     * Defers the whole decision to shouldHardMuteAudio, which receives the active id, this room,
     * its audio flag and audioEnabled.
     */
    public final void muteAudioIfInactive(RtcEngineEx rtcEngineEx, RoomSlot roomSlot, String phase) {
        if (!RtcSessionChecks.shouldHardMuteAudio(this.activeRoomId, roomSlot.getRoomId(), roomSlot.getSubscribeAudio(), this.audioEnabled)) {
            return;
        }
        _hardMuteAudio(rtcEngineEx, roomSlot, phase);
    }

    /**
     * Turns audio on only for the active room, with audio enabled, a first frame, a verified view
     * and an engine. It does nothing once subscribeAudio is set, so the ready log appears once per
     * subscription change rather than once per frame signal.
     */
    public final void enableAudioAfterVideo(RoomSlot roomSlot) {
        if (!Intrinsics.areEqual(this.activeRoomId, roomSlot.getRoomId()) || !this.audioEnabled) {
            return;
        }
        if (!roomSlot.getFirstFrame()) {
            return;
        }
        if (getBoundViewFor(roomSlot) == null) {
            return;
        }
        if (roomSlot.getSubscribeAudio()) {
            return;
        }
        RtcEngineEx rtcEngineEx = this.engine;
        if (rtcEngineEx == null) {
            return;
        }
        updateSubscription(rtcEngineEx, roomSlot, true, true, "audio_after_video");
        if (IntBools.toBoolean(roomSlot.getRemoteUid())) {
            try {
                rtcEngineEx.muteRemoteAudioStreamEx(roomSlot.getRemoteUid(), false, roomSlot.getConnection());
            } catch (Throwable unused) {
            }
            _setPlaybackVolume(rtcEngineEx, roomSlot, 100, "audio_after_video");
        }
        try {
            rtcEngineEx.muteAllRemoteAudioStreamsEx(false, roomSlot.getConnection());
        } catch (Throwable unused) {
        }
        this.acceptLog.invoke("RTC_AUDIO_AFTER_VIDEO room=" + roomSlot.getRoomId() + " uid=" + roomSlot.getRemoteUid());
        this.acceptLog.invoke("RTC_AUDIO_READY room=" + roomSlot.getRoomId() + " uid=" + roomSlot.getRemoteUid() + " via=audio_after_video");
    }

    /**
     * The slot's flags are updated even when the engine call throws and the code becomes -1. They
     * record what was requested, not what the engine accepted, and the code is returned for the
     * caller.
     */
    public final int updateSubscription(RtcEngineEx rtcEngineEx, RoomSlot roomSlot, boolean video, boolean audio, String phase) {
        int code;
        ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
        channelMediaOptions.autoSubscribeVideo = Boolean.valueOf(video);
        channelMediaOptions.autoSubscribeAudio = Boolean.valueOf(audio);
        try {
            code = rtcEngineEx.updateChannelMediaOptionsEx(channelMediaOptions, roomSlot.getConnection());
        } catch (Throwable th) {
            RtcLog.INSTANCE.logError("updateChannelMediaOptionsEx failed phase=" + phase, th);
            code = -1;
        }
        roomSlot.setSubscribeVideo(video);
        roomSlot.setSubscribeAudio(audio);
        this.trace.invoke("ex.sub", "room=" + roomSlot.getRoomId() + " v=" + video + " a=" + audio + " phase=" + phase + " code=" + code);
        return code;
    }

    /**
     * Does nothing without an engine or a verified bound view. The log lines are inside the try
     * block, so a setupRemoteVideoEx that throws leaves no log line.
     */
    public final void bindVideo(RoomSlot roomSlot, int uid) {
        TextureView boundView;
        RtcEngineEx rtcEngineEx = this.engine;
        if (rtcEngineEx == null || (boundView = getBoundViewFor(roomSlot)) == null) {
            return;
        }
        try {
            rtcEngineEx.setupRemoteVideoEx(new VideoCanvas(boundView, 1, uid), roomSlot.getConnection());
            StringBuilder sb = new StringBuilder();
            sb.append("RTC_CANVAS_BIND path=ex room=");
            sb.append(roomSlot.getRoomId());
            sb.append(" active=");
            String activeRoomId = this.activeRoomId;
            if (activeRoomId == null) {
                activeRoomId = "";
            }
            sb.append(activeRoomId);
            sb.append(" uidMatch=");
            sb.append(uid == roomSlot.getHostUid() ? 1 : 0);
            sb.append(" view=");
            sb.append(System.identityHashCode(boundView));
            sb.append(" hard=0");
            acceptLog.invoke(sb.toString());
            this.trace.invoke("ex.bindVideo", "uid=" + uid + " room=" + roomSlot.getRoomId());
        } catch (Throwable unused) {
        }
    }

    /**
     * Works like bindVideo but clears the canvas first. A failure while clearing does not stop the
     * second bind.
     */
    public final void hardBindVideo(RoomSlot roomSlot, int uid) {
        TextureView boundView;
        RtcEngineEx rtcEngineEx = this.engine;
        if (rtcEngineEx == null || (boundView = getBoundViewFor(roomSlot)) == null) {
            return;
        }
        // Clear the current canvas before binding the view again.
        try {
            rtcEngineEx.setupRemoteVideoEx(new VideoCanvas(null, 1, uid), roomSlot.getConnection());
        } catch (Throwable unused) {
        }
        try {
            rtcEngineEx.setupRemoteVideoEx(new VideoCanvas(boundView, 1, uid), roomSlot.getConnection());
            StringBuilder sb = new StringBuilder();
            sb.append("RTC_CANVAS_BIND path=ex room=");
            sb.append(roomSlot.getRoomId());
            sb.append(" active=");
            String activeRoomId = this.activeRoomId;
            if (activeRoomId == null) {
                activeRoomId = "";
            }
            sb.append(activeRoomId);
            sb.append(" uidMatch=");
            sb.append(uid == roomSlot.getHostUid() ? 1 : 0);
            sb.append(" view=");
            sb.append(System.identityHashCode(boundView));
            sb.append(" hard=1");
            acceptLog.invoke(sb.toString());
            this.trace.invoke("ex.hardBindVideo", "uid=" + uid + " room=" + roomSlot.getRoomId());
        } catch (Throwable unused) {
        }
    }

    /**
     * The per-user mute and volume 0 are applied only when a remote uid is set. The all-streams
     * mute is always sent, and both log lines are written even if the engine calls failed.
     */
    public final void _hardMuteAudio(RtcEngineEx rtcEngineEx, RoomSlot roomSlot, String phase) {
        if (IntBools.toBoolean(roomSlot.getRemoteUid())) {
            try {
                rtcEngineEx.muteRemoteAudioStreamEx(roomSlot.getRemoteUid(), true, roomSlot.getConnection());
            } catch (Throwable unused) {
            }
            _setPlaybackVolume(rtcEngineEx, roomSlot, 0, phase);
        }
        try {
            rtcEngineEx.muteAllRemoteAudioStreamsEx(true, roomSlot.getConnection());
        } catch (Throwable unused) {
        }
        this.trace.invoke("ex.audioHardMute", "room=" + roomSlot.getRoomId() + " uid=" + roomSlot.getRemoteUid() + " phase=" + phase);
        this.acceptLog.invoke("RTC_EX_AUDIO_HARD_MUTE room=" + roomSlot.getRoomId() + " uid=" + roomSlot.getRemoteUid() + " phase=" + phase);
    }

    /**
     * Does nothing without a remote uid. The logged code stays -1 when the engine call throws.
     */
    public final void _setPlaybackVolume(RtcEngineEx rtcEngineEx, RoomSlot roomSlot, int volume, String phase) {
        if (!IntBools.toBoolean(roomSlot.getRemoteUid())) {
            return;
        }
        int code = -1;
        try {
            code = rtcEngineEx.adjustUserPlaybackSignalVolumeEx(roomSlot.getRemoteUid(), volume, roomSlot.getConnection());
        } catch (Throwable unused) {
        }
        this.trace.invoke("ex.userVolume", "room=" + roomSlot.getRoomId() + " uid=" + roomSlot.getRemoteUid() + " volume=" + volume + " phase=" + phase + " code=" + code);
        this.acceptLog.invoke("RTC_EX_USER_VOLUME room=" + roomSlot.getRoomId() + " uid=" + roomSlot.getRemoteUid() + " volume=" + volume + " phase=" + phase + " code=" + code);
    }

    /**
     * Mutes the audio before changing the subscription, and video stays subscribed.
     */
    public final void hideFeedAudio(RtcEngineEx rtcEngineEx, RoomSlot roomSlot, String phase) {
        _hardMuteAudio(rtcEngineEx, roomSlot, phase);
        updateSubscription(rtcEngineEx, roomSlot, true, false, phase);
    }

    /**
     * Detaches the slot's canvas by binding a null view for its remote uid. Nothing is sent when
     * no remote uid is set.
     */
    public final void releaseCanvas(RtcEngineEx rtcEngineEx, RoomSlot roomSlot) {
        if (IntBools.toBoolean(roomSlot.getRemoteUid())) {
            try {
                rtcEngineEx.setupRemoteVideoEx(new VideoCanvas(null, 1, roomSlot.getRemoteUid()), roomSlot.getConnection());
            } catch (Throwable unused) {
            }
        }
    }

    /**
     * Filters every uid-bearing event. When IntBools.toBoolean rejects hostUid, any uid passes;
     * otherwise only hostUid does. For example, with host 42, uid 42 passes and uid 7 is dropped.
     */
    public final boolean isUidMatchOrUnset(RoomSlot slot, int uid) {
        return !IntBools.toBoolean(slot.getHostUid()) || uid == slot.getHostUid();
    }
}

/*
 * Decides and drives live-video playback for feed rooms on one shared RTC engine, reached through
 * SdkRuntime.INSTANCE, which tracks a primary channel and Ex (secondary) channels per room id.
 * Small query methods read per-room engine state (prepared, preparing, streaming, in Ex), and the
 * action methods combine them. The action methods try, in order, to promote a warm Ex channel, to
 * reuse an already joined primary, or to fall back to a full startPlayback, while preloadNext
 * warms another room on a secondary channel. The only state kept here is activeRoomId.
 * stopPlayback releases the primary, then calls release, then stops the session.
 */
package app.live;

import java.util.Objects;

import android.text.TextUtils;

import android.view.TextureView;

import sdk.runtime.SdkRuntime;

import app.live.coordinator.LiveEnterSession;

import live.feed.LiveFeedRoom;
import live.feed.PlaybackPerfTracker;

import logging.LiveLogger;

/**
 * 根据直播间或进房 session 启动、预载、停止直播播放。
 */
public final class LivePlayer {

    private static final String TAG = "LivePlayer";

    public static final Companion Companion = new Companion();

    public static final class Companion {}

    /**
     * Room this player last chose to play, promote or focus. It is written by the action methods
     * and claimRoomFocus, and set to null by release. playPreview compares it with the target to
     * detect an already-playing room. volatile makes each write visible to other threads without
     * locking.
     */
    private volatile String activeRoomId;

    public String getActiveRoomId() {
        return activeRoomId;
    }

    /**
     * Unplayable rooms are rejected before any engine query. A playable room counts when it
     * already has an Ex channel, is prepared, or is still preparing. Whether it is the primary is
     * not considered here.
     */
    public boolean isRoomAvailable(LiveFeedRoom room) {
        if (!room.isPlayable()) {
            return false;
        }
        return SdkRuntime.INSTANCE.getRtcEngine().isInExChannel(room.getRoomId())
                || isRoomPrepared(room.getRoomId())
                || isWaitingDual(room.getRoomId());
    }

    public boolean isRoomReady(String roomId) {
        // "Joined" here means the engine reports a stream for the room (see isRoomJoined), so
        // ready adds only the prepared state on top.
        return isRoomJoined(roomId) || isRoomPrepared(roomId);
    }

    /** primary+stream+texture 或 Ex+surface 任一成立即可渲染。 */
    public boolean canRenderRoom(String roomId, TextureView centerTexture) {
        SdkRuntime sdk = SdkRuntime.INSTANCE;
        // The five engine flags are folded so that rendering is possible on the primary path (this
        // room is primary, streaming, and its texture is attached to centerTexture) or on the Ex
        // path (prepared and its surface matches centerTexture). Example: primary and streaming
        // but texture not attached, and not prepared, gives false.
        return PlaybackConditions.anyOfConditions(
                Objects.equals(sdk.getRtcEngine().getPrimaryRoomId(), roomId),
                sdk.getRtcEngine().isStreaming(roomId),
                sdk.getRtcEngine().isTextureAttached(roomId, centerTexture),
                sdk.getRtcEngine().isPrepared(roomId),
                sdk.getRtcEngine().isSurfaceMatching(roomId, centerTexture));
    }

    /**
     * All three must hold: the room is the engine's primary, the engine is joined, and the room is
     * streaming.
     */
    public boolean isPrimaryRendering(LiveFeedRoom room) {
        SdkRuntime sdk = SdkRuntime.INSTANCE;
        if (!Objects.equals(sdk.getRtcEngine().getPrimaryRoomId(), room.getRoomId())) {
            return false;
        }
        if (!sdk.getRtcEngine().isJoined()) {
            return false;
        }
        return isRoomJoined(room.getRoomId());
    }

    public boolean isRoomActive(LiveFeedRoom room) {
        // Preload states are checked before primary state, so a prepared or preparing room is
        // active even when another room holds the primary.
        if (isRoomPrepared(room.getRoomId())) {
            return true;
        }
        if (isWaitingDual(room.getRoomId())) {
            return true;
        }
        SdkRuntime sdk = SdkRuntime.INSTANCE;
        if (sdk.getRtcEngine().isInExChannel(room.getRoomId())) {
            return true;
        }
        if (!Objects.equals(sdk.getRtcEngine().getPrimaryRoomId(), room.getRoomId())) {
            return false;
        }
        if (!sdk.getRtcEngine().isJoined()) {
            return false;
        }
        // isRenderable and isHostActiveNow take no room id. They are consulted only after the room
        // is confirmed as the joined primary.
        return isRoomJoined(room.getRoomId())
                || sdk.getRtcEngine().isRenderable()
                || sdk.getRtcEngine().isHostActiveNow();
    }

    public boolean isRoomJoined(String roomId) {
        // Uses per-room isStreaming rather than the engine-wide isJoined, so a room can be primary
        // and joined yet not count as joined here.
        return SdkRuntime.INSTANCE.getRtcEngine().isStreaming(roomId);
    }

    public boolean isPreloadCandidate(LiveFeedRoom room) {
        // The current primary room is never a preload candidate, whatever its state. Otherwise the
        // trailing isRoomPrepared still admits a prepared room even when isRoomAvailable rejected
        // it as unplayable.
        if (Objects.equals(SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId(), room.getRoomId())) {
            return false;
        }
        return isRoomAvailable(room) || isRoomPrepared(room.getRoomId());
    }

    /** 仅在没有可激活的 Ex 预载时才占用 primary。 */
    public boolean activatePreloaded(LiveFeedRoom room) {
        if (!room.isPlayable()) {
            return false;
        }
        SdkRuntime sdk = SdkRuntime.INSTANCE;
        // First choice is promoting an Ex channel for this room to primary. Only on that path is
        // the promotion recorded as a success.
        if (sdk.getRtcEngine().promoteToExPrimary(room.getRoomId())) {
            activeRoomId = room.getRoomId();
            PlaybackPerfTracker.INSTANCE.recordPromoteSecondary(room.getRoomId(), true);
            LiveLogger.INSTANCE.infoTagged(TAG, "activatePreloaded switch_sub room=" + room.getRoomId());
            return true;
        }
        // The failed promotion is recorded even when the primary path below goes on to return
        // true.
        PlaybackPerfTracker.INSTANCE.recordPromoteSecondary(room.getRoomId(), false);
        // Fallback for a room that is already the joined primary. Any other room ends at the final
        // false.
        if (Objects.equals(sdk.getRtcEngine().getPrimaryRoomId(), room.getRoomId())
                && sdk.getRtcEngine().isJoined()) {
            // activeRoomId is set before the stream check, so it stays on this room even when the
            // method returns false below.
            activeRoomId = room.getRoomId();
            if (sdk.getRtcEngine().isStreaming(room.getRoomId())) {
                LiveLogger.INSTANCE.infoTagged(TAG, "activatePreloaded hit room=" + room.getRoomId());
                return true;
            }
            // An engine bound to the room or an Ex channel means a frame is still expected, so the
            // caller is told to treat the room as active rather than rejoin.
            if (sdk.getRtcEngine().isRoomEngineBound(room.getRoomId())
                    || sdk.getRtcEngine().isInExChannel(room.getRoomId())) {
                LiveLogger.INSTANCE.infoTagged(TAG, "activatePreloaded pending_frame room=" + room.getRoomId());
                return true;
            }
            LiveLogger.INSTANCE.infoTagged(
                    TAG, "activatePreloaded rejoin room=" + room.getRoomId() + " (surface missing)");
            // false from this branch tells callers such as settleRoom and recoverDualFallback that
            // a fresh join is needed.
            return false;
        }
        return false;
    }

    public boolean isRoomPrepared(String roomId) {
        return SdkRuntime.INSTANCE.getRtcEngine().isPrepared(roomId);
    }

    public boolean isWaitingDual(String roomId) {
        return SdkRuntime.INSTANCE.getRtcEngine().isRoomPreparing(roomId);
    }

    public void playPreview(LiveFeedRoom room, TextureView textureView) {
        playPreview(room, textureView, false);
    }

    public void refreshSurface(LiveFeedRoom room, TextureView textureView) {
        // Kept as a separate entry point that delegates to attachTexture, which also decides how
        // to bind.
        attachTexture(room, textureView);
    }

    public boolean settleRoom(
            LiveFeedRoom room,
            TextureView textureView,
            String reason) {
        // Returns true only when activation succeeded and the room is then streaming or prepared.
        // Every other path returns false after rebinding or starting a preload.
        if (!room.isPlayable()) {
            return false;
        }
        // The texture is attached only after activation, so attachTexture sees the room as primary
        // and binds the preview view.
        if (activatePreloaded(room)) {
            attachTexture(room, textureView);
            return isRoomJoined(room.getRoomId()) || isRoomReady(room.getRoomId());
        }
        // Any in-flight Ex work for the room means waiting for its frame instead of starting a new
        // preload.
        boolean waiting = isWaitingDual(room.getRoomId())
                || SdkRuntime.INSTANCE.getRtcEngine().isInExChannel(room.getRoomId())
                || SdkRuntime.INSTANCE.getRtcEngine().isRoomEngineBound(room.getRoomId());
        // When waiting, the metric label "settle_wait_dual" replaces the caller's reason. The
        // reason is recorded only on the miss path.
        PlaybackPerfTracker.INSTANCE.recordPlayPreview(room.getRoomId(), waiting ? "settle_wait_dual" : reason);
        if (waiting) {
            attachTexture(room, textureView);
            return false;
        }
        // With a null texture nothing is started and no "no_texture" skip is recorded, unlike a
        // direct preloadNext call.
        if (textureView != null) {
            // The source "settle_miss" matches no case in preloadNext's switch, so this preload
            // gets priority -1.
            preloadNext(room, textureView, "settle_miss");
        }
        return false;
    }

    public void ensurePreview(LiveFeedRoom room, TextureView textureView) {
        if (!room.isPlayable()) {
            return;
        }
        SdkRuntime sdk = SdkRuntime.INSTANCE;
        // A renderable joined primary needs only a texture rebind. If it is joined but not
        // renderable, the method falls through to playPreview.
        if (Objects.equals(sdk.getRtcEngine().getPrimaryRoomId(), room.getRoomId())
                && sdk.getRtcEngine().isJoined()) {
            // Setting activeRoomId here makes playPreview's already-playing check match. Because
            // the room is not renderable, that check logs a rejoin and continues rather than
            // returning early.
            activeRoomId = room.getRoomId();
            if (sdk.getRtcEngine().isRenderable()) {
                refreshSurface(room, textureView);
                return;
            }
            LiveLogger.INSTANCE.infoTagged(
                    TAG, "ensurePreview rejoin room=" + room.getRoomId() + " (surface missing)");
        }
        playPreview(room, textureView);
    }

    public void playPreview(
            LiveFeedRoom room,
            TextureView textureView,
            boolean forcePrimary) {
        // Guards run in order: room credentials, then the app id from the token store, then the
        // center TextureView. Each failure logs and returns without touching the engine.
        if (!room.isPlayable()) {
            LiveLogger.INSTANCE.warn(TAG, "skip preview \u2014 missing rtc credentials room=" + room.getRoomId());
            return;
        }
        String appId = SdkRuntime.INSTANCE.getTokenStore().getAppId();
        if (TextUtils.isEmpty(appId)) {
            LiveLogger.INSTANCE.error(TAG, "agora appId missing");
            return;
        }
        if (textureView == null) {
            LiveLogger.INSTANCE.error(TAG, "playPreview requires center slot TextureView room=" + room.getRoomId());
            return;
        }

        // The activeRoomId comparison is per room, but isJoined is engine-wide. A renderable
        // engine makes this a no-op even if no new join occurs.
        if (!forcePrimary
                && Objects.equals(activeRoomId, room.getRoomId())
                && SdkRuntime.INSTANCE.getRtcEngine().isJoined()) {
            if (SdkRuntime.INSTANCE.getRtcEngine().isRenderable()) {
                LiveLogger.INSTANCE.infoTagged(TAG, "already playing room=" + room.getRoomId());
                return;
            }
            LiveLogger.INSTANCE.infoTagged(TAG, "rejoin preview room=" + room.getRoomId()
                    + " (joined but no video surface)");
        }

        // Non-forced shortcuts for a room the engine already has active: promote its Ex channel,
        // or just mark it active while it is still preparing. An active room that fits neither
        // still falls through to startPlayback.
        if (!forcePrimary && SdkRuntime.INSTANCE.getRtcEngine().isRoomActive(room.getRoomId())) {
            if (SdkRuntime.INSTANCE.getRtcEngine().isInExChannel(room.getRoomId())
                    && SdkRuntime.INSTANCE.getRtcEngine().promoteToExPrimary(room.getRoomId())) {
                activeRoomId = room.getRoomId();
                PlaybackPerfTracker.INSTANCE.recordPromoteSecondary(room.getRoomId(), true);
                refreshSurface(room, textureView);
                LiveLogger.INSTANCE.infoTagged(TAG, "playPreview switch_sub room=" + room.getRoomId());
                return;
            }
            if (SdkRuntime.INSTANCE.getRtcEngine().isRoomPreparing(room.getRoomId())) {
                LiveLogger.INSTANCE.infoTagged(TAG, "playPreview wait dual room=" + room.getRoomId());
                activeRoomId = room.getRoomId();
                return;
            }
        }

        // Only the forced path drops this room's Ex channel, and it does so before the primary
        // join starts.
        if (forcePrimary) {
            SdkRuntime.INSTANCE.getRtcEngine().leaveRoomEx(room.getRoomId());
        }

        LiveLogger.INSTANCE.infoTagged(
                TAG,
                "playPreview room=" + room.getRoomId()
                        + " channel=" + room.getRtcChannel()
                        + " texture=" + textureView.getWidth() + "x" + textureView.getHeight()
                        + " available=" + textureView.isAvailable()
                        + " forcePrimary=" + forcePrimary);

        // activeRoomId is written before the engine call, so it names the target even while
        // startPlayback is still in progress.
        activeRoomId = room.getRoomId();
        SdkRuntime.INSTANCE.getRtcEngine().startPlayback(
                room.getRoomId(),
                room.getRtcChannel(),
                room.getRtcToken(),
                appId,
                room.getRtcUid(),
                room.getHostUid(),
                textureView);
    }

    public void preloadNext(
            LiveFeedRoom room,
            TextureView textureView,
            String source) {
        // Each early exit records a distinct skip reason (no_credentials, no_texture, no_app_id,
        // already_active, already_ready, already_joining_or_joined) so the metrics show why no
        // preload started.
        if (!room.isPlayable()) {
            PlaybackPerfTracker.INSTANCE.recordDualPreloadSkip(room.getRoomId(), "no_credentials");
            return;
        }
        if (textureView == null) {
            PlaybackPerfTracker.INSTANCE.recordDualPreloadSkip(room.getRoomId(), "no_texture");
            return;
        }
        String appId = SdkRuntime.INSTANCE.getTokenStore().getAppId();
        if (TextUtils.isEmpty(appId)) {
            PlaybackPerfTracker.INSTANCE.recordDualPreloadSkip(room.getRoomId(), "no_app_id");
            return;
        }
        if (Objects.equals(SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId(), room.getRoomId())
                && SdkRuntime.INSTANCE.getRtcEngine().isJoined()) {
            PlaybackPerfTracker.INSTANCE.recordDualPreloadSkip(room.getRoomId(), "already_active");
            return;
        }
        // A prepared or joining room is not preloaded again; instead the given texture is rebound
        // to the existing channel.
        if (SdkRuntime.INSTANCE.getRtcEngine().isPrepared(room.getRoomId())) {
            SdkRuntime.INSTANCE.getRtcEngine().bindReadyTexture(room.getRoomId(), textureView);
            PlaybackPerfTracker.INSTANCE.recordDualPreloadSkip(room.getRoomId(), "already_ready");
            return;
        }
        if (SdkRuntime.INSTANCE.getRtcEngine().isRoomActive(room.getRoomId())) {
            SdkRuntime.INSTANCE.getRtcEngine().bindJoiningTexture(room.getRoomId(), textureView, false);
            PlaybackPerfTracker.INSTANCE.recordDualPreloadSkip(room.getRoomId(), "already_joining_or_joined");
            return;
        }
        // Priority comes from the caller's source label: 0 for the previous direction
        // ("idle_prev", "drag_dir_-1"), 2 for next or idle, and -1 for anything else, e.g.
        // "settle_miss" from settleRoom.
        int priority;
        // source must be non-null, because a switch on a null String throws NullPointerException.
        switch (source) {
            case "idle_prev":
            case "drag_dir_-1":
                priority = 0;
                break;
            case "idle_next":
            case "drag_dir_1":
            case "idle":
                priority = 2;
                break;
            default:
                priority = -1;
                break;
        }
        PlaybackPerfTracker.INSTANCE.recordDualPreloadStart(room.getRoomId(), priority, source);

        LiveLogger.INSTANCE.infoTagged(
                TAG,
                "preloadNext room=" + room.getRoomId()
                        + " channel=" + room.getRtcChannel()
                        + " texture=" + textureView.getWidth() + "x" + textureView.getHeight()
                        + " available=" + textureView.isAvailable()
                        + " source=" + source);
        PlaybackPerfTracker.INSTANCE.recordPreloadNext(room.getRoomId());
        // The same credentials and texture as playPreview are passed, but startPreload is used
        // instead of startPlayback, and activeRoomId is left unchanged.
        SdkRuntime.INSTANCE.getRtcEngine().startPreload(
                room.getRoomId(),
                room.getRtcChannel(),
                room.getRtcToken(),
                appId,
                room.getRtcUid(),
                room.getHostUid(),
                textureView);
    }

    /**
     * Renews only the joined primary that belongs to the session and only while it shows video or
     * an active host. Every earlier check returns false without calling the engine.
     */
    public boolean renewEnterToken(LiveEnterSession session) {
        String appId = SdkRuntime.INSTANCE.getTokenStore().getAppId();
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        if (TextUtils.isEmpty(session.getRtcChannel())
                || TextUtils.isEmpty(session.getRtcToken())) {
            return false;
        }
        if (!Objects.equals(SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId(), session.getRoomId())
                || !SdkRuntime.INSTANCE.getRtcEngine().isJoined()) {
            return false;
        }
        if (!SdkRuntime.INSTANCE.getRtcEngine().isRenderable()
                && !SdkRuntime.INSTANCE.getRtcEngine().isHostActiveNow()) {
            return false;
        }
        boolean renewed = SdkRuntime.INSTANCE.getRtcEngine().joinOrUpgrade(
                session.getRoomId(),
                session.getRtcChannel(),
                session.getRtcToken(),
                appId,
                session.getRtcUid(),
                session.getHostUid());
        // A failed renewal still reports true while the room keeps streaming, so the caller does
        // not tear down a working stream.
        if (!renewed && SdkRuntime.INSTANCE.getRtcEngine().isStreaming(session.getRoomId())) {
            LiveLogger.INSTANCE.warn(
                    TAG,
                    "renewEnterToken keep live stream room=" + session.getRoomId());
            return true;
        }
        LiveLogger.INSTANCE.infoTagged(
                TAG,
                "renewEnterToken room=" + session.getRoomId() + " renewed=" + renewed);
        return renewed;
    }

    /** Promote a warm secondary channel, or demote a stale primary and switch_sub onto the target. */
    public boolean settleDualChannel(LiveFeedRoom room) {
        // A null primary becomes "" only for the logged primaryBefore value.
        String primaryBefore = SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId();
        if (primaryBefore == null) {
            primaryBefore = "";
        }
        boolean promoted = false;
        // First promotion attempt happens only for an available room. The second attempt after
        // prepareSettle runs regardless, so activatePreloaded's primary fallback is still reached.
        if (isRoomAvailable(room)) {
            promoted = activatePreloaded(room);
        }
        // prepareSettle only queries the engine and records a keep event when another room is
        // streaming as primary. It leaves the engine unchanged.
        prepareSettle(room);
        if (!promoted) {
            promoted = activatePreloaded(room);
        }
        // Last resort when the target has an Ex channel while a different room is still primary:
        // demote that primary and promote the Ex channel.
        if (!promoted && !isRoomJoined(room.getRoomId())) {
            String stalePrimary = SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId();
            if (SdkRuntime.INSTANCE.getRtcEngine().isInExChannel(room.getRoomId())
                    && stalePrimary != null
                    && !Objects.equals(stalePrimary, room.getRoomId())) {
                LiveLogger.INSTANCE.infoTagged(
                        TAG,
                        "settleDualChannel stale primary=" + stalePrimary
                                + " target=" + room.getRoomId() + " \u2014 keep Ex + switch_sub");
                // The demotion stays in place even if promoteToExPrimary then returns false; promoted
                // stays false in that case.
                SdkRuntime.INSTANCE.getRtcEngine().leaveDefaultKeepEx();
                if (SdkRuntime.INSTANCE.getRtcEngine().promoteToExPrimary(room.getRoomId())) {
                    activeRoomId = room.getRoomId();
                    PlaybackPerfTracker.INSTANCE.recordPromoteSecondary(room.getRoomId(), true);
                    promoted = true;
                }
            }
        }
        // The primary is read twice after settling. The second read feeds the recorded flag for
        // whether the current primary is streaming.
        String primaryAfter = SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId();
        String secondary = SdkRuntime.INSTANCE.getRtcEngine().getSecondaryRoomId();
        String primaryForJoinCheck = SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId();
        PlaybackPerfTracker.INSTANCE.recordSettleEvent(
                "settle_dual_channel",
                room.getRoomId(),
                primaryAfter == null ? "" : primaryAfter,
                secondary == null ? "" : secondary,
                primaryForJoinCheck != null && isRoomJoined(primaryForJoinCheck),
                isRoomJoined(room.getRoomId()),
                "promoted=" + promoted + " primaryBefore=" + primaryBefore
                        + " warms=" + SdkRuntime.INSTANCE.getRtcEngine().getWarmCount());
        // true also covers a room that was not promoted but is already streaming.
        return promoted || isRoomJoined(room.getRoomId());
    }

    public void prepareSettle(LiveFeedRoom room) {
        String targetId = room.getRoomId();
        String primaryId = SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId();
        boolean targetInEx = SdkRuntime.INSTANCE.getRtcEngine().isRoomActive(targetId);
        // Acts only when a different room is primary and still streaming. The recorded true/false
        // pair states primary streaming and target not streaming.
        if (primaryId != null
                && !Objects.equals(primaryId, targetId)
                && SdkRuntime.INSTANCE.getRtcEngine().isStreaming(primaryId)) {
            LiveLogger.INSTANCE.infoTagged(
                    TAG,
                    "prepareSettle keep stale primary=" + primaryId
                            + " target=" + targetId
                            + " targetInEx=" + targetInEx
                            + " until physical target frame");
            String secondary = SdkRuntime.INSTANCE.getRtcEngine().getSecondaryRoomId();
            PlaybackPerfTracker.INSTANCE.recordSettleEvent(
                    "prepare_settle_keep",
                    targetId,
                    primaryId,
                    secondary == null ? "" : secondary,
                    true,
                    false,
                    "action=join_or_promote_ex targetInEx=" + targetInEx);
        }
    }

    /**
     * Returns true only after a successful in-place renewal. A started joinSession or a failed
     * guard returns false.
     */
    public boolean upgradeToRoom(LiveEnterSession session, boolean requirePrimaryOnTarget) {
        String appId = SdkRuntime.INSTANCE.getTokenStore().getAppId();
        if (TextUtils.isEmpty(appId)) {
            LiveLogger.INSTANCE.error(TAG, "agora appId missing on upgrade");
            return false;
        }
        if (TextUtils.isEmpty(session.getRtcChannel()) || TextUtils.isEmpty(session.getRtcToken())) {
            LiveLogger.INSTANCE.error(TAG, "upgrade missing channel/token room=" + session.getRoomId());
            return false;
        }
        // activeRoomId is written after the guards but before any engine call, so it names the
        // session even when the join later fails.
        activeRoomId = session.getRoomId();
        boolean samePrimary = Objects.equals(SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId(), session.getRoomId());
        boolean inPlace = false;
        // Renewal in place happens only when the caller requires it, the target is already primary
        // and the engine is joined. Every other case starts joinSession, and the method
        // returns false even though a join began.
        boolean sameRoomJoined = requirePrimaryOnTarget
                && samePrimary
                && SdkRuntime.INSTANCE.getRtcEngine().isJoined();
        if (sameRoomJoined) {
            inPlace = SdkRuntime.INSTANCE.getRtcEngine().joinOrUpgrade(
                    session.getRoomId(),
                    session.getRtcChannel(),
                    session.getRtcToken(),
                    appId,
                    session.getRtcUid(),
                    session.getHostUid());
        } else {
            SdkRuntime.INSTANCE.getRtcEngine().joinSession(
                    session.getRoomId(),
                    session.getRtcChannel(),
                    session.getRtcToken(),
                    appId,
                    session.getRtcUid(),
                    session.getHostUid());
        }
        LiveLogger.INSTANCE.infoTagged(
                TAG,
                "upgradeToRoom room=" + session.getRoomId()
                        + " inPlace=" + inPlace
                        + " sameRoomJoined=" + sameRoomJoined
                        + " sameRoom=" + samePrimary
                        + " renderable=" + SdkRuntime.INSTANCE.getRtcEngine().isRenderable()
                        + " warms=" + SdkRuntime.INSTANCE.getRtcEngine().getWarmCount()
                        + " hostUid=" + session.getHostUid());
        // The event records an empty secondary id, and the renderable and streaming state as read
        // after the join call.
        String primaryAfter = SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId();
        PlaybackPerfTracker.INSTANCE.recordSettleEvent(
                "upgrade_to_room",
                session.getRoomId(),
                primaryAfter == null ? "" : primaryAfter,
                "",
                SdkRuntime.INSTANCE.getRtcEngine().isRenderable(),
                SdkRuntime.INSTANCE.getRtcEngine().isStreaming(session.getRoomId()),
                "inPlace=" + inPlace + " sameRoomJoined=" + sameRoomJoined
                        + " warms=" + SdkRuntime.INSTANCE.getRtcEngine().getWarmCount());
        return inPlace;
    }

    /** 双路预载未成时，隐藏 slot→center 重绑恢复 primary（失败回退）。 */
    public boolean recoverDualFallback(
            LiveFeedRoom room,
            TextureView textureView) {
        // Recovery ladder, each step tried only if the previous one left the room neither
        // streaming nor prepared: plain rebind, soft rebind, Ex slot reset with a synthesized
        // frame, promotion, waiting on an active Ex, and finally a forced primary join.
        if (isRoomJoined(room.getRoomId()) || isRoomReady(room.getRoomId())) {
            attachTexture(room, textureView);
            return true;
        }
        attachTexture(room, textureView);
        if (isRoomJoined(room.getRoomId()) || isRoomReady(room.getRoomId())) {
            LiveLogger.INSTANCE.infoTagged(TAG, "dual_fallback soft_rebind_ok room=" + room.getRoomId());
            return true;
        }
        SdkRuntime sdk = SdkRuntime.INSTANCE;
        // The room uid is read once and gates the slot reset. A uid of 0 skips straight to
        // promotion.
        int uid = sdk.getRtcEngine().getRoomUid(room.getRoomId());
        if (sdk.getRtcEngine().isInExChannel(room.getRoomId()) && uid != 0) {
            sdk.getRtcEngine().resetExSlot(room.getRoomId());
            attachTexture(room, textureView);
            if (sdk.getRtcEngine().trySynthesizeFrame(room.getRoomId(), "dual_fallback")) {
                attachTexture(room, textureView);
                LiveLogger.INSTANCE.infoTagged(
                        TAG,
                        "dual_fallback synthesize_frame room=" + room.getRoomId() + " uid=" + uid);
                // After a synthesized frame the method returns whatever the checks give, possibly
                // false, without trying the later steps.
                return isRoomJoined(room.getRoomId()) || isRoomReady(room.getRoomId());
            }
        }
        // Reached when synthesis failed or was skipped. Promotion also covers a room already
        // joined as primary.
        if (activatePreloaded(room)) {
            PlaybackPerfTracker.INSTANCE.recordPlayerActivatePreload(room.getRoomId(), true);
            attachTexture(room, textureView);
            if (isRoomJoined(room.getRoomId()) || isRoomReady(room.getRoomId())) {
                LiveLogger.INSTANCE.infoTagged(
                        TAG, "dual_fallback soft_rebind_after_promote room=" + room.getRoomId());
                return true;
            }
        }
        // While the engine still holds the room active, returning false waits for a real frame
        // rather than forcing a primary join.
        if (sdk.getRtcEngine().isRoomActive(room.getRoomId())) {
            LiveLogger.INSTANCE.infoTagged(
                    TAG, "dual_fallback keep_ex_wait_frame room=" + room.getRoomId());
            PlaybackPerfTracker.INSTANCE.recordPlayPreview(room.getRoomId(), "dual_fallback_wait_physical_frame");
            return false;
        }
        LiveLogger.INSTANCE.infoTagged(
                TAG, "dual_fallback \u2192 forcePrimary room=" + room.getRoomId() + " reason=no_ex_slot");
        PlaybackPerfTracker.INSTANCE.recordPlayPreview(room.getRoomId(), "dual_fallback");
        // forcePrimary skips playPreview's shortcuts and leaves this room's Ex channel before
        // starting playback.
        playPreview(room, textureView, true);
        return isRoomJoined(room.getRoomId());
    }

    public void resetPrimary() {
        // Whatever room is primary is released, including a null id when there is none.
        SdkRuntime.INSTANCE.getRtcEngine().releaseRoom(
                SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId());
    }

    public void release() {
        // Clearing activeRoomId first means a later playPreview for the same room cannot take the
        // already-playing shortcut.
        activeRoomId = null;
        SdkRuntime.INSTANCE.getRtcEngine().leaveRoomEx(null);
    }

    /** 停止播放：释放 primary 与全部预载，并离开当前会话。 */
    public void stopPlayback() {
        // Order: the primary is released, then the field is cleared and Ex is left, then the
        // session stops.
        resetPrimary();
        release();
        SdkRuntime.INSTANCE.getRtcEngine().stopSessionPreservingEngine();
    }

    /** 抢主渲染焦点：之后的预览与落定以该房间为活动房间。 */
    public void claimRoomFocus(LiveFeedRoom room) {
        // Writes only the field. No engine call is made, so playback state is unchanged until the
        // next preview or settle.
        activeRoomId = room.getRoomId();
    }

    public void attachTexture(LiveFeedRoom room, TextureView textureView) {
        // A null texture is a no-op. Otherwise a bound engine gets a joining texture, the primary
        // room gets the preview view, and an active non-primary room gets a joining texture. Any
        // other room is left unbound.
        if (textureView == null) {
            return;
        }
        String roomId = room.getRoomId();
        if (SdkRuntime.INSTANCE.getRtcEngine().isRoomEngineBound(roomId)) {
            SdkRuntime.INSTANCE.getRtcEngine().bindJoiningTexture(roomId, textureView, false);
            return;
        }
        if (Objects.equals(SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId(), roomId)) {
            SdkRuntime.INSTANCE.getRtcEngine().attachPreviewView(textureView);
        } else if (SdkRuntime.INSTANCE.getRtcEngine().isRoomActive(roomId)) {
            SdkRuntime.INSTANCE.getRtcEngine().bindJoiningTexture(roomId, textureView, false);
        }
    }
}

/*
 * Immutable value that gathers the live host's visible state into one object: mode, overlay phase,
 * current room, playing flag, room capabilities, optional enter session, an in-place RTC upgrade
 * flag, optional error text, a switch generation count and a feed navigation context. Callers read
 * it through the public final fields or the getters, or flatten it with toMap, which nests the
 * capabilities map and the session map. equals and hashCode cover all ten fields in the same
 * order, so two snapshots built from equal values compare equal and hash alike.
 */
package app.live.coordinator;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * 直播宿主对外可见状态快照。
 *
 * @param mode 当前宿主模式
 * @param overlay 当前遮罩
 * @param roomId 当前真实房间
 * @param capabilities 当前能力
 * @param session 当前入房 session
 * @param rtcUpgradedInPlace 是否刚发生同房间 RTC 升级
 * @param errorMessage 错误文案
 * @param switchGeneration 切房代
 * @param feedNavContext feed 导航上下文
 */
public final class LiveContainerSnapshot {

    public final
    CoordinatorMode mode;

    public final
    CoordinatorPhase overlay;

    public final
    String roomId;

    public final
    boolean playing;

    public final
    LiveRoomCapabilities capabilities;

    /**
     * Nullable: the constructor leaves it unchecked, toMap stores null under the session key and
     * hashCode counts it as 0.
     */
    public final
    LiveEnterSession session;

    public final
    boolean rtcUpgradedInPlace;

    /**
     * Nullable like session; hashCode uses 0 for null and equals compares it null-safely.
     */
    public final
    String errorMessage;

    public final
    int switchGeneration;

    public final
    String feedNavContext;

    public
    LiveContainerSnapshot(CoordinatorMode mode, CoordinatorPhase overlay, String roomId, boolean playing, LiveRoomCapabilities capabilities, LiveEnterSession session, boolean rtcUpgradedInPlace, String errorMessage, int switchGeneration, String feedNavContext) {
        // Only mode, overlay, roomId, capabilities and feedNavContext are null-checked, and each
        // check throws before any field is assigned, so no half-built snapshot is returned.
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(overlay, "overlay");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(capabilities, "capabilities");
        Intrinsics.checkNotNullParameter(feedNavContext, "feedNavContext");
        this.mode = mode;
        this.overlay = overlay;
        this.roomId = roomId;
        this.playing = playing;
        this.capabilities = capabilities;
        this.session = session;
        this.rtcUpgradedInPlace = rtcUpgradedInPlace;
        this.errorMessage = errorMessage;
        this.switchGeneration = switchGeneration;
        this.feedNavContext = feedNavContext;
    }

    public
    CoordinatorMode getMode() {
        return this.mode;
    }

    public
    CoordinatorPhase getOverlay() {
        return this.overlay;
    }

    public
    String getRoomId() {
        return this.roomId;
    }

    public
    boolean isPlaying() {
        return this.playing;
    }

    public
    LiveRoomCapabilities getCapabilities() {
        return this.capabilities;
    }

    public
    LiveEnterSession getSession() {
        return this.session;
    }

    public
    boolean isRtcUpgradedInPlace() {
        return this.rtcUpgradedInPlace;
    }

    public
    String getErrorMessage() {
        return this.errorMessage;
    }

    public
    int getSwitchGeneration() {
        return this.switchGeneration;
    }

    public
    Map<String, Object> toMap() {
        // Resolved first so that a missing session becomes a null map value; the session key is
        // still present in the result.
        Map<String, Object> sessionMap = this.session != null ? this.session.toMap() : null;
        // Enums are stored by name(), primitives are boxed and nested values are converted with
        // their own toMap, so the map holds only strings, booleans, integers, maps and null; mode
        // and overlay, for example, end up as their constant names rather than enum objects.
        return MapsKt.mapOf(TuplesKt.to("mode", this.mode.name()), TuplesKt.to("overlay", this.overlay.name()), TuplesKt.to("roomId", this.roomId), TuplesKt.to("playing", Boolean.valueOf(this.playing)), TuplesKt.to("capabilities", this.capabilities.toMap()), TuplesKt.to("session", sessionMap), TuplesKt.to("rtcUpgradedInPlace", Boolean.valueOf(this.rtcUpgradedInPlace)), TuplesKt.to("errorMessage", this.errorMessage), TuplesKt.to("switchGeneration", Integer.valueOf(this.switchGeneration)), TuplesKt.to("feedNavContext", this.feedNavContext));
    }

    @Override
    public
    String toString() {
        return "LiveContainerSnapshot(mode=" + this.mode + ", overlay=" + this.overlay + ", roomId=" + this.roomId + ", playing=" + this.playing + ", capabilities=" + this.capabilities + ", session=" + this.session + ", rtcUpgradedInPlace=" + this.rtcUpgradedInPlace + ", errorMessage=" + this.errorMessage + ", switchGeneration=" + this.switchGeneration + ", feedNavContext=" + this.feedNavContext + ")";
    }

    @Override
    public
    int hashCode() {
        // A 31-multiplier fold over the fields in the same order that equals checks them, wrapping
        // on overflow; only session and errorMessage need null guards, matching the constructor's
        // checks.
        int hash = this.mode.hashCode() * 31;
        int hash2 = (hash + this.overlay.hashCode()) * 31;
        int hash3 = (hash2 + this.roomId.hashCode()) * 31;
        int hash4 = (hash3 + Boolean.hashCode(this.playing)) * 31;
        int hash5 = (hash4 + this.capabilities.hashCode()) * 31;
        LiveEnterSession session = this.session;
        int hash6 = (((((((hash5 + (session == null ? 0 : session.hashCode())) * 31) + Boolean.hashCode(this.rtcUpgradedInPlace)) * 31) + (this.errorMessage == null ? 0 : this.errorMessage.hashCode())) * 31) + Integer.hashCode(this.switchGeneration)) * 31;
        return hash6 + this.feedNavContext.hashCode();
    }

    @Override
    public
    boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveContainerSnapshot)) {
            return false;
        }
        LiveContainerSnapshot liveContainerSnapshot = (LiveContainerSnapshot) obj;
        // Enum constants are singletons, so a reference comparison is enough here and for overlay.
        if (this.mode != liveContainerSnapshot.mode) {
            return false;
        }
        if (this.overlay != liveContainerSnapshot.overlay) {
            return false;
        }
        // areEqual is null-safe, which matters for the nullable session and errorMessage compared
        // below.
        if (!Intrinsics.areEqual(this.roomId, liveContainerSnapshot.roomId)) {
            return false;
        }
        if (this.playing != liveContainerSnapshot.playing) {
            return false;
        }
        if (!Intrinsics.areEqual(this.capabilities, liveContainerSnapshot.capabilities)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.session, liveContainerSnapshot.session)) {
            return false;
        }
        if (this.rtcUpgradedInPlace != liveContainerSnapshot.rtcUpgradedInPlace) {
            return false;
        }
        if (!Intrinsics.areEqual(this.errorMessage, liveContainerSnapshot.errorMessage)) {
            return false;
        }
        if (this.switchGeneration != liveContainerSnapshot.switchGeneration) {
            return false;
        }
        if (!Intrinsics.areEqual(this.feedNavContext, liveContainerSnapshot.feedNavContext)) {
            return false;
        }
        return true;
    }
}

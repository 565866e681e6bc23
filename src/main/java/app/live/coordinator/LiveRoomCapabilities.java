/*
 * Immutable set of three permission flags for a room: chat, gift and share. Two shared presets,
 * NONE with all flags false and ALL with all flags true, are built in the static block and reached
 * through static getters or the COMPANION holder, whose getters forward to those static methods.
 * Value equality covers the three flags, so a new instance with all flags true equals ALL.
 */
package app.live.coordinator;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Map;

/**
 * 当前房间能力。
 *
 * @param chat 是否允许聊天
 * @param gift 是否允许礼物
 * @param share 是否允许分享
 */
public final class LiveRoomCapabilities {

    public final
    boolean chat;

    public final
    boolean gift;

    public final
    boolean share;

    public static final
    Presets COMPANION;

    public static final
    LiveRoomCapabilities NONE;

    public static final
    LiveRoomCapabilities ALL;

    public
    LiveRoomCapabilities() {
        // Passes mask 7, which sets bits 1, 2 and 4, so every flag takes its default false and the
        // three false arguments are ignored.
        this(false, false, false, 7, null);
    }

    public
    LiveRoomCapabilities(boolean chat, boolean gift, boolean share) {
        this.chat = chat;
        this.gift = gift;
        this.share = share;
    }

    public
    Map<String, Object> toMap() {
        return MapsKt.mapOf(TuplesKt.to("chat", Boolean.valueOf(this.chat)), TuplesKt.to("gift", Boolean.valueOf(this.gift)), TuplesKt.to("share", Boolean.valueOf(this.share)));
    }

    @Override
    public
    int hashCode() {
        // Same field order as equals; all-true gives ((h*31)+h)*31+h, where h is
        // Boolean.hashCode(true).
        return (((Boolean.hashCode(this.chat) * 31) + Boolean.hashCode(this.gift)) * 31) + Boolean.hashCode(this.share);
    }

    @Override
    public
    String toString() {
        return "LiveRoomCapabilities(chat=" + this.chat + ", gift=" + this.gift + ", share=" + this.share + ")";
    }

    @Override
    public
    boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveRoomCapabilities)) {
            return false;
        }
        LiveRoomCapabilities liveRoomCapabilities = (LiveRoomCapabilities) obj;
        if (this.chat != liveRoomCapabilities.chat) {
            return false;
        }
        if (this.gift != liveRoomCapabilities.gift) {
            return false;
        }
        if (this.share != liveRoomCapabilities.share) {
            return false;
        }
        return true;
    }

    public static final
    class Presets {
        public
        Presets(DefaultConstructorMarker marker) {
            this();
        }

        public
        Presets() {
        }

        public
        LiveRoomCapabilities getNone() {
            return LiveRoomCapabilities.getNone();
        }

        public
        LiveRoomCapabilities getAll() {
            return LiveRoomCapabilities.getAll();
        }
    }

    static {
        // Runs once when the class loads; the Presets getters read NONE and ALL only when called,
        // so creating COMPANION before them does no harm.
        COMPANION = new Presets(null);
        NONE = new LiveRoomCapabilities(false, false, false);
        ALL = new LiveRoomCapabilities(true, true, true);
    }

    public static
    LiveRoomCapabilities getAll() {
        return ALL;
    }

    public static
    LiveRoomCapabilities getNone() {
        return NONE;
    }

    // mask 中置位的参数取默认值 false
    public
    LiveRoomCapabilities(boolean chat, boolean gift, boolean share, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? false : chat, (mask & 2) != 0 ? false : gift, (mask & 4) != 0 ? false : share);
    }
}

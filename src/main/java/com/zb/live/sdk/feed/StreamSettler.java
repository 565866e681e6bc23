/*
 * Decides how a feed room gets onto the player and reports the outcome. settle first checks that
 * the room is playable and tries to promote it through the player's dual-channel path. It calls
 * settleRoom when the room is not yet ready and attaches the texture. It then reads the RTC
 * engine's primary room and session to log a perf event and build a Result. unsettledResult gives
 * the outcome for rooms that cannot play.
 */
package com.zb.live.sdk.feed;

import android.view.TextureView;

import app.live.coordinator.CoordinatorMode;
import live.feed.LiveFeedRoom;
import live.feed.PlaybackPerfTracker;
import app.live.LivePlayer;
import sdk.runtime.SdkRuntime;

import java.util.Objects;

/**
 * Settles a feed room onto the player: promotes a standby channel when possible,
 * otherwise starts the room, and reports the outcome.
 */
public final class StreamSettler {

  /**
   * Every settle call reads and drives this player; the class holds no other state.
   */
  public final LivePlayer player;

  public StreamSettler(LivePlayer player) {
    this.player = player;
  }

  /**
   * Immutable snapshot of one settle attempt; primaryRoomId is the RTC engine's primary room at
   * that moment, mapped to the empty string when the engine reports none.
   */
  public static final class Result {
    public final String roomId;
    public final boolean promoted;
    public final boolean primaryReady;
    public final String primaryRoomId;

    public Result(String roomId, boolean promoted, boolean primaryReady, String primaryRoomId) {
      this.roomId = roomId;
      this.promoted = promoted;
      this.primaryReady = primaryReady;
      this.primaryRoomId = primaryRoomId;
    }

    // Bit mask selects which arguments keep this result's values.
    public static Result copy$default(Result result, String roomId, boolean promoted, boolean primaryReady,
        String primaryRoomId, int mask, Object marker) {
      // Each set bit keeps the field from result, each clear bit takes the argument: mask 5 (bits
      // 1 and 4) keeps roomId and primaryReady and takes promoted and primaryRoomId from the
      // arguments; marker is not read.
      return result.copy(
          (mask & 1) != 0 ? result.roomId : roomId,
          (mask & 2) != 0 ? result.promoted : promoted,
          (mask & 4) != 0 ? result.primaryReady : primaryReady,
          (mask & 8) != 0 ? result.primaryRoomId : primaryRoomId);
    }

    public final Result copy(String roomId, boolean promoted, boolean primaryReady, String primaryRoomId) {
      return new Result(roomId, promoted, primaryReady, primaryRoomId);
    }

    public final boolean getPrimaryReady() {
      return primaryReady;
    }

    public final boolean getPromoted() {
      return promoted;
    }

    public final String getRoomId() {
      return roomId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Result)) {
        return false;
      }
      Result other = (Result) o;
      return Objects.equals(roomId, other.roomId)
          && promoted == other.promoted
          && primaryReady == other.primaryReady
          && Objects.equals(primaryRoomId, other.primaryRoomId);
    }

    @Override
    public int hashCode() {
      return ((roomId.hashCode() * 31 + Boolean.hashCode(promoted)) * 31 + Boolean.hashCode(primaryReady)) * 31
          + primaryRoomId.hashCode();
    }

    @Override
    public String toString() {
      return "Result(roomId=" + roomId + ", promoted=" + promoted + ", primaryReady=" + primaryReady
          + ", primaryRoomId=" + primaryRoomId + ")";
    }
  }

  public final Result unsettledResult(String roomId) {
    String primaryRoom = SdkRuntime.INSTANCE.getRtcEngine().getPrimaryRoomId();
    // Outcome for a room settle does not act on: neither promoted nor ready, with a null primary
    // room mapped to the empty string so the Result never holds null here.
    return new Result(roomId, false, false, primaryRoom == null ? "" : primaryRoom);
  }

  public final Result settle(LiveFeedRoom room, TextureView view, CoordinatorMode mode) {
    // A room that is not playable is reported without touching the player at all.
    if (!room.isPlayable()) {
      return unsettledResult(room.getRoomId());
    }
    // settleDualChannel reports whether a standby channel was promoted for this room; the texture
    // is bound right away only in that case and only when a view was given.
    boolean promoted = player.settleDualChannel(room);
    if (promoted && view != null) {
      player.attachTexture(room, view);
    }

    if (!player.isRoomReady(room.getRoomId())) {
      // The reason tells the player which path asked for the start: a promotion that is not ready
      // yet, a ROOM-mode settle, or a plain settle.
      String reason = promoted ? "settle_promote_pending" : mode == CoordinatorMode.ROOM ? "room_settle" : "settle";
      player.settleRoom(room, view, reason);
    }
    // Without promotion the texture is bound only once the room is joined; a promoted room was
    // already bound above.
    if (player.isRoomJoined(room.getRoomId()) && !promoted) {
      player.attachTexture(room, view);
    }

    SdkRuntime runtime = SdkRuntime.INSTANCE;
    String primaryRoom = runtime.getRtcEngine().getPrimaryRoomId();
    if (primaryRoom == null) {
      primaryRoom = "";
    }
    // Readiness is read after the settle steps above, so it reflects their effect on the player
    // rather than the state on entry.
    boolean primaryReady = player.isRoomJoined(room.getRoomId()) || player.isRoomReady(room.getRoomId());
    // joinPending only feeds the log text: true when this room is the engine's primary room, is
    // not yet ready, and the engine is joining or the player already treats it as its active room.
    boolean joinPending = primaryRoom.equals(room.getRoomId())
        && !primaryReady
        && (runtime.getRtcEngine().isJoining()
            || room.getRoomId().equals(player.getActiveRoomId()));
    String sessionId = runtime.getRtcEngine().rtcChannelId();
    // Mask 70 selects the defaults for the null/0 placeholder arguments.
    PlaybackPerfTracker.recordEvent$default(
        PlaybackPerfTracker.INSTANCE,
        "stream_settler",
        null,
        0,
        room.getRoomId(),
        primaryRoom,
        sessionId == null ? "" : sessionId,
        null,
        primaryReady,
        primaryReady,
        "promoted=" + promoted + " mode=" + mode + " joinPending=" + joinPending + " soft=1",
        70,
        null);
    return new Result(room.getRoomId(), promoted, primaryReady, primaryRoom);
  }
}

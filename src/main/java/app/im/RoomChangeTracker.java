/*
 * Reports whether a room and generation pair differs from the last one recorded. The first call
 * and any switch, including A->B->A, return true, while repeating the same pair returns false.
 */
package app.im;

import kotlin.jvm.internal.Intrinsics;

/**
 * 这里需要同时覆盖“相邻切房”与“A->B->A 重新进入”。
 */
public final class RoomChangeTracker {
    public String roomId;
    public Long generation;

    public final synchronized boolean recordRoom(String roomId, long generation) {
        if (Intrinsics.areEqual(roomId, this.roomId) && this.generation != null && generation == this.generation) {
            return false;
        }
        this.roomId = roomId;
        this.generation = generation;
        return true;
    }
}

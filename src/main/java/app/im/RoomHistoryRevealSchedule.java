/*
 * Holds the per-message reveal offsets and the completion offset, in milliseconds, produced by
 * RoomHistoryReveal.buildRevealSchedule, as a value type compared by content.
 */
package app.im;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class RoomHistoryRevealSchedule {
    public final List<Long> messageDelaysMs;

    public final long completionDelayMs;

    public RoomHistoryRevealSchedule(List<Long> messageDelaysMs, long completionDelayMs) {
        this.messageDelaysMs = messageDelaysMs;
        this.completionDelayMs = completionDelayMs;
    }

    public final long getCompletionDelayMs() {
        return this.completionDelayMs;
    }

    public final List<Long> getMessageDelaysMs() {
        return this.messageDelaysMs;
    }

    /**
     * The lists are compared element by element through their equals, so two schedules built from
     * the same count are equal.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RoomHistoryRevealSchedule)) {
            return false;
        }
        RoomHistoryRevealSchedule roomHistoryRevealSchedule = (RoomHistoryRevealSchedule)object;
        if (!Intrinsics.areEqual(this.messageDelaysMs, roomHistoryRevealSchedule.messageDelaysMs)) {
            return false;
        }
        if (this.completionDelayMs != roomHistoryRevealSchedule.completionDelayMs) {
            return false;
        }
        return true;
    }

    /**
     * Combines the list hash and the completion hash with factor 31, covering the same fields that
     * equals compares.
     */
    public int hashCode() {
        int listHash = this.messageDelaysMs.hashCode();
        int delayHash = Long.hashCode(this.completionDelayMs);
        return (31 * listHash) + delayHash;
    }

    public String toString() {
        return "RoomHistoryRevealSchedule(messageDelaysMs=" + this.messageDelaysMs + ", completionDelayMs=" + this.completionDelayMs + ")";
    }
}

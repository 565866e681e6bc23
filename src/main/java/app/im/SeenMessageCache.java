/*
 * Bounded record of per-room message keys, reporting whether each message is new or a repeat. A
 * LinkedHashSet keeps insertion order, so trimming removes the oldest keys first. markSeen is
 * synchronized, so the duplicate check, insertion and trimming happen as one step across threads.
 */
package app.im;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class SeenMessageCache {
    public final int capacity;
    public final LinkedHashSet<String> seenKeys;

    public SeenMessageCache(int capacity, int mask, DefaultConstructorMarker marker) {
        // Kotlin default-argument bridge: when bit 0 of mask is set, the capacity becomes 512.
        this((mask & 1) != 0 ? 512 : capacity);
    }

    public SeenMessageCache(int capacity) {
        this.capacity = capacity;
        this.seenKeys = new LinkedHashSet<>();
    }

    // Returns false when the message was already seen; evicts the oldest keys beyond capacity.
    public final synchronized boolean markSeen(String roomId, String messageId) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        // Blank ids are never stored and always count as new, so they are never reported as
        // duplicates.
        if (StringsKt.isBlank(messageId)) {
            return true;
        }
        String key = roomId + "|" + messageId;
        if (!this.seenKeys.add(key)) {
            return false;
        }
        // A capacity below 1 acts as 1, so capacity 0 keeps only the latest key. Each call adds at
        // most one key, so the loop removes at most one.
        while (this.seenKeys.size() > RangesKt.coerceAtLeast(this.capacity, 1)) {
            Iterator<String> it = this.seenKeys.iterator();
            Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
            it.next();
            it.remove();
        }
        return true;
    }
}

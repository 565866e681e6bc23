/*
 * Keeps the feed free of duplicate rooms and decides when to request the next page early. The
 * caller owns the set of seen ids and the count of consecutive pages that brought nothing new, and
 * passes both in on each call.
 */
package live.feed;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RoomMerger {
    public static final RoomMerger INSTANCE = new RoomMerger();

    /**
     * Keeps rooms whose id is non-blank and not yet in knownRoomIds and adds each kept id to that
     * set, so the set grows across calls and a second copy within one batch is dropped; order is
     * preserved.
     */
    public final List<LiveFeedRoom> filterNew(Set<String> knownRoomIds, List<LiveFeedRoom> incoming) {
        Intrinsics.checkNotNullParameter(knownRoomIds, "knownRoomIds");
        Intrinsics.checkNotNullParameter(incoming, "incoming");
        List<LiveFeedRoom> out = new ArrayList<>();
        for (LiveFeedRoom room : incoming) {
            if (!StringsKt.isBlank(room.getRoomId())) {
                if (knownRoomIds.add(room.getRoomId())) {
                    out.add(room);
                }
            }
        }
        return out;
    }

    /**
     * Prefetch only at newRoomCount 0, only while more pages exist and only while noNewStreak is below
     * 3.
     */
    public final boolean shouldPrefetch(int newRoomCount, boolean hasMore, int noNewStreak) {
        // For example, (0, true, 2) gives true and (0, true, 3) gives false.
        return newRoomCount == 0 && hasMore && noNewStreak < 3;
    }
}

/*
 * Holds one page of feed results: the parsed rooms, the pool token for the next recommend call,
 * the page number served and whether more pages follow. LiveFeedRepo builds it; callers read the
 * rooms and, for the recommend feed, pass poolToken back into the next fetch. Equality and hashing
 * compare all four fields.
 */
package live.feed;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class RecommendPage {
    public final List<LiveFeedRoom> rooms;
    /**
     * Empty for every feed except recommend; on a failed recommend call it echoes the token that
     * was sent.
     */
    public final String poolToken;
    /**
     * The page that produced rooms, which fetchFollowing may move past the requested one.
     */
    public final int page;
    /**
     * False after any failed call.
     */
    public final boolean hasMore;

    public RecommendPage(List<LiveFeedRoom> rooms, String poolToken, int page, boolean hasMore) {
        Intrinsics.checkNotNullParameter(rooms, "rooms");
        Intrinsics.checkNotNullParameter(poolToken, "poolToken");
        this.rooms = rooms;
        this.poolToken = poolToken;
        this.page = page;
        this.hasMore = hasMore;
    }

    public final List<LiveFeedRoom> getRooms() {
        return this.rooms;
    }

    public final String getPoolToken() {
        return this.poolToken;
    }

    public final int getPage() {
        return this.page;
    }

    public final boolean getHasMore() {
        return this.hasMore;
    }

    public final RecommendPage copy(List<LiveFeedRoom> rooms, String poolToken, int page, boolean hasMore) {
        Intrinsics.checkNotNullParameter(rooms, "rooms");
        Intrinsics.checkNotNullParameter(poolToken, "poolToken");
        return new RecommendPage(rooms, poolToken, page, hasMore);
    }

    /**
     * Bits 1, 2, 4 and 8 take rooms, poolToken, page and hasMore from the given page; mask 7
     * replaces only hasMore.
     */
    public static RecommendPage copy$default(RecommendPage recommendPage, List rooms, String poolToken, int page, boolean hasMore, int mask, Object marker) {
        if ((mask & 1) != 0) {
            rooms = recommendPage.rooms;
        }
        if ((mask & 2) != 0) {
            poolToken = recommendPage.poolToken;
        }
        if ((mask & 4) != 0) {
            page = recommendPage.page;
        }
        if ((mask & 8) != 0) {
            hasMore = recommendPage.hasMore;
        }
        return recommendPage.copy(rooms, poolToken, page, hasMore);
    }

    @Override
    public String toString() {
        return "RecommendPage(rooms=" + this.rooms + ", poolToken=" + this.poolToken + ", page=" + this.page + ", hasMore=" + this.hasMore + ")";
    }

    @Override
    public int hashCode() {
        return (((((this.rooms.hashCode() * 31) + this.poolToken.hashCode()) * 31) + Integer.hashCode(this.page)) * 31) + Boolean.hashCode(this.hasMore);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecommendPage)) {
            return false;
        }
        RecommendPage recommendPage = (RecommendPage) other;
        // Rooms compare by list equality, so element by element through LiveFeedRoom.equals.
        return Intrinsics.areEqual(this.rooms, recommendPage.rooms) && Intrinsics.areEqual(this.poolToken, recommendPage.poolToken) && this.page == recommendPage.page && this.hasMore == recommendPage.hasMore;
    }
}

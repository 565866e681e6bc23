package live.feed;

public final class ComparisonKt {

    /**
     * False while dragging or when tokenCurrent is false; otherwise pageIndex must equal currentIndex.
     */
    final public static boolean matches(boolean dragging, int pageIndex, int currentIndex, boolean tokenCurrent) {
        if (dragging || !tokenCurrent) {
            return false;
        }
        return pageIndex == currentIndex;
    }
}

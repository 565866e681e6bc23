package live.feed;

public final class Counter {

    public int count;

    public final int getCount() {
        return count;
    }

    public final void increment() {
        count++;
    }

    /**
     * Current only while not released and count has not been incremented since op was read.
     */
    public final boolean isCurrent(
        final int op,
        final boolean released) {
        if (released) {
            return false;
        }
        return op == count;
    }
}

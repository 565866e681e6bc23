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
     * Current only while not cancelled and count has not been incremented since token was read.
     */
    public final boolean isCurrent(
        final int token,
        final boolean cancelled) {
        if (cancelled) {
            return false;
        }
        return token == count;
    }
}

/*
 * Hands out increasing long tokens from one AtomicLong, callable from several threads without
 * locking because each step is a single atomic operation. nextToken takes one value.
 * nextJoinVersions takes two adjacent values in one step, so no other caller can obtain a value
 * between them.
 */
package sdk.runtime;

import java.util.concurrent.atomic.AtomicLong;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TokenCounter {
    public final AtomicLong counter;

    // Default-argument constructor: bit 0 of the mask selects a start of 0.
    public TokenCounter(long initial, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0L : initial);
    }

    public TokenCounter(long initial) {
        this.counter = new AtomicLong(initial);
    }

    public TokenCounter() { this(0L); }

    public final long nextToken() {
        return counter.incrementAndGet();
    }

    public final JoinVersions nextJoinVersions() {
        // getAndAdd claims both values at once. From a counter at 7 it returns 7 and leaves 9,
        // giving fence 8 and join 9, so join always equals fence plus one.
        long first = counter.getAndAdd(2L);
        return new JoinVersions(first + 1L, first + 2L);
    }

    public final JoinVersions nextVersions() { return nextJoinVersions(); }

    /**
     * Pair of adjacent tokens; getFenceVersion and getJoinVersion return the same fields as
     * getFence and getJoin.
     */
    public static final class JoinVersions {
        public final long fence;
        public final long join;

        public JoinVersions(long fence, long join) {
            this.fence = fence;
            this.join = join;
        }

        public final long getFence() {
            return fence;
        }

        public final long getJoin() {
            return join;
        }

        public final long getFenceVersion() { return fence; }
        public final long getJoinVersion() { return join; }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof JoinVersions)) return false;
            var that = (JoinVersions) other;
            if (this.fence != that.fence) return false;
            if (this.join != that.join) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Long.hashCode(this.fence);
            result = result * 31 + Long.hashCode(this.join);
            return result;
        }

        @Override
        public final String toString() {
            return "JoinVersions(" +
              "fence=" + this.fence + ", " +
              "join=" + this.join + ")";
        }
    }
}

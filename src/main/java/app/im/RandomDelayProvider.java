/*
 * Single shared Function1 that jitters a delay: invoke unboxes any Number to a long and returns a
 * random Long drawn from ThreadLocalRandom.
 */
package app.im;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomDelayProvider extends Lambda implements Function1 {
    public static final RandomDelayProvider INSTANCE = new RandomDelayProvider();

    public RandomDelayProvider() {
        super(1);
    }

    // Picks a delay between 80% and 120% of the given value.
    public final Long randomDelay(long delayMs) {
        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
        long lower = delayMs * 4;
        long divisor = 5;
        // The upper bound of nextLong is exclusive, hence the +1. For 1000 the range is 800 to
        // 1200 inclusive; integer division truncates, so 7 gives 5 to 8.
        return Long.valueOf(threadLocalRandom.nextLong(lower / divisor, ((delayMs * 6) / divisor) + 1));
    }

    @Override
    public Object invoke(Object o) {
        return randomDelay(((Number) o).longValue());
    }
}

/*
 * Holds one mutable value and offers compare-then-update operations that run under the holder's
 * lock. Equality is null-safe equals. Direct access to the public value field does not take that
 * lock.
 */
package api.client;

import kotlin.jvm.internal.Intrinsics;

public final class ValueHolder<T> {
    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public final synchronized boolean isValue(T candidate) {
        return Intrinsics.areEqual(this.value, candidate);
    }

    /**
     * Returns true only when the stored value actually changed.
     */
    public final synchronized boolean setIfChanged(T newValue) {
        if (Intrinsics.areEqual(this.value, newValue)) {
            return false;
        } else {
            this.value = newValue;
            return true;
        }
    }

    /**
     * Sets the value to null only when it equals expected, and reports whether it did.
     */
    public final synchronized boolean clearIfEquals(T expected) {
        if (Intrinsics.areEqual(this.value, expected)) {
            this.value = null;
            return true;
        } else {
            return false;
        }
    }
}

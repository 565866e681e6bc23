/*
 * Stores one value for a delegated property. setValue rejects null and keeps the value, and
 * getValue returns it or throws IllegalStateException naming the property while nothing is set.
 * thisRef is ignored.
 */
package delegates;

import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.KProperty;

/**
 * Property delegate holding a non-null value that must be set before it is read.
 */
public final class NotNullVar<T> implements ReadWriteProperty<Object, T> {

    /**
     * Null means unset; because the field is public, it can be assigned directly without the null
     * check.
     */
    public T value;

    public NotNullVar() {
    }

    @Override
    public T getValue(Object thisRef, KProperty<?> property) {
        Intrinsics.checkNotNullParameter(property, "property");
        T t = this.value;
        if (t != null) {
            return t;
        }
        throw new IllegalStateException("Property " + property.getName() + " should be initialized before get.");
    }

    @Override
    public void setValue(Object thisRef, KProperty<?> property, T value) {
        Intrinsics.checkNotNullParameter(property, "property");
        Intrinsics.checkNotNullParameter(value, "value");
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NotNullProperty(");
        T t = this.value;
        // Prints value= followed by the value once set, otherwise a not-initialized note.
        sb.append(t != null ? "value=" + t : "value not initialized yet");
        sb.append(')');
        return sb.toString();
    }
}

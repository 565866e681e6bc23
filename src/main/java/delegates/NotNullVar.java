package delegates;

import R4.l_2;

import Y4.i_2;

/**
 * Property delegate holding a non-null value that must be set before it is read.
 */
public final class NotNullVar<T> implements ReadWriteProperty<Object, T> {

    /**
     * A null value here means the property has not been set yet.
     */
    public T value;

    public NotNullVar() {
    }

    @Override
    public T getValue(Object thisRef, i_2<?> property) {
        l_2.f(property, "property");
        // Reading before any set throws IllegalStateException naming the property.
        T t = this.value;
        if (t != null) {
            return t;
        }
        throw new IllegalStateException("Property " + property.getName() + " should be initialized before get.");
    }

    @Override
    public void setValue(Object thisRef, i_2<?> property, T value) {
        l_2.f(property, "property");
        l_2.f(value, "value");
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NotNullProperty(");
        T t = this.value;
        // Unlike getValue, this does not throw while the value is unset.
        sb.append(t != null ? "value=" + t : "value not initialized yet");
        sb.append(')');
        return sb.toString();
    }
}

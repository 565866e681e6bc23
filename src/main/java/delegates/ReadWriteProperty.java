package delegates;

import kotlin.reflect.KProperty;

/**
 * Adds a setter to ReadOnlyProperty. getValue is redeclared with the same contract, so one object
 * can back both reads and writes of a property.
 */
public interface ReadWriteProperty<T, V> extends ReadOnlyProperty<T, V> {
    /**
     * Returns the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @return the property value.
     */
    @Override
    public V getValue(T thisRef, KProperty<?> property);

    /**
     * Sets the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @param value the value to set.
     */
    void setValue(T thisRef, KProperty<?> property, V value);
}

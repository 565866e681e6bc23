package delegates;

import Y4.i_2;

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
    public V getValue(T thisRef, i_2<?> property);

    /**
     * Sets the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @param value the value to set.
     */
    void setValue(T thisRef, i_2<?> property, V value);
}

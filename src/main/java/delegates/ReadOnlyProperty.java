package delegates;

import kotlin.reflect.KProperty;

/**
 * Read accessor for a delegated property. thisRef is the owning object and property supplies its
 * metadata.
 */
public interface ReadOnlyProperty<T, V> {
    /**
     * Returns the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @return the property value.
     */
    public V getValue(T thisRef, KProperty<?> property);

}

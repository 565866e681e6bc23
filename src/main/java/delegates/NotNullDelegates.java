/*
 * Hands out a new, unset NotNullVar on each notNullDelegate call; the singleton holds no state.
 */
package delegates;

/**
 * Creates property delegates.
 */
public final class NotNullDelegates {

    public static final NotNullDelegates INSTANCE = new NotNullDelegates();

    public final <T> ReadWriteProperty<Object, T> notNullDelegate() {
        return new NotNullVar<>();
    }
}

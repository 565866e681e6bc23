package app.rtc;

/**
 * Small helper for int -> boolean conversion.
 */
public final class IntBools {

    public static boolean toBoolean(int value) {
        // Any nonzero value, negative included, maps to true; only zero maps to false.
        return value != 0;
    }
}

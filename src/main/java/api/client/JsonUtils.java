/*
 * Deep-copies JSON objects and arrays, recursing into nested values and rewriting whole numbers
 * that a double cannot hold exactly as decimal strings. Nulls, integers, fractions and other
 * values pass through unchanged.
 */
package api.client;

import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
    public static final JsonUtils INSTANCE = new JsonUtils();
    /**
     * 2^53 - 1: every whole number within ±this value is exact as a double.
     */
    private static final long MAX_SAFE_INTEGER = 9007199254740991L;
    private static final long MIN_SAFE_INTEGER = -9007199254740991L;

    public final JSONObject copyOrEmpty(JSONObject source) {
        // Null input gives a new empty object rather than throwing.
        return source == null ? new JSONObject() : deepCopy(source);
    }

    public final JSONArray copyArray(JSONArray source) {
        JSONArray copy = new JSONArray();
        int index = 0;

        for(int length = source.length(); index < length; ++index) {
            copy.put(normalizeValue(source.opt(index)));
        }

        return copy;
    }

    public final JSONObject deepCopy(JSONObject source) {
        try {
            JSONObject copy = new JSONObject();
            Iterator<String> keys = source.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                copy.put(key, normalizeValue(source.opt(key)));
            }

            return copy;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final Object normalizeValue(Object value) {
        // Java null and JSONObject.NULL are returned as they are.
        if (value != null && !Intrinsics.areEqual(value, JSONObject.NULL)) {
            if (value instanceof JSONObject) {
                return deepCopy((JSONObject)value);
            } else if (value instanceof JSONArray) {
                return copyArray((JSONArray)value);
            } else if (value instanceof Long) {
                // Example: 9007199254740992L becomes "9007199254740992", while 42L stays a Long.
                return normalizeLong(((Number)value).longValue());
            } else if (value instanceof Integer) {
                // An int always lies within the safe range, so it is kept.
                return value;
            } else if (value instanceof Double) {
                return normalizeDouble(((Number)value).doubleValue());
            } else if (value instanceof Float) {
                // The float is widened to double and then follows the double rules.
                return normalizeDouble(((Number)value).floatValue());
            } else {
                return value;
            }
        } else {
            return value;
        }
    }

    // Whole numbers outside +/-(2^53 - 1) are returned as strings.
    public final Object normalizeLong(long value) {
        return value <= MAX_SAFE_INTEGER && value >= MIN_SAFE_INTEGER ? value : String.valueOf(value);
    }

    public final Object normalizeDouble(double value) {
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            // Example: 2.5 and 3.0 are kept, while 1e20 is whole and out of range, so it becomes
            // "100000000000000000000".
            return value % 1.0D == 0.0D ? (value <= MAX_SAFE_INTEGER && value >= MIN_SAFE_INTEGER ? value : new BigDecimal(value).toPlainString()) : value;
        } else {
            // NaN and infinities are returned unchanged.
            return value;
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

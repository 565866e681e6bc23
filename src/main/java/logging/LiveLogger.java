/*
 * Writes tagged messages to Android `Log` and turns arbitrary values into readable text. Each log
 * method checks that `tag` and `message` are non-null. Most of them return early while the shared
 * `enabled` flag is off. `error` always logs, but drops the throwable when disabled. Values pass
 * through `safeFormat`, which calls `format` and uses a placeholder if formatting throws. `format`
 * recurses into collection elements through `formatItem`. Static `$default` helpers and short
 * aliases forward to the main methods.
 */
package logging;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveLogger {

    /**
     * The formatting code reaches instance methods through this shared object; `instance` below is
     * the same object.
     */
    public static final LiveLogger INSTANCE = new LiveLogger();
    public static final LiveLogger instance = INSTANCE;

    /**
     * `volatile` makes a change from `setEnabled` on one thread visible to logging on other
     * threads. It starts `false`, so only `error` writes anything until logging is turned on.
     */
    public static volatile boolean enabled = false;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static void debug(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (!enabled) {
            return;
        }
        // For example, tag `Auth` and message `ok` log `[Auth] ok` under the fixed tag `LiveSDK`.
        Log.d("LiveSDK", safeFormat("[" + tag + "] " + message));
    }

    public static void info(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (!enabled) {
            return;
        }
        // Unlike the other levels, `info` uses the caller's tag as the Android tag and adds no
        // prefix.
        Log.i(tag, safeFormat(message));
    }

    public static void infoTagged(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (!enabled) {
            return;
        }
        Log.i("LiveSDK", safeFormat("[" + tag + "] " + message));
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (!enabled) {
            return;
        }
        Log.w("LiveSDK", formatWithCauses(tag, message, throwable));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        // With logging off, only `[tag] message` is written, with no cause chain.
        Log.e("LiveSDK", formatWithCauses(tag, message, enabled ? throwable : null));
    }

    public void logHttpRequest(String method, String url, Object query, Object body) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(url, "url");
        if (!enabled) {
            return;
        }
        // Null `query` and `body` print as `null`, because `format` maps null to that text.
        Log.d(
                "LiveSDK.HTTP",
                "\u2192 " + method + " " + safeFormat(url) + "\nquery=" + safeFormat(query) + "\nbody=" + safeFormat(body));
    }

    public void logHttpResponse(int code, String method, String url, Object response, long durationMs) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(url, "url");
        if (!enabled) {
            return;
        }
        Log.d(
                "LiveSDK.HTTP",
                "\u2190 " + code + " " + method + " " + safeFormat(url)
                        + (durationMs >= 0 ? " " + durationMs + "ms" : "")
                        + "\nresponse=" + safeFormat(response));
    }

    public void logHttpError(Integer statusCode, String method, String url, String error, Object response, long durationMs) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(url, "url");
        if (!enabled) {
            return;
        }
        // A missing status or error prints as `-`.
        String statusLabel = statusCode != null ? statusCode.toString() : "-";
        String durationLabel = (durationMs >= 0) ? " " + durationMs + "ms" : "";
        Log.e(
                "LiveSDK.HTTP",
                "\u2715 " + statusLabel + " " + method + " " + safeFormat(url) + durationLabel
                        + "\nerror=" + (error != null ? error : "-")
                        + "\nresponse=" + safeFormat(response));
    }

    // Appends up to four entries of the cause chain to the formatted message.
    public static String formatWithCauses(String tag, String message, Throwable throwable) {
        String base = safeFormat("[" + tag + "] " + message);
        if (throwable == null) {
            return base;
        }
        List<String> causes = CollectionsKt.createListBuilder();
        Throwable cursor = throwable;
        int depth = 0;
        // The depth limit stops at four entries, so deeper causes and cyclic cause chains are cut
        // off. For example, an `IOException("timeout")` caused by an `IllegalStateException("")`
        // gives `(IOException: timeout <- IllegalStateException)`.
        while (cursor != null && depth < 4) {
            String detail = cursor.getMessage();
            // When the message is blank, the entry is the simple class name alone.
            if (detail != null && StringsKt.isBlank(detail)) {
                detail = null;
            }
            causes.add(detail == null ? cursor.getClass().getSimpleName() : cursor.getClass().getSimpleName() + ": " + detail);
            cursor = cursor.getCause();
            depth++;
        }
        String chain = CollectionsKt.joinToString(CollectionsKt.build(causes), " <- ", "", "", -1, "...", null);
        // The chain can be blank, for example when an anonymous exception class with a blank
        // message has an empty simple name.
        if (StringsKt.isBlank(chain)) {
            return base;
        }
        return base + " (" + chain + ")";
    }

    // Falls back to a placeholder when formatting the value throws.
    public static String safeFormat(Object value) {
        try {
            return INSTANCE.format(value);
        } catch (Throwable throwable) {
            return "<unprintable>";
        }
    }

    public String format(Object value) {
        // The `JSONObject.NULL` sentinel also prints as `null`.
        if (value == null || Intrinsics.areEqual(value, JSONObject.NULL)) {
            return "null";
        }
        // The checks run in order and the first match wins; anything unmatched falls back to
        // `toString`.
        if (value instanceof JSONObject) {
            return formatJsonObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return formatJsonArray((JSONArray) value);
        }
        if (value instanceof Map) {
            return formatMap((Map<?, ?>) value);
        }
        if (value instanceof Iterable) {
            Iterable<?> iterable = (Iterable<?>) value;
            // Elements are formatted recursively, so `[1, null, "a"]` gives `[1, null, a]`.
            return CollectionsKt.joinToString(iterable, ", ", "[", "]", -1, "...", LiveLogger::formatItem);
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        Class<?> clazz = value.getClass();
        // Reflection covers arrays of any element type, primitives included, which would otherwise
        // print as type and hash text.
        if (clazz.isArray()) {
            return formatArray(value);
        }
        return value.toString();
    }

    private static String formatItem(Object item) {
        return INSTANCE.format(item);
    }

    public String formatMap(Map<?, ?> map) {
        return CollectionsKt.joinToString(
                map.entrySet(),
                ", ",
                "{",
                "}",
                -1,
                "...",
                entry -> {
                    Intrinsics.checkNotNullParameter(entry, "<name for destructuring parameter 0>");
                    Object key = entry.getKey();
                    Object mapValue = entry.getValue();
                    // A null key prints as an empty string, so a map with null key and value 1
                    // gives `{=1}`.
                    String keyText = key != null ? key.toString() : null;
                    String safeKey = keyText == null ? "" : keyText;
                    return safeKey + "=" + formatItem(mapValue);
                });
    }

    public String formatArray(Object array) {
        return CollectionsKt.joinToString(
                RangesKt.until(0, Array.getLength(array)),
                ", ",
                "[",
                "]",
                -1,
                "...",
                index -> formatItem(Array.get(array, index)));
    }

    public String formatJsonObject(JSONObject json) {
        // Uses the JSON library's compact text, so nested values skip this class's formatting.
        String text = json.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        return text;
    }

    public String formatJsonArray(JSONArray json) {
        String text = json.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        return text;
    }

    /**
     * Mask bit 4 means the throwable was not supplied, so null is passed instead.
     */
    public static void warn$default(LiveLogger logger, String tag, String message, Throwable error, int mask, Object marker) {
        if ((mask & 4) != 0) {
            error = null;
        }
        logger.warn(tag, message, error);
    }

    public static void error(LiveLogger logger, String tag, String message, Throwable error, int mask, Object marker) {
        if ((mask & 4) != 0) {
            error = null;
        }
        logger.error(tag, message, error);
    }

    /**
     * Bit 4 drops `query` and bit 8 drops `body`, so mask 12 sends both as null.
     */
    public static void logHttpRequest$default(LiveLogger logger, String method, String url, Object query, Object body, int mask, Object marker) {
        if ((mask & 4) != 0) {
            query = null;
        }
        if ((mask & 8) != 0) {
            body = null;
        }
        logger.logHttpRequest(method, url, query, body);
    }

    public static void warn(String tag, String message) {
        warn(tag, message, null);
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    /**
     * Forwards to `infoTagged`, so this logs under `LiveSDK` with a `[tag]` prefix, unlike `info`.
     */
    public static void i(String tag, String message) {
        infoTagged(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        warn(tag, message, throwable);
    }
}

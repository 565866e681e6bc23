package app.rtc;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

/**
 * Shared log gate for RTC code: info and warning logs, and error stack traces, are emitted only
 * when enabled.
 */
public final class RtcLog {
    public static final RtcLog INSTANCE = new RtcLog();
    /**
     * Volatile so a change from one thread is seen by logging threads; static, so it applies to
     * every instance.
     */
    public static volatile boolean enabled;

    /** Sets whether info and warning logs, and error stack traces, should be emitted. */
    public void setEnabled(boolean value) {
        // Writes the shared static flag.
        enabled = value;
    }

    public void logWarning(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (!enabled) {
            return;
        }
        Log.w("LiveSDK.RTC", msg);
    }

    public void logError(String msg, Throwable throwable) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        // Errors are always logged; the stack trace is attached only when enabled and a throwable
        // is given.
        if (!enabled || throwable == null) {
            Log.e("LiveSDK.RTC", msg);
            return;
        }
        Log.e("LiveSDK.RTC", msg, throwable);
    }

    public void logInfo(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (!enabled) {
            return;
        }
        Log.i("LiveSDK.RTC", msg);
    }

    /**
     * Bit 2 in mask means the throwable argument was omitted and is treated as null.
     */
    public static /* synthetic */ void logError$default(RtcLog rtcLog, String message, Throwable throwable, int mask, Object handler) {
        if ((mask & 2) != 0) {
            throwable = null;
        }
        rtcLog.logError(message, throwable);
    }
}

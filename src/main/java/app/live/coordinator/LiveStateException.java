/*
 * Runtime exception that pairs a numeric error code with a required message; getMessage returns
 * the stored field.
 */
package app.live.coordinator;

import kotlin.jvm.internal.Intrinsics;

/**
 * 直播业务状态异常。
 *
 * @param code 错误码
 * @param message 错误文案
 */
public final class LiveStateException extends IllegalStateException {

    public final int code;
    public final String message;

    public LiveStateException(int code, String message) {
        // The super call has to come first, so the message reaches the superclass before the null
        // check can throw.
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}

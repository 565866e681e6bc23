/*
 * Carries an API failure: a reply code or HTTP-derived code, its message, and the HTTP status,
 * which is 0 when unknown. It is a checked exception, so ApiClient throws it through its rethrow
 * helper.
 */
package api.client;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ApiException extends Exception {
    public final int code;
    public final String message;
    public final int httpStatus;

    public ApiException(int code, String message, int httpStatus, int mask, DefaultConstructorMarker marker) {
        // Mask bit 4 means httpStatus was left out and sets it to 0.
        this(code, message, (mask & 4) != 0 ? 0 : httpStatus);
    }

    public ApiException(int code, String message) { this(code, message, 0); }

    public ApiException(int code, String message, int httpStatus) {
        super(message);
        this.code = code;
        this.message = message;
        this.httpStatus = httpStatus;
    }

    public final int getCode() {
        return this.code;
    }

    public final int getHttpStatus() {
        return this.httpStatus;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}

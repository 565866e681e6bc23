/*
 * Sends JSON requests and multipart file uploads over HTTP and turns the JSON replies into objects
 * or ApiException failures. Each call runs the beforeRequest hook and builds its URL from the
 * baseUrl provider, which is read again every time. It adds a bearer token when auth is set,
 * reports the exchange to LiveLogger and parses the reply. request returns the whole reply tagged
 * with _httpStatus, while get, post and upload pass it through unwrapData and keep only its data.
 * Plain requests use client, and uploads use uploadClient, which is derived from client.
 */
package api.client;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import logging.LiveLogger;

public final class ApiClient {
    /**
     * Invoked on every request, so the base URL may change between calls.
     */
    public final Function0<String> baseUrl;
    /**
     * May return null or blank text, in which case no Authorization header is sent.
     */
    public final Function0<String> tokenProvider;
    /**
     * Optional. When null, a 401 reply is parsed like any other reply and never triggers a retry.
     */
    public final Function0<Unit> onUnauthorized;
    /**
     * Optional hook that runs before each request or upload builds its URL.
     */
    public final Function0<Unit> beforeRequest;
    public final MediaType jsonMediaType;
    public final OkHttpClient client;
    public final OkHttpClient uploadClient;

    public ApiClient(Function0<String> baseUrlProvider, Function0<String> tokenProvider, Function0<Unit> onUnauthorized,
            Function0<Unit> beforeRequest)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        this.baseUrl = baseUrlProvider;
        this.tokenProvider = tokenProvider;
        this.onUnauthorized = onUnauthorized;
        this.beforeRequest = beforeRequest;
        this.jsonMediaType = MediaType.Companion.get("application/json; charset=utf-8");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // The 35-second call timeout bounds the whole exchange, including connecting, writing and
        // reading, so a slow but steady reply still fails when it runs out.
        this.client = builder.connectTimeout(15L, unit).readTimeout(30L, unit).writeTimeout(30L, unit)
                .callTimeout(35L, unit).build();
        // Uploads share the client's setup but allow longer reads, writes and calls.
        this.uploadClient = this.client.newBuilder().readTimeout(90L, unit).writeTimeout(90L, unit)
                .callTimeout(120L, unit).build();
    }

    // Kotlin default-argument bridge for get.
    public static JSONObject get$default(ApiClient client, String path, JSONObject query, boolean auth, int mask, Object marker) {
        // Bit 2 stands for the second parameter (query) and bit 4 for the third (auth). A set bit
        // means the caller left that argument out.
        if ((mask & 2) != 0) {
            query = null;
        }

        if ((mask & 4) != 0) {
            auth = true;
        }

        return client.get(path, query, auth);
    }

    // Kotlin default-argument bridge for request.
    public static JSONObject request$default(ApiClient client, String method, String path, JSONObject query, JSONObject body, boolean auth, boolean retried, int mask, Object marker) {
        // Bits 4, 8, 16 and 32 map to query, body, auth and retried. get and post pass 32, so only
        // retried falls back to false, and their own query, body and auth are kept.
        if ((mask & 4) != 0) {
            query = null;
        }

        if ((mask & 8) != 0) {
            body = null;
        }

        if ((mask & 16) != 0) {
            auth = true;
        }

        if ((mask & 32) != 0) {
            retried = false;
        }

        return client.request(method, path, query, body, auth, retried);
    }

    public final String buildUrl(String path, JSONObject query) {
        // Slashes at the join are collapsed to one: base "h/api//" with path "/users" gives
        // "h/api/users".
        String url = StringsKt.trimEnd(this.baseUrl.invoke(), '/') + '/' + StringsKt.trimStart(path, '/');
        // The joined URL is parsed only when there are query parameters. Without them it is
        // returned as joined, unparsed.
        if (query != null && query.length() != 0) {
            HttpUrl.Builder urlBuilder = HttpUrl.Companion.get(url).newBuilder();
            Iterator<String> keys = query.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                Object value = query.opt(key);
                // Null and JSONObject.NULL values are dropped rather than sent as the text "null".
                // Other values go through toString, so a nested object is sent as its JSON text.
                if (value != null && !Intrinsics.areEqual(value, JSONObject.NULL)) {
                    urlBuilder.addQueryParameter(key, value.toString());
                }
            }

            url = urlBuilder.build().toString();
        }

        return url;
    }

    public final JSONObject get(String path, JSONObject query, boolean auth) {
        // Goes through the full request path, including the single retry on 401, then keeps only
        // the data part or throws ApiException.
        return this.unwrapData(request$default(this, "GET", path, query, null, auth, false, 32, null));
    }

    public final void clearConnections() {
        // uploadClient was made from this client with newBuilder, so it shares this dispatcher and
        // connection pool, and running uploads are cancelled too.
        this.client.dispatcher().cancelAll();
        this.client.connectionPool().evictAll();
    }

    public final JSONObject post(String path, JSONObject body, boolean auth) {
        return this.unwrapData(request$default(this, "POST", path, null, body, auth, false, 32, null));
    }

    public final JSONObject upload(String path, File file, String purpose, String contentType, boolean auth) {
        try {
            Function0<Unit> beforeRequest = this.beforeRequest;
            if (beforeRequest != null) {
                beforeRequest.invoke();
            }

            String url = this.buildUrl(path, null);
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.Companion.create(file, MediaType.Companion.get(contentType)));
            // The purpose part is sent only when it has non-blank text. The log entry still
            // records a null purpose as "".
            if (purpose != null && !StringsKt.isBlank(purpose)) {
                multipartBuilder.addFormDataPart("purpose", purpose);
            }

            MultipartBody multipartBody = multipartBuilder.build();
            Request.Builder requestBuilder = (new Request.Builder()).url(url).post(multipartBody);
            if (auth) {
                String token = this.tokenProvider.invoke();
                if (token != null && !StringsKt.isBlank(token)) {
                    requestBuilder.addHeader("Authorization", "Bearer " + token);
                }
            }

            // Describes the upload for the log entry only. None of it is sent to the server.
            JSONObject uploadInfo = (new JSONObject())
                    .put("purpose", purpose == null ? "" : purpose)
                    .put("file_name", file.getName())
                    .put("size", file.length())
                    .put("content_type", contentType);

            LiveLogger logger = LiveLogger.INSTANCE;
            LiveLogger.logHttpRequest$default(logger, "POST", url, null, uploadInfo, 4, null);
            long startedAt = System.currentTimeMillis();

            try {
                // Uploads never retry on 401, and onUnauthorized is not called on this path.
                Response response = this.uploadClient.newCall(requestBuilder.build()).execute();
                Throwable failure = null;
                try {
                    ResponseBody responseBody = response.body();
                    String text;
                    if (responseBody != null) {
                        text = responseBody.string();
                    } else {
                        text = null;
                    }

                    if (text == null) {
                        text = "";
                    }

                    long elapsed = System.currentTimeMillis() - startedAt;
                    // A blank body fails even when the status is 2xx.
                    if (StringsKt.isBlank(text)) {
                        logger.logHttpError(response.code(), "POST", url, "empty body", null, elapsed);
                        throw new ApiException(response.code(), "empty body", response.code());
                    }

                    JSONObject json;
                    try {
                        json = new JSONObject(text);
                    } catch (Exception e) {
                        logger.logHttpError(response.code(), "POST", url, "invalid json", text, elapsed);
                        throw new ApiException(response.code(), "invalid json", response.code());
                    }

                    // This check only picks which log call runs. A missing code counts as 0 on a
                    // 2xx status and as the status otherwise, so a 500 reply without code is
                    // logged as an error. Any throw comes from unwrapData below.
                    if (json.optInt("code", response.isSuccessful() ? 0 : response.code()) != 0) {
                        logger.logHttpError(response.code(), "POST", url, json.optString("message", "request failed"), json, elapsed);
                    } else {
                        logger.logHttpResponse(response.code(), "POST", url, json, elapsed);
                    }

                    // The status is added before unwrapping so that a reply without code can still
                    // fail on its HTTP status.
                    return this.unwrapData(json.put("_httpStatus", response.code()));
                } catch (Throwable thrown) {
                    failure = thrown;
                    throw thrown;
                } finally {
                    // Kotlin's closeFinally closes the response whether parsing returned or threw.
                    // When a failure is in flight, a close error is attached to it as suppressed.
                    CloseableKt.closeFinally(response, failure);
                }
            } catch (ApiException e) {
                // ApiException was already logged above, so it passes on without a second log
                // entry.
                throw e;
            } catch (Exception e) {
                // Network and I/O failures get one log entry with no status, then propagate
                // unchanged.
                long elapsed = System.currentTimeMillis() - startedAt;
                logger.logHttpError(null, "POST", url, e.getMessage(), null, elapsed);
                throw e;
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions such as ApiException and IOException leave a method that
            // declares none.
            throw rethrow(thrown);
        }
    }

    /**
     * Entry point without the retried flag. It starts a fresh call that may still retry once on
     * 401.
     */
    public final JSONObject request(String method, String path, JSONObject query, JSONObject body, boolean auth) { return request(method, path, query, body, auth, false); }

    public final JSONObject request(String method, String path, JSONObject query, JSONObject body, boolean auth, boolean retried) {
        try {
            Function0<Unit> beforeRequest = this.beforeRequest;
            if (beforeRequest != null) {
                beforeRequest.invoke();
            }

            String url = this.buildUrl(path, query);
            Request.Builder requestBuilder = (new Request.Builder()).url(url);
            if (auth) {
                String token = this.tokenProvider.invoke();
                if (token != null && !StringsKt.isBlank(token)) {
                    requestBuilder.addHeader("Authorization", "Bearer " + token);
                }
            }

            // Locale.ROOT keeps upper-casing the same under any default locale, so "get" and "Get"
            // both match.
            String upperMethod = method.toUpperCase(Locale.ROOT);
            switch (upperMethod) {
                case "GET":
                    requestBuilder.method("GET", null);
                    break;
                case "PUT":
                case "POST":
                case "PATCH": {
                    // These methods always send a body, "{}" when none is given, because OkHttp
                    // rejects them without one.
                    String json = (body == null ? new JSONObject() : body).toString();
                    requestBuilder.method(upperMethod, RequestBody.Companion.create(json, this.jsonMediaType));
                    break;
                }
                case "DELETE":
                    // A null or empty body sends DELETE with no body at all.
                    if (body != null && body.length() > 0) {
                        String json = body.toString();
                        requestBuilder.method("DELETE", RequestBody.Companion.create(json, this.jsonMediaType));
                    } else {
                        requestBuilder.method("DELETE", null);
                    }
                    break;
                default:
                    // Thrown before the inner try, so an unknown method is not logged. It reaches
                    // the caller through the outer catch.
                    throw new IllegalStateException("unsupported method " + method);
            }

            LiveLogger logger = LiveLogger.INSTANCE;
            logger.logHttpRequest(upperMethod, url, query, body);
            long startedAt = System.currentTimeMillis();

            try {
                Response response = this.client.newCall(requestBuilder.build()).execute();
                Throwable failure = null;
                try {
                    ResponseBody responseBody = response.body();
                    String text;
                    if (responseBody != null) {
                        text = responseBody.string();
                    } else {
                        text = null;
                    }

                    String bodyText = text == null ? "" : text;
                    long elapsed = System.currentTimeMillis() - startedAt;
                    int status = response.code();

                    // On 401 let the owner refresh credentials, then retry once.
                    if (status == 401 && auth && !retried && this.onUnauthorized != null) {
                        logger.logHttpError(401, upperMethod, url, "unauthorized", bodyText, elapsed);
                        this.onUnauthorized.invoke();
                        // The retry passes retried as true, so a second 401 falls through to
                        // normal parsing and there is at most one retry. URL and headers are
                        // rebuilt, so a token refreshed by onUnauthorized is picked up.
                        return this.request(method, path, query, body, auth, true);
                    }

                    if (StringsKt.isBlank(bodyText)) {
                        logger.logHttpError(response.code(), upperMethod, url, "empty body", null, elapsed);
                        throw new ApiException(response.code(), "empty body", response.code());
                    }

                    JSONObject json;
                    try {
                        json = new JSONObject(bodyText);
                    } catch (Exception e) {
                        logger.logHttpError(response.code(), upperMethod, url, "invalid json", bodyText, elapsed);
                        throw new ApiException(response.code(), "invalid json", response.code());
                    }

                    // Unlike upload, a nonzero code here is only logged and not thrown. The caller
                    // gets the reply and may pass it to unwrapData.
                    if (json.optInt("code", response.isSuccessful() ? 0 : response.code()) != 0) {
                        logger.logHttpError(response.code(), upperMethod, url, json.optString("message", "request failed"), json, elapsed);
                    } else {
                        logger.logHttpResponse(response.code(), upperMethod, url, json, elapsed);
                    }

                    // Stores the HTTP status so unwrapData can use it when code is missing. This
                    // overwrites any _httpStatus key the server sent.
                    return json.put("_httpStatus", response.code());
                } catch (Throwable thrown) {
                    failure = thrown;
                    throw thrown;
                } finally {
                    CloseableKt.closeFinally(response, failure);
                }
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                long elapsed = System.currentTimeMillis() - startedAt;
                logger.logHttpError(null, upperMethod, url, e.getMessage(), null, elapsed);
                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * A nonzero `code` throws, with httpStatus 0 when _httpStatus is absent. An object `data` is
     * returned as is. Null or missing `data` gives an empty object. Any other value is wrapped
     * under "value". A missing `code` counts as the HTTP status when that is not 2xx.
     */
    public final JSONObject unwrapData(JSONObject response) {
        try {
            // A reply that lacks _httpStatus gives 0, so a missing code then reads as success.
            int httpStatus = response.optInt("_httpStatus", 0);
            // Example: {"_httpStatus":404} without code throws ApiException(404, "request failed",
            // 404), while {"_httpStatus":200} gives code 0.
            int code = response.optInt("code", httpStatus >= 300 ? httpStatus : 0);
            if (code != 0) {
                String message = response.optString("message", "request failed");
                throw new ApiException(code, message, httpStatus);
            } else {
                Object data = response.opt("data");
                // Returns the nested object itself, not a copy, so changes to it also show in the
                // reply object.
                if (data instanceof JSONObject) {
                    return (JSONObject)data;
                } else if (Intrinsics.areEqual(data, JSONObject.NULL)) {
                    return new JSONObject();
                } else if (data == null) {
                    return new JSONObject();
                } else {
                    // Example: data [1,2] returns {"value":[1,2]}, and data 5 returns {"value":5}.
                    return new JSONObject().put("value", data);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ApiClient(Function0 baseUrlProvider, Function0 tokenProvider, Function0 onUnauthorized, Function0 beforeRequest,
            int mask, DefaultConstructorMarker marker)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // Bit 4 drops onUnauthorized and bit 8 drops beforeRequest, leaving those hooks null.
        this(baseUrlProvider, tokenProvider, (mask & 4) != 0 ? null : onUnauthorized, (mask & 8) != 0 ? null : beforeRequest);
    }

    public ApiClient(String baseUrl, Function0 tokenProvider, Function0 onUnauthorized, Function0 beforeRequest,
            int mask, DefaultConstructorMarker marker)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // Same mask rule as above, for a fixed base URL string.
        this(baseUrl, tokenProvider, (mask & 4) != 0 ? null : onUnauthorized, (mask & 8) != 0 ? null : beforeRequest);
    }

    public ApiClient(String baseUrl, Function0<String> tokenProvider, Function0<Unit> onUnauthorized,
            Function0<Unit> beforeRequest)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // The string is wrapped in a provider that always returns it, so this client's base URL
        // never changes.
        this(new BaseUrlSupplier(baseUrl), tokenProvider, onUnauthorized, beforeRequest);
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw rethrow(...)" so the compiler
        // sees that branch end.
        throw (T) thrown;
    }
}

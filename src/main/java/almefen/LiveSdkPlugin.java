/*
 * Bridges a Flutter method channel to LiveSDK. registerChannel binds the channel to onMethodCall,
 * which switches on the method name. Simple calls invoke LiveSDK and reply at once, while
 * initialize and getWalletBalance hand the Result to initializeSdk or WalletBalanceListener, which
 * reply later from SDK callbacks. For initialize, a BooleanRef shared between initializeSdk and
 * onAuthResult lets the Result be answered only once per call, even if the auth callback fires
 * repeatedly. Unknown or null method names get notImplemented, and anything thrown synchronously
 * while dispatching becomes a live_sdk_error error.
 */
package almefen;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTheme;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class LiveSdkPlugin {
    public static final LiveSdkPlugin INSTANCE = new LiveSdkPlugin();

    /**
     * Bound to the main Looper when the class loads; WalletBalanceListener posts through it so
     * balance replies reach Flutter on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Answers the initialize call only once and logs failed authentication.
     */
    public static final Unit onAuthResult(Ref.BooleanRef replied, MethodChannel.Result result, boolean success, String message) {
        // The flag is created once per initialize call, so the first callback replies and later
        // ones skip the reply, because a Flutter Result may be answered only once.
        if (!replied.element) {
            replied.element = true;
            // The message goes into the error key even when success is true.
            result.success(MapsKt.mapOf(TuplesKt.to("success", success), TuplesKt.to("error", message)));
        }
        // Failures are logged on every callback, including ones after the reply was sent.
        if (!success) {
            Log.w("LiveSdkPlugin", "auth failed: " + message);
        }
        return Unit.INSTANCE;
    }

    /**
     * Dispatches a call from the Dart side to the SDK; any failure is reported as an error result.
     */
    public static final void onMethodCall(Activity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        try {
            String method = call.method;
            if (method != null) {
                switch (method) {
                    case "initialize": {
                        String hostUid = call.argument("hostUid");
                        Boolean debuggable = call.argument("debuggable");
                        // A missing or null debuggable argument counts as false.
                        boolean isDebuggable = debuggable != null ? debuggable : false;
                        LiveTheme theme = INSTANCE.parseTheme(call.argument("theme"));
                        // No reply here: initializeSdk either errors at once or replies from the
                        // auth callback.
                        INSTANCE.initializeSdk(activity, hostUid, isDebuggable, theme, result);
                        return;
                    }
                    case "openRecharge":
                        LiveSDK.openRecharge(activity, INSTANCE.parseTheme(call.argument("theme")));
                        result.success(Boolean.TRUE);
                        return;
                    case "getWalletBalance":
                        INSTANCE.getWalletBalance(result);
                        return;
                    case "close":
                        LiveSDK.close();
                        result.success(Boolean.TRUE);
                        return;
                    case "open":
                        LiveSDK.open(activity, INSTANCE.parseTheme(call.argument("theme")));
                        result.success(Boolean.TRUE);
                        return;
                    case "isInitialized":
                        result.success(LiveSDK.isInitialized());
                        return;
                    case "isAuthReady":
                        result.success(LiveSDK.isAuthReady());
                        return;
                    default:
                        break;
                }
            }
            // Reached for a null method name as well as for unrecognized ones.
            result.notImplemented();
        } catch (Throwable e) {
            Log.e("LiveSdkPlugin", call.method + " failed", e);
            String message = e.getMessage();
            // When the exception has no message its simple class name is used, so a bare
            // NullPointerException is reported as NullPointerException.
            result.error("live_sdk_error", message == null ? e.getClass().getSimpleName() : message, null);
        }
    }

    public final void getWalletBalance(MethodChannel.Result result) {
        LiveSDK.getWalletBalance(new WalletBalanceListener(result));
    }

    public final void initializeSdk(
            Activity activity,
            String hostUid,
            boolean debuggable,
            LiveTheme liveTheme,
            MethodChannel.Result result
    ) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        Context applicationContext;
        // Null and whitespace-only ids both end up empty; for example, a hostUid of three spaces
        // trims to length 0 and is rejected below without touching the SDK.
        String trimmedHostUid = hostUid == null ? null : StringsKt.trim(hostUid).toString();
        if (trimmedHostUid == null) {
            trimmedHostUid = "";
        }
        if (trimmedHostUid.length() == 0) {
            result.error("live_sdk_error", "hostUid is empty", null);
            return;
        }

        // Fresh per call, so a later initialize gets its own reply even if an earlier one was
        // already answered.
        Ref.BooleanRef replied = new Ref.BooleanRef();
        // The SDK is given the application context rather than the activity.
        applicationContext = activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        LiveSDK.initialize(applicationContext, new LiveConfig("YOUR_MERCHANT_ID", trimmedHostUid, "YOUR_SECRET_KEY", debuggable),
                liveTheme, (success, message) -> onAuthResult(replied, result, success, message));
    }

    public final LiveTheme parseTheme(String theme) {
        // Case-insensitive match: light or Light gives LIGHT, while null, a missing theme or any
        // other string gives DARK.
        return StringsKt.equals(theme, "light", true) ? LiveTheme.LIGHT : LiveTheme.DARK;
    }

    public final void registerChannel(Activity activity, FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // Each call creates a new channel whose handler captures this activity; the channel name
        // must match the one used on the Dart side.
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.tbclient/live_sdk"
        ).setMethodCallHandler(
                (call, result) -> onMethodCall(activity, call, result)
        );
    }
}

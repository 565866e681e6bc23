// Stand-in for Flutter's BinaryMessenger: it keeps the handler set on each channel, and send() is the Dart side's
// part, delivering a call on a channel by name to that handler (no handler: notImplemented, as Flutter answers).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Caller's thread here; Flutter uses the platform thread.
            handler.onMethodCall(call, result);
        }
    }
}

// Stand-in for the Flutter host app's NativePlugin: registration and the window-focus notice, with no channel of
// its own here.
package io.flutter.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

public final class NativePlugin {
    private NativePlugin() {
    }

    public static void registerWith(Activity activity, FlutterEngine flutterEngine) {
    }

    public static void notifyWindowFocusChanged(boolean hasFocus) {
    }
}

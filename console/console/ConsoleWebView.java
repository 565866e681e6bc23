/*
 * A Robolectric shadow for WebView that reports to the console each page load and each script the
 * native side runs in the page. It also fires the success callbacks on every load.
 */
package console;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.Map;
import java.util.function.Consumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, telling the console what the native side sends to the page; every load succeeds. */
@Implements(WebView.class)
public class ConsoleWebView extends ShadowWebView {
    /**
     * Static, because Robolectric builds the shadows itself; AppHost points it at its log, and
     * until then every line is dropped.
     */
    public static Consumer<String> log = line -> { };

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        log.accept("page: load " + url);
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, headers);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // The bridge's calls are window.LiveBridge.onNativeResponse(...) and onNativeEvent(...): show their argument.
        for (String call : new String[] {"onNativeResponse(", "onNativeEvent("}) {
            // lastIndexOf takes the last call in the script. The argument runs from just after the
            // "(" to just before the closing ");". For "window.LiveBridge.onNativeEvent({...});",
            // substring(8, length - 1) of "onNativeEvent(" gives "Event", so the line printed is
            // "page: event {...}".
            int at = script.lastIndexOf(call);
            if (at >= 0 && script.endsWith(");")) {
                log.accept("page: " + call.substring(8, call.length() - 1).toLowerCase() + " " + script.substring(at + call.length(), script.length() - 2));
                return;
            }
        }
        // Any other script is printed whole.
        log.accept("page: js " + script);
    }
}

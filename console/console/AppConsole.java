package console;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import io.flutter.plugin.common.MethodChannel;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The app console (README: the start command). Reads lines on standard input:
 * {@code <channel> <method> [json arguments]} is a Dart call, {@code bridge <action> [json params]} a message from the
 * open container's page, {@code idle [ms]} lets the app run, {@code views} prints the open screen's view tree,
 * {@code swipe up|down} draws a finger across the feed, {@code logcat} prints the Android log from then on,
 * {@code quit} ends.
 * It prints each reply, each script the native side runs in the page, and what the host does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleWebView.class)
public class AppConsole {
    private int callbacks;

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(System.out::println);
        System.out.println("ready: " + System.getProperty("live.apiBaseUrl"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            // Maven's input pump passes on no end of input, so quit ends the session.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                // The limit of 3 keeps the rest of the line as one word, so JSON with spaces stays
                // whole: `dart x {"a": 1}` gives "dart", "x" and `{"a": 1}`.
                String[] words = line.trim().split("\\s+", 3);
                try {
                    // A failing command prints its exception and the session goes on with the next
                    // line.
                    run(host, words);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
            }
        } finally {
            host.close();
        }
    }

    private void run(AppHost host, String[] words) throws Exception {
        String argument = words.length > 2 ? words[2] : null;
        switch (words[0]) {
            // A blank line splits into one empty word and is skipped before words[1] would be
            // read.
            case "":
                return;
            case "idle":
                host.idle(words.length > 1 ? Long.parseLong(words[1]) : 500);
                return;
            case "swipe":
                // Anything but "down", including no direction at all, swipes up.
                host.swipe(!"down".equals(words.length > 1 ? words[1] : "up"));
                return;
            case "logcat":
                // From this point on, log output is written to standard output for the rest of the
                // session.
                ShadowLog.stream = System.out;
                return;
            case "views":
                print(host.top().getWindow().getDecorView(), "");
                return;
            case "pick": // the image picker's answer to the app's request: the file picked, or none (cancelled)
                host.pick(words.length > 1 ? Uri.fromFile(new File(words[1])) : null);
                return;
            case "post": // a message as the page writes it, e.g. without a callbackId
                // The page's text is rebuilt from the two words with a single space, so runs of
                // spaces between them collapse.
                host.container().getBridge().postMessage(argument == null ? words[1] : words[1] + " " + argument);
                host.step();
                return;
            case "bridge":
                // Callback ids run c1, c2, … over the whole session, one per bridge line.
                host.bridge(words[1], argument == null ? new JSONObject() : new JSONObject(argument), "c" + ++callbacks);
                return;
            default:
                // A Dart call needs a channel and a method; a one-word line throws here and the
                // loop prints the exception.
                String label = "dart: " + words[0] + " " + words[1];
                host.call(words[0], words[1], argument == null ? null : plain(new JSONObject(argument)), new MethodChannel.Result() {
                    public void success(Object result) {
                        // A byte[] reply is shown by its length only; other values are shown as
                        // JSON.
                        System.out.println(label + " -> " + (result instanceof byte[] ? "byte[" + ((byte[]) result).length + "]" : JSONObject.wrap(result)));
                    }

                    public void error(String code, String message, Object details) {
                        System.out.println(label + " -> error " + code + ": " + message);
                    }

                    public void notImplemented() {
                        System.out.println(label + " -> notImplemented");
                    }
                });
        }
    }

    /** JSON as the Flutter codec hands it over: maps, lists and plain values. */
    private static Object plain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).opt(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null, as the codec delivers a JSON null.
        return json == JSONObject.NULL ? null : json;
    }

    private static void print(View view, String indent) {
        String id = "";
        try {
            // A generated id has no resource entry, and the lookup throws; the catch below leaves
            // the name out.
            if (view.getId() != View.NO_ID) id = " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // A generated id has no name.
        }
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible";
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight() + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}

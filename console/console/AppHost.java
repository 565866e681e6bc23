package console;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.im.ImManager;
import backend.BackendServer;
import com.example.oioxvideoclient.MainActivity;
import com.zb.live.rtc.R;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveSDK;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import sdk.runtime.SdkRuntime;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric: the backend stand-in on a free localhost port, a validated network, MainActivity
 * with the Flutter stand-in, and every activity the app starts (built and run; a finished one is destroyed).
 */
public final class AppHost {
    public final BackendServer backend = new BackendServer();
    public final ActivityController<MainActivity> main;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final Set<ConnectivityManager.NetworkCallback> networkCallbacks = new HashSet<>();
    private final Consumer<String> log;

    public AppHost(Consumer<String> log) throws IOException {
        this.log = log;
        ConsoleWebView.log = log;
        // The backend's base URL is published as a system property before MainActivity is set up
        // below; close clears it again.
        System.setProperty("live.apiBaseUrl", backend.start());
        // Robolectric's default network lacks INTERNET and VALIDATED, so each sign-in would wait for validation.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // setup() takes MainActivity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A call on a method channel as the Dart side sends it. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, arguments), result);
        // The step runs the main looper, so replies posted there are printed before call returns.
        step();
    }

    /** Runs what is due on the main looper, starts the activities the app asked for and destroys finished ones. */
    public void step() {
        // The looper runs first, so activities started by that work are already waiting in the
        // loop below.
        shadowOf(Looper.getMainLooper()).idle();
        deliverDefaultNetwork();
        Intent intent;
        // Each started intent is handed out once, so no activity is built twice.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            // An intent without a component names no activity in this process; it is logged and
            // dropped.
            if (component == null) {
                log.accept("host: no app here for " + intent.getAction());
                continue;
            }
            log.accept("host: start " + component.getClassName() + " " + intent.getExtras());
            try {
                // The new activity goes to the end of started, which makes it top().
                started.add(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) {
                // An intent naming a class that is not on the classpath fails the whole step.
                throw new IllegalStateException(e);
            }
        }
        // Finished activities are taken down and removed, so top() falls back to the one below.
        started.removeIf(controller -> {
            if (!controller.get().isFinishing()) return false;
            controller.pause().stop().destroy();
            log.accept("host: destroyed " + controller.get().getClass().getName());
            return true;
        });
    }

    /** Android tells a newly registered default-network callback about the current network; Robolectric does not. */
    private void deliverDefaultNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // add() returns false for a callback that was already served, so each callback hears
            // about the current network once.
            if (!networkCallbacks.add(callback)) continue;
            callback.onAvailable(cm.getActiveNetwork());
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), cm.getNetworkCapabilities(cm.getActiveNetwork()));
        }
    }

    /** Lets the main looper and background work run for about ms milliseconds. */
    public void idle(long ms) throws InterruptedException {
        // The deadline is wall-clock time; the do-while runs at least one round, even for 0 ms.
        long deadline = System.currentTimeMillis() + ms;
        do {
            step();
            // The sleep gives background threads real time, while idleFor moves the looper clock
            // 10 ms per round. For example, idle(500) runs about 50 rounds.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < deadline);
        // A last step after the deadline delivers what the final round posted.
        step();
    }

    /** The image picker's part: answers the app's pending ACTION_GET_CONTENT with the picked uri, or cancelled (null). */
    public void pick(Uri uri) {
        // Requests other than ACTION_GET_CONTENT are taken off the queue and dropped while
        // searching.
        for (IntentForResult request; (request = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            if (!Intent.ACTION_GET_CONTENT.equals(request.intent.getAction())) continue;
            log.accept("host: picked " + uri);
            // A cancelled pick sends no data intent.
            shadowOf(top()).receiveResult(request.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    uri == null ? null : new Intent().setData(uri));
            step();
            return;
        }
        log.accept("host: no pick asked for");
    }

    /** Lets the app run until done holds, for at most ten seconds. */
    public void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The wait is wall-clock time. done is checked before each 20 ms idle, and a timeout
        // returns without any signal.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) idle(20);
    }

    /**
     * A finger drawn up (to the next room) or down (to the previous one, or a pull on the first) across half the feed
     * pager. The touch goes to the pager itself: the page over it hands vertical drags to it, and Robolectric's web
     * view, measured 0x0, takes none. Then the 220 ms slide runs on the main looper's clock.
     */
    public void swipe(boolean up) {
        View pager = top().findViewById(R.id.liveFeedPager);
        float h = pager.getHeight();
        // The finger covers half the height. With h = 1000, an up swipe goes 800, 750, 500, 300,
        // 300. The last point repeats, so ACTION_UP lands where the last move ended.
        float[] ys = up ? new float[] {0.8f * h, 0.75f * h, 0.5f * h, 0.3f * h, 0.3f * h} : new float[] {0.2f * h, 0.25f * h, 0.5f * h, 0.7f * h, 0.7f * h};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the down time, come 16 ms apart, and sit at the pager's horizontal
            // centre.
            MotionEvent event = MotionEvent.obtain(down, down + 16L * i, action, pager.getWidth() / 2f, ys[i], 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
        }
        // 250 ms covers the 220 ms slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        step();
    }

    /** A message from the open container's page to its bridge, as the page posts it. */
    public void bridge(String action, JSONObject params, String callbackId) throws JSONException {
        // The message is shaped as {"action", "params", "callbackId"}.
        container().getBridge().postMessage(new JSONObject().put("action", action).put("params", params).put("callbackId", callbackId).toString());
        step();
    }

    /** The screen on top: the newest started activity still open, else MainActivity. */
    public Activity top() {
        return started.isEmpty() ? main.get() : started.get(started.size() - 1).get();
    }

    /** The open live container, or null. */
    public LiveContainerFragment container() {
        if (!(top() instanceof FragmentActivity)) return null;
        for (Fragment fragment : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LiveContainerFragment) return (LiveContainerFragment) fragment;
        }
        return null;
    }

    /** Closes every screen and ends the runtime's session; LiveSDK and SdkRuntime are process singletons. */
    public void close() throws ReflectiveOperationException {
        // Started activities are destroyed before MainActivity, newest state first.
        for (ActivityController<? extends Activity> controller : started) controller.pause().stop().destroy();
        started.clear();
        main.pause().stop().destroy();
        // The looper runs what the destroys posted before the session is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        ImManager im = SdkRuntime.INSTANCE.tearDownSession();
        if (im != null) im.dispose();
        // LiveSDK keeps these flags in static fields. Resetting them here (initialized false,
        // installedConfig null) lets a later AppHost in the same process initialise again.
        for (String name : new String[] {"initialized", "installedConfig"}) {
            Field field = LiveSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("initialized") ? Boolean.FALSE : null);
        }
        backend.stop();
        System.clearProperty("live.apiBaseUrl");
    }
}

// Stand-in for the RTC cloud behind the engine stand-in (io.agora.rtc2): which channels have a host publishing
// video and audio, and the host's uid. The backend stand-in publishes a host for each live room. Engines watch it to
// tell the channels they have joined when a host starts or stops publishing.
package rtccloud;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class RtcCloud {
    private static final Map<String, Integer> hosts = new ConcurrentHashMap<>();
    private static final Set<Consumer<String>> watchers = ConcurrentHashMap.newKeySet();

    private RtcCloud() {
    }

    public static void publishHost(String channel, int uid) {
        hosts.put(channel, uid);
        watchers.forEach(watcher -> watcher.accept(channel));
    }

    public static void stopHost(String channel) {
        hosts.remove(channel);
        watchers.forEach(watcher -> watcher.accept(channel));
    }

    /** The watcher gets the id of each channel whose host starts or stops publishing. */
    public static void watch(Consumer<String> watcher) {
        watchers.add(watcher);
    }

    public static void unwatch(Consumer<String> watcher) {
        watchers.remove(watcher);
    }

    /** The host's uid, or null when nobody publishes on the channel. */
    public static Integer hostOf(String channel) {
        return hosts.get(channel);
    }
}

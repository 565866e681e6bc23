// Stand-in for the RTC cloud behind the engine stand-in (io.agora.rtc2): which channels have a host publishing
// video and audio, and the host's uid. The backend stand-in publishes a host for each live room.
package rtccloud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RtcCloud {
    private static final Map<String, Integer> hosts = new ConcurrentHashMap<>();

    private RtcCloud() {
    }

    public static void publishHost(String channel, int uid) {
        hosts.put(channel, uid);
    }

    public static void stopHost(String channel) {
        hosts.remove(channel);
    }

    /** The host's uid, or null when nobody publishes on the channel. */
    public static Integer hostOf(String channel) {
        return hosts.get(channel);
    }
}

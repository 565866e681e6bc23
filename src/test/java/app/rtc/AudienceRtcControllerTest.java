/*
 * Exercises AudienceRtcController against RtcCloud hosts. It covers joining a room as audience,
 * renewing a token in place, preloading and promoting extra channels, gating remote audio and
 * video, masking video, and reporting a lost host stream. setUp publishes one host per channel,
 * builds a controller that keeps its engine across session stops, and turns its log lines and
 * callbacks into strings in two lists. Tests match log lines by prefix and events such as
 * ready:uid or video:room:uid. Robolectric runs posted main-thread work only when the test idles
 * the looper, so await does that while polling. tearDown stops every host and destroys the engine
 * before the next test.
 */
package app.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rtccloud.RtcCloud;

/** The RTC front as the runtime creates and configures it, against the engine stand-in and RtcCloud hosts. */
@RunWith(RobolectricTestRunner.class)
public class AudienceRtcControllerTest {
    private static final String APP = "app-1";
    /**
     * The host in channel i publishes as uid 101 + 100 * i, so ch-a has 101, ch-c has 301 and ch-e
     * has 501.
     */
    private static final List<String> CHANNELS = Arrays.asList("ch-a", "ch-b", "ch-c", "ch-d", "ch-e");
    /**
     * The log listener can be called from the engine's thread, hence a copy-on-write list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<String> events = new ArrayList<>();
    private AudienceRtcController rtc;

    @Before
    public void setUp() {
        for (int i = 0; i < CHANNELS.size(); i++) {
            RtcCloud.publishHost(CHANNELS.get(i), 101 + 100 * i);
        }
        rtc = new AudienceRtcController(RuntimeEnvironment.getApplication());
        // Keeps the engine alive across stopSessionPreservingEngine; leavesEverythingAndStops
        // turns this off to see stopPreview release the engine.
        rtc.setPreserveEngine(true);
        rtc.setLogListener(line -> add(log, line));
        rtc.setLogVerbose(true);
        // Each callback records a tagged string, so ordering across kinds can be checked with
        // indexOf, for example video before audio.
        rtc.setOnHostReady(uid -> add(events, "ready:" + uid));
        rtc.setOnStreamLost((reason, uid) -> add(events, "lost:" + reason + ":" + uid));
        rtc.setOnJoinError(message -> add(events, "error:" + message));
        rtc.setFirstFrameListener((room, uid) -> add(events, "video:" + room + ":" + uid));
        rtc.setFirstAudioListener((room, uid) -> add(events, "audio:" + room + ":" + uid));
        rtc.setVideoMaskListener((room, masked) -> add(events, "mask:" + room + ":" + masked));
    }

    @After
    public void tearDown() {
        CHANNELS.forEach(RtcCloud::stopHost);
        RtcEngine.destroy();
    }

    @Test
    public void joinsARoomAsAudienceAndShowsTheHost() throws Exception {
        join("r1", "ch-a", 101);
        assertTrue(rtc.isRenderable());
        assertEquals("r1", rtc.getPrimaryRoomId());
        assertTrue(has("RTC_DEFAULT_AUDIO_SUB enabled=1"));
    }

    @Test
    public void renewsTheTokenInPlaceAndRejoinsForAnotherHost() throws Exception {
        join("r1", "ch-a", 101);
        // The same room, channel and host with a new token renews in place and returns true. A
        // different host uid, 999, returns false and rejoins, giving a second RTC_JOIN_OK. No host
        // is then active, because setUp never publishes uid 999.
        assertTrue(rtc.joinOrUpgrade("r1", "ch-a", "tok-2", APP, 7, 101));
        assertTrue(has("RTC_RENEW_OK room=r1 ch=ch-a"));
        assertTrue(rtc.isRenderable());
        assertFalse(rtc.joinOrUpgrade("r1", "ch-a", "tok-3", APP, 7, 999));
        await(() -> count("RTC_JOIN_OK room=r1") == 2);
        assertFalse(rtc.isHostActiveNow());
    }

    @Test
    public void preloadsAtMostThreeMutedRoomsAndPromotesOneWithAudioAfterVideo() throws Exception {
        for (String room : Arrays.asList("b", "c", "d", "e")) {
            // The host uid comes from the room letter: b gives 101 + 100 * 1 = 201, and e gives
            // 501.
            int host = 101 + 100 * (room.charAt(0) - 'a');
            rtc.startPreload(room, "ch-" + room, "tok", APP, 0, host, texture());
            await(() -> events.contains("video:" + room + ":" + host));
            assertTrue(has("RTC_EX_AUDIO_HARD_MUTE room=" + room));
        }
        // Four preloads leave only c, d and e. The list holds at most three, and b, preloaded
        // first, is the one dropped.
        assertEquals(Arrays.asList("c", "d", "e"), rtc.roomIdList());
        // Every preload delivers video, but its audio is hard-muted, so no audio event has
        // appeared yet.
        assertFalse(events.stream().anyMatch(event -> event.startsWith("audio:")));

        // Promoting c makes it primary and removes it from the preload list. Its audio event comes
        // only after its video event, and the log names the warm switch path.
        assertTrue(rtc.promoteToExPrimary("c"));
        await(() -> events.contains("audio:c:301"));
        assertTrue(events.indexOf("video:c:301") < events.indexOf("audio:c:301"));
        assertTrue(events.contains("ready:301"));
        assertEquals("c", rtc.getPrimaryRoomId());
        assertEquals(Arrays.asList("d", "e"), rtc.roomIdList());
        assertTrue(has("RTC_AUDIO_READY room=c uid=301 via=switch_sub_warm"));
    }

    @Test
    public void renewingAPromotedRoomsTokenKeepsItsAudioGated() throws Exception {
        rtc.startPreload("b", "ch-b", "tok", APP, 0, 201, texture());
        await(() -> events.contains("video:b:201"));
        assertTrue(rtc.promoteToExPrimary("b"));
        await(() -> events.contains("ready:201"));
        // With H5 mute on, renewing the promoted room's token must leave the engine's ch-b channel
        // not subscribed to audio, so renewal does not reopen the gated audio.
        rtc.requestH5Mute(true);
        assertTrue(rtc.joinOrUpgrade("b", "ch-b", "tok-2", APP, 0, 201));
        assertTrue(has("RTC_RENEW_EX_OK room=b"));
        assertEquals(false, channel(rtc.engine, "ch-b", "subscribeAudio"));
    }

    @Test
    public void leavesEverythingAndStops() throws Exception {
        join("r1", "ch-a", 101);
        rtc.startPreload("b", "ch-b", "tok", APP, 0, 201, texture());
        await(() -> events.contains("video:b:201"));
        // Leaves the room and all preloads, but because preserve is on the engine stays; once
        // preserve is off, stopPreview releases it.
        rtc.stopSessionPreservingEngine();
        assertFalse(rtc.isJoined());
        assertNull(rtc.getPrimaryRoomId());
        assertTrue(rtc.roomIdList().isEmpty());
        assertNotNull(rtc.engine);
        rtc.setPreserveEngine(false);
        rtc.stopPreview();
        assertNull(rtc.engine);
    }

    @Test
    public void masksATicketRoomsVideoAndUnmasksIt() throws Exception {
        join("r1", "ch-a", 101);
        // Only the primary room r1 toggles blurRemote and emits mask events; the call naming a
        // room that is not primary emits nothing.
        rtc.enableRoomRemote(true, "other");
        rtc.enableRoomRemote(true, "r1");
        assertTrue(rtc.blurRemote);
        rtc.enableRoomRemote(false, "r1");
        assertFalse(rtc.blurRemote);
        assertEquals(Arrays.asList("mask:r1:true", "mask:r1:false"), events.subList(events.size() - 2, events.size()));
        assertFalse(events.contains("mask:other:true"));
    }

    @Test
    public void h5MuteFeedPauseAndTicketAudioGateTheRemoteStreams() throws Exception {
        join("r1", "ch-a", 101);
        // Each gate logs an RTC_REMOTE_GATE line with its reason and its audio and video flags;
        // last() picks the newest such line.
        rtc.requestH5Mute(true);
        assertTrue(last("RTC_REMOTE_GATE").contains("reason=h5_mute audio=1 video=1"));
        rtc.requestH5Mute(false);
        assertTrue(last("RTC_DEFAULT_AUDIO_SUB").contains("enabled=1"));
        rtc.setPreviewPaused(true);
        assertTrue(rtc.isPreviewPaused());
        assertTrue(last("RTC_REMOTE_GATE").contains("reason=feed_preview audio=1 video=0"));
        rtc.setPreviewPaused(false);
        // A ticket gate naming a room other than the primary leaves ticketAudio at 0. Naming r1
        // sets the ticket_audio gate and turns the default audio subscription off.
        rtc.disableRoomRemote(true, "other");
        assertTrue(last("RTC_REMOTE_GATE").contains("ticketAudio=0"));
        rtc.disableRoomRemote(true, "r1");
        assertTrue(last("RTC_REMOTE_GATE").contains("reason=ticket_audio audio=1 video=0"));
        assertTrue(last("RTC_DEFAULT_AUDIO_SUB").contains("enabled=0"));
    }

    @Test
    public void reportsTheHostStreamLostWhenTheHostLeftOrNoStreamCameWithinTheTimeout() throws Exception {
        // A host who stops publishing while watched is lost; its return brings it back.
        join("r1", "ch-a", 101);
        // Stopping ch-a's host while it is watched reports lost with reason userOffline.
        // Republishing brings a ready:101 later in the list than that loss.
        RtcCloud.stopHost("ch-a");
        await(() -> events.contains("lost:userOffline:101"));
        RtcCloud.publishHost("ch-a", 101);
        await(() -> events.lastIndexOf("ready:101") > events.indexOf("lost:userOffline:101"));

        events.clear();
        // ch-none has no host, so nothing arrives after the join. 14 s of looper time yields no
        // event and one more second yields noStreamTimeout, so the timeout falls between 14 and 15
        // s.
        rtc.startPlayback("r9", "ch-none", "tok", APP, 7, 909, texture());
        await(() -> has("RTC_JOIN_OK room=r9"));
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("lost:noStreamTimeout:909"), events);
    }

    @Test
    public void reportsAMissingAppIdOrTokenToOnJoinError() {
        // An empty app id, then an empty token, are each refused before any engine exists, and
        // each is reported through onJoinError.
        rtc.joinSession("r1", "ch-a", "tok", "", 7, 101);
        rtc.joinSession("r1", "ch-a", "", APP, 7, 101);
        assertEquals(Arrays.asList("error:agora appId missing", "error:rtc credentials missing"), events);
        assertNull(rtc.engine);
    }

    private void join(String room, String channel, int host) throws Exception {
        rtc.startPlayback(room, channel, "tok", APP, 7, host, texture());
        // Waits for both the host's ready event and the join log line, since either can come
        // first.
        await(() -> events.contains("ready:" + host) && has("RTC_JOIN_OK room=" + room));
    }

    private TextureView texture() {
        return new TextureView(RuntimeEnvironment.getApplication());
    }

    /** Lets the engine's thread answer and the main looper run, for at most about three seconds. */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // The final check repeats the condition, so one that turns true on the last round still
        // passes.
        assertTrue(done.getAsBoolean());
    }

    /** A field of the engine stand-in's channel, as the app left it (LiveRoomEnterLeaveTest reads it too). */
    public static Object channel(Object engine, String id, String name) throws Exception {
        // Reads RtcEngineEx's private channels map and returns the named field of the channel
        // whose id matches, or null if none does. It holds the engine's lock while iterating, and
        // getDeclaredField throws if a channel lacks the named field.
        Field channels = RtcEngineEx.class.getDeclaredField("channels");
        channels.setAccessible(true);
        synchronized (engine) {
            for (Object channel : ((Map<?, ?>) channels.get(engine)).values()) {
                Field idField = channel.getClass().getDeclaredField("id");
                Field field = channel.getClass().getDeclaredField(name);
                idField.setAccessible(true);
                field.setAccessible(true);
                if (id.equals(idField.get(channel))) {
                    return field.get(channel);
                }
            }
        }
        return null;
    }

    private boolean has(String prefix) {
        return count(prefix) > 0;
    }

    private long count(String prefix) {
        return log.stream().filter(line -> line.startsWith(prefix)).count();
    }

    private String last(String prefix) {
        // Keeps the newest matching line, or an empty string if none matches, so a contains check
        // then fails instead of throwing.
        String found = "";
        for (String line : log) {
            found = line.startsWith(prefix) ? line : found;
        }
        return found;
    }

    /**
     * Returns Unit so a Java lambda can pass the result straight back to the Kotlin callbacks it
     * is set on.
     */
    private static Unit add(List<String> list, String item) {
        list.add(item);
        return Unit.INSTANCE;
    }
}

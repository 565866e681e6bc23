/*
 * Drives ImManager through the calls the runtime makes against the in-process ImCloud: connecting
 * with well or badly signed tokens, joining rooms, renewing a token and logging out for
 * replacement. The tests also use ImCloud to sign tokens, post room and private messages, and
 * close rooms. setUp registers the app and installs callbacks that append each room message,
 * direct message, token event and logout outcome to lists. Tests then poll those lists or
 * currentState() until a condition holds. Each test builds its own manager, which tearDown
 * disposes, while ImCloud.get() is shared, so each test uses its own user and room ids.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import imcloud.ImCloud;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ImManager as the runtime drives it, against the IM cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImManagerTest {
    /**
     * The app id and secret registered with ImCloud in setUp; a token only verifies when it is
     * signed with SECRET for APP.
     */
    private static final String APP = "im-test-app";
    private static final String SECRET = "im-test-secret";

    /**
     * Copy-on-write lists let callbacks append from the manager's threads while the test thread
     * polls and reads them without locking.
     */
    private final List<ImMessage> roomMessages = new CopyOnWriteArrayList<>();
    private final List<ImMessage> privateMessages = new CopyOnWriteArrayList<>();
    /**
     * One entry per token callback, holding its expired flag; the expiry test expects false first
     * and then true.
     */
    private final List<Boolean> tokenEvents = new CopyOnWriteArrayList<>();
    private final List<ReplacementLogoutOutcome> outcomes = new CopyOnWriteArrayList<>();
    private ImManager manager;

    @Before
    public void setUp() {
        ImCloud.get().registerApp(APP, SECRET);
        manager = new ImManager(RuntimeEnvironment.getApplication());
        manager.setChatRoomMessageCallback((roomId, message) -> roomMessages.add(message));
        manager.setDirectMessageCallback((userId, message) -> privateMessages.add(message));
        // The token callback is a Kotlin function type, so the Java lambda has to return
        // Unit.INSTANCE.
        manager.setTokenCallback(expired -> {
            tokenEvents.add(expired);
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        // Disposing here keeps one test's session from carrying into the next, which runs against
        // the same shared ImCloud.
        manager.dispose();
    }

    /**
     * Expiry is now in Unix seconds plus seconds. For example, at now 1000 and seconds 3600 the
     * token expires at 4600. Passing a secret other than SECRET yields a token the cloud rejects.
     */
    private static String token(String secret, String userId, long seconds) {
        return ImCloud.signToken(secret, APP, userId, System.currentTimeMillis() / 1000 + seconds);
    }

    /**
     * Polls every 10 ms for up to 5000 ms and fails with "timed out" once the deadline passes. The
     * condition is checked first, so one that already holds returns at once.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private ImManager.ImState state() {
        return manager.currentState();
    }

    /**
     * Waits only for the account to read connected; the callers check the user id and error fields
     * themselves.
     */
    private void connect(String userId, String token, long generation) throws InterruptedException {
        manager.connectWithTimeout(APP, userId, token, generation);
        await(() -> "connected".equals(state().getAccount()));
    }

    /**
     * Contents in arrival order; the history_complete marker contributes its empty content.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (ImMessage message : roomMessages) {
            texts.add(message.getContent());
        }
        return texts;
    }

    @Test
    public void wrongTokenFailsTheSessionAndASignedOneConnects() throws Exception {
        // A token signed with the wrong secret ends the session as terminal with TOKEN_INVALID,
        // kind token, and not recoverable.
        manager.connectWithTimeout(APP, "u1", token("other-secret", "u1", 3600), 1L);
        await(() -> "terminal".equals(state().getAccount()));
        assertEquals(Integer.valueOf(ImCloud.TOKEN_INVALID), state().getErrorCode());
        assertEquals("token", state().getErrorKind());
        assertFalse(state().getRecoverable());

        // A properly signed token under a new generation then connects on the same manager and
        // clears the error code, so an earlier terminal failure does not block it.
        connect("u1", token(SECRET, "u1", 3600), 2L);
        assertEquals("u1", manager.currentUserId());
        assertNull(state().getErrorCode());
    }

    @Test
    public void roomMessagesComeOnceAfterTheHistoryAndOnlyForTheCurrentGeneration() throws Exception {
        String room = "room-messages";
        // These two messages exist before the manager joins, so they must come back as history
        // ahead of the completion marker.
        ImCloud.get().postRoomMessage(room, "u2", "Bob", "h1");
        ImCloud.get().postRoomMessage(room, "u2", "Bob", "h2");
        // The room intent is tagged with generation 5, which setGeneration(6) later moves past.
        manager.beginRoomIntent(room, 5L);
        manager.joinChatRoom(room);
        // Joined before any login: room error 2, the room waits for the account.
        await(() -> "waiting_for_account".equals(state().getRoom()));

        // Logging in releases the waiting room. Exactly three deliveries follow: h1 and h2 flagged
        // isHistory, then the history_complete marker with empty content.
        connect("u3", token(SECRET, "u3", 3600), 1L);
        await(() -> roomMessages.size() == 3);
        assertEquals(List.of("h1", "h2", ""), texts());
        assertEquals(true, roomMessages.get(0).getExtras().get("isHistory"));
        assertEquals("history_complete", roomMessages.get(2).getExtras().get("type"));
        assertEquals(room, state().getJoinedRoomId());

        ImCloud.get().postRoomMessage(room, "u2", "Bob", "live");
        await(() -> roomMessages.size() == 4);
        assertEquals("Bob", roomMessages.get(3).getAuthorName());
        // Moving to generation 6 fences off the room joined under generation 5, so the next post
        // must never reach the callback. Because the check is for an absence, the test sleeps 300
        // ms instead of polling.
        manager.setGeneration(6L);
        ImCloud.get().postRoomMessage(room, "u2", "Bob", "after the fence");
        Thread.sleep(300);
        assertEquals(List.of("h1", "h2", "", "live"), texts());
    }

    @Test
    public void privateMessageReachesTheUser() throws Exception {
        connect("u4", token(SECRET, "u4", 3600), 1L);
        // A private message from u5 to the connected u4 arrives through the direct-message
        // callback with its sender, author name and text.
        ImCloud.get().postPrivateMessage("u5", "Eve", "u4", "hello");
        await(() -> privateMessages.size() == 1);
        assertEquals("u5", privateMessages.get(0).getUserId());
        assertEquals("Eve", privateMessages.get(0).getAuthorName());
        assertEquals("hello", privateMessages.get(0).getContent());
    }

    @Test
    public void tokenWillExpireThenExpiresRecoverablyAndARenewalConnects() throws Exception {
        // A token living two seconds fires the token callback twice, first with false and then
        // with true. It leaves the account disconnected with error code 108, kind token, and
        // recoverable set.
        connect("u6", token(SECRET, "u6", 2), 1L);
        await(() -> tokenEvents.equals(List.of(false, true)));
        assertEquals("disconnected", state().getAccount());
        assertEquals(Integer.valueOf(108), state().getErrorCode());
        assertEquals("token", state().getErrorKind());
        assertTrue(state().getRecoverable());

        // Renewing with a fresh token reconnects without a new connectWithTimeout call.
        manager.renewToken(token(SECRET, "u6", 3600));
        await(() -> "connected".equals(state().getAccount()));
    }

    @Test
    public void roomErrorAndClosedRoomFailTheRoom() throws Exception {
        connect("u7", token(SECRET, "u7", 3600), 1L);
        // A room closed before the join fails with code -4 and kind room, and the room state
        // returns to none.
        ImCloud.get().closeRoom("room-shut");
        manager.joinChatRoom("room-shut");
        await(() -> Integer.valueOf(-4).equals(state().getErrorCode()));
        assertEquals("room", state().getErrorKind());
        assertEquals("none", state().getRoom());

        manager.joinChatRoom("room-live");
        await(() -> "joined".equals(state().getRoom()));
        // Closing a room after it is joined ends with code 705 and clears joinedRoomId; the test
        // waits on the code, not on the room state.
        ImCloud.get().closeRoom("room-live");
        await(() -> Integer.valueOf(705).equals(state().getErrorCode()));
        assertNull(state().getJoinedRoomId());
    }

    @Test
    public void replacementLogoutSucceedsOnlyOnceLoggedOut() throws Exception {
        // With no login, the logout reports success false and NOT_LOGGED_IN as its code. After a
        // connect, the same call reports true, 0 and false, and leaves the account disconnected.
        manager.shutdownForReplacement(outcome -> {
            outcomes.add(outcome);
            return Unit.INSTANCE;
        });
        await(() -> outcomes.size() == 1);
        assertFalse(outcomes.get(0).getSuccess());
        assertEquals(ImCloud.NOT_LOGGED_IN, outcomes.get(0).getLogoutCode());

        connect("u8", token(SECRET, "u8", 3600), 1L);
        manager.shutdownForReplacement(outcome -> {
            outcomes.add(outcome);
            return Unit.INSTANCE;
        });
        await(() -> outcomes.size() == 2);
        assertEquals(new ReplacementLogoutOutcome(true, 0, false), outcomes.get(1));
        assertEquals("disconnected", state().getAccount());
    }
}

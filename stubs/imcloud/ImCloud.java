// Stand-in for the IM cloud service (not served): an in-process IM service. Apps are registered with their key and
// secret; a login token is signed with the app's secret for one user and carries its expiry (unix seconds). It keeps
// the chat rooms (members, history, closed) and the logged-in clients (ImClient), and answers them from one thread.
package imcloud;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ImCloud {
    private static final ImCloud INSTANCE = new ImCloud();

    public static final int OK = 0;
    public static final int NOT_LOGGED_IN = 2;
    public static final int UNKNOWN_APP = 3;
    public static final int TOKEN_INVALID = 4;
    public static final int TOKEN_EXPIRED = 5;
    public static final int ROOM_CLOSED = 6;
    /** Token will-expire is fired this long before the token's expiry. */
    static final long WILL_EXPIRE_AHEAD_MS = 30_000L;

    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    final Set<ImClient> online = ConcurrentHashMap.newKeySet();
    final Timer timer = new Timer("imcloud-timer", true);
    final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "imcloud");
        thread.setDaemon(true);
        return thread;
    });

    public static ImCloud get() {
        return INSTANCE;
    }

    public void registerApp(String appKey, String secret) {
        secrets.put(appKey, secret);
    }

    boolean hasApp(String appKey) {
        return secrets.containsKey(appKey);
    }

    /** OK, or why the token does not log this user in to this app. */
    int checkToken(String appKey, String userId, String token) {
        String secret = secrets.get(appKey);
        if (secret == null) {
            return UNKNOWN_APP;
        }
        long expireAt = expireAt(token);
        if (expireAt < 0 || !signToken(secret, appKey, userId, expireAt).equals(token)) {
            return TOKEN_INVALID;
        }
        return expireAt * 1000L <= System.currentTimeMillis() ? TOKEN_EXPIRED : OK;
    }

    /** The expiry (unix seconds) a token carries, or -1. */
    static long expireAt(String token) {
        int last = token.lastIndexOf('.');
        int mid = last > 0 ? token.lastIndexOf('.', last - 1) : -1;
        try {
            return mid > 0 ? Long.parseLong(token.substring(mid + 1, last)) : -1L;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** Adds the client to the room and gives the room's recent history, or null when the room is closed. */
    synchronized List<Message> join(ImClient client, String roomId) {
        Room room = rooms.computeIfAbsent(roomId, id -> new Room());
        if (room.closed) {
            return null;
        }
        room.members.add(client);
        return new ArrayList<>(room.history);
    }

    synchronized void leave(ImClient client, String roomId) {
        Room room = rooms.get(roomId);
        if (room != null) {
            room.members.remove(client);
        }
    }

    /** Server API: posts a message to a room as a user; returns its id, or null when the room is closed. */
    public synchronized String postRoomMessage(String roomId, String userId, String nickname, String text) {
        Room room = rooms.computeIfAbsent(roomId, id -> new Room());
        if (room.closed) {
            return null;
        }
        Message message = new Message(roomId + "-" + (++room.lastId), roomId, userId, nickname, text);
        room.history.add(message);
        for (ImClient member : room.members) {
            callbacks.execute(() -> member.deliverRoomMessage(message));
        }
        return message.id;
    }

    /** Server API: sends a private message to every logged-in client of a user. */
    public void postPrivateMessage(String fromUserId, String nickname, String toUserId, String text) {
        Message message = new Message(fromUserId + ">" + toUserId + "-" + System.nanoTime(), null, fromUserId, nickname, text);
        for (ImClient client : online) {
            if (toUserId.equals(client.loggedInUser())) {
                callbacks.execute(() -> client.deliverPrivateMessage(message));
            }
        }
    }

    /** Server API: closes a room; its members are told and no one can join or post any more. */
    public synchronized void closeRoom(String roomId) {
        Room room = rooms.computeIfAbsent(roomId, id -> new Room());
        room.closed = true;
        for (ImClient member : room.members) {
            callbacks.execute(() -> member.roomClosed(roomId));
        }
        room.members.clear();
    }

    public static final class Message {
        public final String id;
        public final String roomId;
        public final String userId;
        public final String nickname;
        public final String text;

        Message(String id, String roomId, String userId, String nickname, String text) {
            this.id = id;
            this.roomId = roomId;
            this.userId = userId;
            this.nickname = nickname;
            this.text = text;
        }
    }

    private static final class Room {
        final List<Message> history = new ArrayList<>();
        final Set<ImClient> members = new LinkedHashSet<>();
        boolean closed;
        long lastId;
    }

    /** The token the backend issues: "userId.expireAt.signature". */
    public static String signToken(String secret, String appKey, String userId, long expireAt) {
        return userId + "." + expireAt + "." + hmac(secret, appKey + "\n" + userId + "\n" + expireAt);
    }

    public static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder out = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the IM cloud's client SDK (not served): one app and one login at a time, over the in-process ImCloud.
// Requests are answered, and events (connected, room closed, token will-expire and expired, room and private
// messages) arrive, on the service's thread; the token's two timers fire from the expiry time the token carries.
package imcloud;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

public final class ImClient {
    public interface ConnectionListener {
        void onConnected();

        void onRoomClosed(String roomId);

        void onTokenWillExpire();

        void onTokenExpired();
    }

    public interface MessageListener {
        void onRoomMessage(ImCloud.Message message);

        void onPrivateMessage(ImCloud.Message message);
    }

    public interface ResultCallback {
        void onResult(int code);
    }

    public interface JoinCallback {
        void onResult(int code, List<ImCloud.Message> history);
    }

    private final ImCloud cloud = ImCloud.get();
    private final Set<String> rooms = new HashSet<>();
    private volatile ConnectionListener connectionListener;
    private volatile MessageListener messageListener;
    private String appKey;
    private String userId;
    private String token;
    private TimerTask willExpire;
    private TimerTask expired;

    public void init(String appKey, ResultCallback callback) {
        cloud.callbacks.execute(() -> {
            int code = cloud.hasApp(appKey) ? ImCloud.OK : ImCloud.UNKNOWN_APP;
            if (code == ImCloud.OK) {
                synchronized (this) {
                    this.appKey = appKey;
                }
            }
            callback.onResult(code);
        });
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    /** Logs in with a token signed for the app and this user. */
    public void login(String userId, String token, ResultCallback callback) {
        cloud.callbacks.execute(() -> {
            int code;
            synchronized (this) {
                code = appKey == null ? ImCloud.UNKNOWN_APP : cloud.checkToken(appKey, userId, token);
                if (code == ImCloud.OK) {
                    this.userId = userId;
                    start(token);
                }
            }
            callback.onResult(code);
            ConnectionListener listener = connectionListener;
            if (code == ImCloud.OK && listener != null) {
                listener.onConnected();
            }
        });
    }

    /** Replaces the login's token with a newer one for the same user. */
    public void renewToken(String token, ResultCallback callback) {
        cloud.callbacks.execute(() -> {
            int code;
            synchronized (this) {
                code = this.token == null ? ImCloud.NOT_LOGGED_IN : cloud.checkToken(appKey, userId, token);
                if (code == ImCloud.OK) {
                    start(token);
                }
            }
            callback.onResult(code);
        });
    }

    /** Ends the login at once: OK, or NOT_LOGGED_IN when there was none. */
    public synchronized int logout() {
        if (token == null) {
            return ImCloud.NOT_LOGGED_IN;
        }
        end();
        return ImCloud.OK;
    }

    public synchronized boolean isLoggedIn() {
        return token != null;
    }

    public synchronized String getToken() {
        return token;
    }

    synchronized String loggedInUser() {
        return token == null ? null : userId;
    }

    /** Joins a chat room: OK with the room's history, NOT_LOGGED_IN, or ROOM_CLOSED. */
    public void joinRoom(String roomId, JoinCallback callback) {
        cloud.callbacks.execute(() -> {
            int code;
            List<ImCloud.Message> history = null;
            synchronized (this) {
                if (token == null) {
                    code = ImCloud.NOT_LOGGED_IN;
                } else {
                    history = cloud.join(this, roomId);
                    code = history == null ? ImCloud.ROOM_CLOSED : ImCloud.OK;
                    if (history != null) {
                        rooms.add(roomId);
                    }
                }
            }
            callback.onResult(code, history == null ? Collections.emptyList() : history);
        });
    }

    public synchronized void leaveRoom(String roomId) {
        if (rooms.remove(roomId)) {
            cloud.leave(this, roomId);
        }
    }

    private void start(String token) {
        this.token = token;
        cloud.online.add(this);
        cancelTimers();
        long expireAtMs = ImCloud.expireAt(token) * 1000L;
        long now = System.currentTimeMillis();
        willExpire = schedule(token, Math.max(0L, expireAtMs - ImCloud.WILL_EXPIRE_AHEAD_MS - now), false);
        expired = schedule(token, Math.max(0L, expireAtMs - now), true);
    }

    private TimerTask schedule(String token, long delayMs, boolean expire) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                cloud.callbacks.execute(() -> fire(token, expire));
            }
        };
        cloud.timer.schedule(task, delayMs);
        return task;
    }

    private void fire(String token, boolean expire) {
        synchronized (this) {
            if (!token.equals(this.token)) {
                return;
            }
            if (expire) {
                end();
            }
        }
        ConnectionListener listener = connectionListener;
        if (listener != null && expire) {
            listener.onTokenExpired();
        } else if (listener != null) {
            listener.onTokenWillExpire();
        }
    }

    private void end() {
        cancelTimers();
        token = null;
        cloud.online.remove(this);
        for (String room : rooms) {
            cloud.leave(this, room);
        }
        rooms.clear();
    }

    private void cancelTimers() {
        if (willExpire != null) {
            willExpire.cancel();
            expired.cancel();
        }
    }

    void deliverRoomMessage(ImCloud.Message message) {
        MessageListener listener = messageListener;
        if (listener != null) {
            listener.onRoomMessage(message);
        }
    }

    void deliverPrivateMessage(ImCloud.Message message) {
        MessageListener listener = messageListener;
        if (listener != null) {
            listener.onPrivateMessage(message);
        }
    }

    void roomClosed(String roomId) {
        synchronized (this) {
            rooms.remove(roomId);
        }
        ConnectionListener listener = connectionListener;
        if (listener != null) {
            listener.onRoomClosed(roomId);
        }
    }
}

// Stand-in for the app's backend (not served): one small HTTP server on localhost with every endpoint the app calls,
// answered from its own state: the merchant (app id and secret) that logins are checked against, users with their
// access/refresh tokens, wallets, follows and paid tickets, live rooms with their RTC channels (each live room's host
// is published on RtcCloud), IM tokens signed for the IM app registered with ImCloud, the client domains, the H5
// package release with its zip, uploaded files and solid-colour PNG covers, avatars and gifts.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import imcloud.ImCloud;
import rtccloud.RtcCloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
    /** The merchant LiveSdkPlugin signs in as. */
    public static final String APP_ID = "YOUR_MERCHANT_ID";
    public static final String APP_SECRET = "YOUR_SECRET_KEY";
    public static final String RTC_APP_ID = "local-rtc-app";
    public static final String IM_APP_KEY = "local-im-app";
    public static final String IM_SECRET = "local-im-secret";
    private static final String RTC_SECRET = "local-rtc-secret";
    private static final Pattern ROOM_PATH = Pattern.compile("/room/api/v1/rooms/(\\d+)/(enter|access-status)");

    private static final class User {
        final String uid;
        final String userId;
        final String nickname;
        Object diamond = 0L;
        Object diamondDebt = 0L;
        final Set<Long> paidTickets = new HashSet<>();
        final Set<String> follows = new HashSet<>();
        int moduleEnters;

        User(String uid, String userId, String nickname) {
            this.uid = uid;
            this.userId = userId;
            this.nickname = nickname;
        }
    }

    private static final class Room {
        final long id;
        final String hostUid;
        final int hostRtcUid;
        final boolean ticket;
        boolean live;
        int viewers;
        final long heat;

        Room(long id, boolean live, boolean ticket) {
            this.id = id;
            this.hostUid = "host" + id;
            this.hostRtcUid = 5000 + (int) id;
            this.live = live;
            this.ticket = ticket;
            this.viewers = (int) (id * 7 % 50);
            this.heat = id * 37 % 100 * 10;
        }

        String channel() {
            return "room_" + id;
        }
    }

    private final Map<String, String> merchants = Map.of(APP_ID, APP_SECRET);
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Object[]> accessTokens = new HashMap<>(); // token -> {user, expiry in ms}
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<Long, Room> rooms = new LinkedHashMap<>();
    private final Map<String, List<Room>> pools = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private List<String> apiDomains = new ArrayList<>();
    private JSONObject release;
    private int tokenTtl = 7200;
    private long sessions;
    private HttpServer server;
    private String base;

    public BackendServer() {
        // 24 rooms: every eighth is closed and every fifth sells tickets.
        for (long id = 1; id <= 24; id++) {
            rooms.put(id, new Room(id, id % 8 != 0, id % 5 == 0));
        }
    }

    /** Starts on a free localhost port; returns the base URL http://localhost:port. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        apiDomains.add(base);
        ImCloud.get().registerApp(IM_APP_KEY, IM_SECRET);
        for (Room room : rooms.values()) {
            if (room.live) RtcCloud.publishHost(room.channel(), room.hostRtcUid);
        }
        return base;
    }

    /** Not synchronized: stopping waits for a request in flight, which takes the lock. */
    public void stop() {
        server.stop(0);
        for (Room room : rooms.values()) RtcCloud.stopHost(room.channel());
    }

    public String baseUrl() {
        return base;
    }

    // ---- State changes for tests and the console ----

    public synchronized void closeRoom(long roomId) {
        Room room = rooms.get(roomId);
        room.live = false;
        RtcCloud.stopHost(room.channel());
    }

    public synchronized void markTicketPaid(String uid, long roomId) {
        users.get(uid).paidTickets.add(roomId);
    }

    /** A value may be a number or a numeric string; null leaves the field out. */
    public synchronized void setWallet(String uid, Object diamond, Object diamondDebt) {
        User user = users.get(uid);
        user.diamond = diamond;
        user.diamondDebt = diamondDebt;
    }

    public synchronized void follow(String uid, long roomId) {
        users.get(uid).follows.add(rooms.get(roomId).hostUid);
    }

    /** The API domains the client domains list names, in priority order (the default is this server). */
    public synchronized void setApiDomains(String... bases) {
        apiDomains = new ArrayList<>(Arrays.asList(bases));
    }

    /** The lifetime of the access and IM tokens issued from now on. */
    public synchronized void setTokenTtl(int seconds) {
        tokenTtl = seconds;
    }

    /** Publishes an H5 package release: a zip of manifest.json and the given index.html. */
    public synchronized void publishPackage(String version, long versionCode, long minSupportedVersionCode, String indexHtml)
            throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(new JSONObject().put("version", version).put("entry", "index.html").toString().getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(indexHtml.getBytes(StandardCharsets.UTF_8));
        }
        String path = "/files/packages/" + versionCode + ".zip";
        files.put(path, zip.toByteArray());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(zip.toByteArray())) sha.append(String.format("%02x", b));
        release = new JSONObject().put("version", version).put("version_code", versionCode).put("download_url", base + path)
                .put("sha256", sha.toString()).put("min_supported_version_code", minSupportedVersionCode);
    }

    /** Damages the published zip as a broken download would; the release keeps its sha256. */
    public synchronized void corruptPackage() {
        byte[] zip = files.get("/files/packages/" + release.optLong("version_code") + ".zip");
        zip[zip.length / 2] ^= 0x55;
    }

    // ---- HTTP ----

    private synchronized void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JSONObject body = type.startsWith("application/json") && raw.length > 0
                    ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
            Matcher roomPath = ROOM_PATH.matcher(path);
            if (path.startsWith("/files/")) {
                serveFile(ex, path);
            } else if (path.equals("/user/healthz")) {
                reply(ex, 200, 0, "ok", new JSONObject().put("status", "ok"));
            } else if (path.equals("/user/api/v1/auth/login")) {
                login(ex, body);
            } else if (path.equals("/user/api/v1/auth/refresh")) {
                User user = refreshTokens.get(body.optString("refresh_token"));
                if (user == null) reply(ex, 401, 401, "invalid refresh token", null);
                else reply(ex, 200, 0, "ok", new JSONObject().put("access_token", issueAccess(user)).put("expires_in", tokenTtl));
            } else if (path.equals("/user/api/v1/client/domains")) {
                reply(ex, 200, 0, "ok", domains());
            } else if (path.equals("/user/api/v1/client/version")) {
                long current = body.optLong("version_code");
                long latest = release == null ? 0 : release.getLong("version_code");
                reply(ex, 200, 0, "ok", new JSONObject().put("latest", release == null ? JSONObject.NULL : release)
                        .put("update_available", latest > current)
                        .put("force_update", release != null && current < release.getLong("min_supported_version_code")));
            } else {
                User user = bearer(ex);
                if (user == null) {
                    reply(ex, 401, 401, "unauthorized", null);
                } else if (roomPath.matches()) {
                    Room room = rooms.get(Long.parseLong(roomPath.group(1)));
                    if (room == null) reply(ex, 404, 404, "room not found", null);
                    else if (roomPath.group(2).equals("enter")) enter(ex, user, room);
                    else if (!room.live) reply(ex, 200, 6002, "room closed", null);
                    else reply(ex, 200, 0, "ok", new JSONObject().put("room_id", room.id).put("is_live", true));
                } else {
                    userRoute(ex, path, query, user, raw, type);
                }
            }
        } catch (Exception e) {
            reply(ex, 500, 500, String.valueOf(e.getMessage()), null);
        }
    }

    private void userRoute(HttpExchange ex, String path, Map<String, String> query, User user, byte[] raw, String type)
            throws Exception {
        List<Room> live = new ArrayList<>();
        for (Room room : rooms.values()) if (room.live) live.add(room);
        live.sort(Comparator.comparingLong((Room room) -> -room.heat));
        switch (path) {
            case "/user/api/v1/live-module/enter":
                reply(ex, 200, 0, "ok", new JSONObject().put("entered", ++user.moduleEnters));
                break;
            case "/message/api/v1/im/token": {
                long expire = System.currentTimeMillis() / 1000 + tokenTtl;
                reply(ex, 200, 0, "ok", new JSONObject().put("exists", true).put("appkey", IM_APP_KEY)
                        .put("userId", user.userId).put("token", ImCloud.signToken(IM_SECRET, IM_APP_KEY, user.userId, expire))
                        .put("expire", expire));
                break;
            }
            case "/wallet/api/v1/wallet/balance":
                reply(ex, 200, 0, "ok", new JSONObject().putOpt("diamond", user.diamond).putOpt("diamond_debt", user.diamondDebt));
                break;
            case "/user/api/v1/files/upload":
                upload(ex, raw, type);
                break;
            case "/room/api/v1/recommend": {
                // A pool is the live list as ranked at the first page; later pages page through the same pool.
                String token = query.getOrDefault("pool_token", "");
                if (!pools.containsKey(token)) {
                    token = UUID.randomUUID().toString();
                    pools.put(token, live);
                }
                page(ex, pools.get(token), query, user, token);
                break;
            }
            case "/room/api/v1/discover/feed": {
                List<Room> all = new ArrayList<>(rooms.values());
                all.sort(Comparator.comparingInt((Room room) -> -room.viewers));
                page(ex, all, query, user, null);
                break;
            }
            case "/room/api/v1/follow/recommend":
                live.removeIf(room -> user.follows.contains(room.hostUid));
                page(ex, live, query, user, null);
                break;
            case "/room/api/v1/following": {
                List<Room> followed = new ArrayList<>();
                for (Room room : rooms.values()) if (user.follows.contains(room.hostUid)) followed.add(room);
                page(ex, followed, query, user, null);
                break;
            }
            default:
                reply(ex, 404, 404, "not found: " + path, null);
        }
    }

    private void login(HttpExchange ex, JSONObject body) throws Exception {
        String appId = body.optString("app_id");
        String uid = body.optString("host_uid");
        String secret = merchants.get(appId);
        String text = appId + "\n" + uid + "\n" + body.optLong("timestamp");
        if (secret == null || uid.isEmpty() || !ImCloud.hmac(secret, text).equals(body.optString("sign"))) {
            reply(ex, 401, 1001, "invalid signature", null);
            return;
        }
        User user = users.computeIfAbsent(uid, key -> new User(key, String.valueOf(10001 + users.size()),
                body.optString("nickname", "LiveUser")));
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, user);
        long expire = System.currentTimeMillis() / 1000 + tokenTtl;
        reply(ex, 200, 0, "ok", new JSONObject().put("access_token", issueAccess(user)).put("refresh_token", refresh)
                .put("expires_in", tokenTtl).put("appid", RTC_APP_ID).put("appkey", IM_APP_KEY).put("userId", user.userId)
                .put("token", ImCloud.signToken(IM_SECRET, IM_APP_KEY, user.userId, expire)).put("expire", expire)
                .put("nickname", user.nickname));
    }

    private void enter(HttpExchange ex, User user, Room room) throws Exception {
        if (!room.live) {
            reply(ex, 200, 6002, "room closed", null);
        } else if (room.ticket && !user.paidTickets.contains(room.id)) {
            reply(ex, 200, 6002, "ticket required", null);
        } else {
            long expire = System.currentTimeMillis() / 1000 + tokenTtl;
            room.viewers++;
            reply(ex, 200, 0, "ok", new JSONObject().put("room_id", room.id).put("session_id", ++sessions)
                    .put("rtc_channel", room.channel()).put("rtc_token", rtcToken(room, user))
                    .put("rtc_token_uid", Integer.parseInt(user.userId)).put("rtc_host_uid", room.hostRtcUid)
                    .put("im_group_id", room.channel()).put("im_app_key", IM_APP_KEY).put("im_user_id", user.userId)
                    .put("im_token", ImCloud.signToken(IM_SECRET, IM_APP_KEY, user.userId, expire))
                    .put("token_expire_at", expire).put("online_count", room.viewers));
        }
    }

    private void page(HttpExchange ex, List<Room> list, Map<String, String> query, User user, String poolToken)
            throws Exception {
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        int size = Math.max(1, Integer.parseInt(query.getOrDefault("page_size", "20")));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
            Room room = list.get(i);
            items.put(new JSONObject().put("room_id", room.id).put("title", "Room " + room.id)
                    .put("cover", "/files/covers/" + room.id + ".png").put("nickname", "Host " + room.id)
                    .put("avatar", "/files/avatars/" + room.hostUid + ".png").put("rtc_host_uid", room.hostRtcUid)
                    .put("rtc_channel", room.channel()).put("rtc_token", rtcToken(room, user))
                    .put("rtc_token_uid", Integer.parseInt(user.userId)).put("heat", room.heat)
                    .put("viewer_count", room.viewers).put("is_live", room.live)
                    .put("ticket_show_status", room.ticket ? (user.paidTickets.contains(room.id) ? 2 : 1) : 0));
        }
        reply(ex, 200, 0, "ok", new JSONObject().put("list", items).put("has_more", page * size < list.size())
                .put("total", list.size()).putOpt("pool_token", poolToken));
    }

    private JSONObject domains() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < apiDomains.size(); i++) {
            list.put(new JSONObject().put("type", "api").put("base_url", apiDomains.get(i))
                    .put("health_check_path", "/user/healthz").put("priority", i + 1));
        }
        list.put(new JSONObject().put("type", "resource").put("base_url", base).put("health_check_path", "").put("priority", 1));
        return new JSONObject().put("revision", apiDomains.hashCode()).put("domains", list);
    }

    /** Multipart form: "file" (kept and served under /files/uploads/) and "purpose". */
    private void upload(HttpExchange ex, byte[] raw, String type) throws Exception {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String purpose = "";
        String name = null;
        byte[] content = null;
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                name = file.group(1);
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (headers.contains("name=\"purpose\"")) {
                purpose = value;
            }
        }
        if (content == null) {
            reply(ex, 400, 400, "file required", null);
            return;
        }
        String path = "/files/uploads/" + (files.size() + 1) + "-" + name.replaceAll("[^\\w.-]", "_");
        files.put(path, content);
        reply(ex, 200, 0, "ok", new JSONObject().put("path", path).put("url", base + path).put("purpose", purpose)
                .put("size", content.length));
    }

    private void serveFile(HttpExchange ex, String path) throws Exception {
        Matcher image = Pattern.compile("/files/(covers|avatars|gifts)/(\\w+)\\.png").matcher(path);
        byte[] data = image.matches() ? png(image.group(2).hashCode()) : files.get(path);
        if (data == null) {
            reply(ex, 404, 404, "not found: " + path, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", image.matches() ? "image/png" : "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    // ---- Helpers ----

    private String issueAccess(User user) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, new Object[] {user, System.currentTimeMillis() + tokenTtl * 1000L});
        return token;
    }

    private User bearer(HttpExchange ex) {
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Object[] entry = header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        return entry != null && (Long) entry[1] > System.currentTimeMillis() ? (User) entry[0] : null;
    }

    private static String rtcToken(Room room, User user) {
        return ImCloud.hmac(RTC_SECRET, room.channel() + "\n" + user.userId);
    }

    private static void reply(HttpExchange ex, int status, int code, String message, JSONObject data) throws IOException {
        byte[] out = new JSONObject(Map.of("code", code, "message", message, "data", data == null ? JSONObject.NULL : data))
                .toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** A 32x32 PNG in one colour picked from the seed. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((seed & 0xff) / 255f, 0.6f, 0.9f);
        for (int i = 0; i < 32 * 32; i++) image.setRGB(i % 32, i / 32, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

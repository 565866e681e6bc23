/*
 * Checks ApiClient against a local HttpServer whose handler answers each request with the next
 * queued status and body, and records what it received. The client reads its bearer token from the
 * token field. Its unauthorized callback counts calls and switches the token to t2, so tests can
 * see a refresh and the retried request. Tests queue replies first, make calls, then compare
 * results, ApiException fields and the recorded requests.
 */
package api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Replies are taken in queue order, one per request; a request with none queued makes remove
     * throw in the handler.
     */
    private final Deque<Object[]> replies = new ArrayDeque<>();
    /**
     * Each entry is the method, URI, Authorization header and body joined by spaces; a request
     * without the header records null.
     */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private ApiClient client;
    private String token = "t1";
    private int unauthorized;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port on loopback.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            Object[] reply = replies.remove();
            byte[] out = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders((Integer) reply[0], out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        client = new ApiClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", () -> token, () -> {
            unauthorized++;
            token = "t2";
            return Unit.INSTANCE;
        }, null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void reply(int status, String body) {
        replies.add(new Object[] {status, body});
    }

    @Test
    public void codeZeroUnwrapsData() throws Exception {
        reply(200, "{\"code\":0,\"data\":{\"id\":7}}");
        // A non-object data value comes back wrapped under value, and null data as an empty
        // object.
        reply(200, "{\"code\":0,\"data\":5}");
        reply(200, "{\"code\":0,\"data\":null}");
        assertEquals(7, client.get("/room", null, true).getInt("id"));
        assertEquals(5, client.post("/room", null, true).getInt("value"));
        assertEquals(0, client.get("/room", null, true).length());
    }

    @Test
    public void failuresThrowApiExceptionWithCodeAndHttpStatus() {
        reply(400, "{\"code\":1001,\"message\":\"bad room\"}");
        reply(502, "");
        reply(200, "<html>");
        reply(503, "{\"message\":\"down\"}");
        ApiException coded = assertThrows(ApiException.class, () -> client.get("/room", null, true));
        assertEquals(1001, coded.code);
        assertEquals(400, coded.httpStatus);
        assertEquals("bad room", coded.getMessage());
        // An empty body fails with the HTTP status as the code.
        ApiException empty = assertThrows(ApiException.class, () -> client.get("/room", null, true));
        assertEquals(502, empty.code);
        assertEquals("empty body", empty.getMessage());
        // A body that is not JSON fails with its status, even on 200.
        ApiException invalid = assertThrows(ApiException.class, () -> client.get("/room", null, true));
        assertEquals(200, invalid.code);
        assertEquals("invalid json", invalid.getMessage());
        // A failed status whose body has no code fails with the status.
        ApiException uncoded = assertThrows(ApiException.class, () -> client.get("/room", null, true));
        assertEquals(503, uncoded.code);
        assertEquals("down", uncoded.getMessage());
    }

    @Test
    public void unauthorizedIsRetriedOnceThroughOnUnauthorized() throws Exception {
        // An empty 401 triggers one refresh, then the call is repeated with the new token; the
        // trailing space is the empty body.
        reply(401, "");
        reply(200, "{\"code\":0,\"data\":{\"ok\":true}}");
        assertEquals(true, client.get("/me", null, true).getBoolean("ok"));
        assertEquals(1, unauthorized);
        assertEquals("GET /me Bearer t1 ", seen.get(0));
        assertEquals("GET /me Bearer t2 ", seen.get(1));

        reply(401, "");
        reply(401, "");
        // A second 401 on the retry is not refreshed again: the whole call makes one callback and
        // two requests.
        ApiException e = assertThrows(ApiException.class, () -> client.get("/me", null, true));
        assertEquals(401, e.httpStatus);
        assertEquals(2, unauthorized);
        assertEquals(4, seen.size());
    }

    @Test
    public void queryAndBodyAreEncoded() throws Exception {
        reply(200, "{\"code\":0}");
        reply(200, "{\"code\":0}");
        reply(200, "{\"code\":0}");
        // The path gets a leading slash, JSON null values are dropped, and false sends no
        // Authorization header.
        client.get("rooms", new JSONObject().put("q", "a b&c").put("gone", JSONObject.NULL).put("page", 2), false);
        // A post with no body sends {}.
        client.post("/follow", null, true);
        client.post("/follow", new JSONObject().put("uid", "u1"), true);
        assertEquals("GET /rooms?q=a%20b%26c&page=2 null ", seen.get(0));
        assertEquals("POST /follow Bearer t1 {}", seen.get(1));
        assertEquals("POST /follow Bearer t1 {\"uid\":\"u1\"}", seen.get(2));
    }
}

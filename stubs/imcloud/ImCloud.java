// Stand-in for the IM cloud service (not served): an in-process IM service. Apps are registered with their key and
// secret; a login token is signed with the app's secret for one user and carries its expiry (unix seconds).
package imcloud;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ImCloud {
    private static final ImCloud INSTANCE = new ImCloud();

    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    public static ImCloud get() {
        return INSTANCE;
    }

    public void registerApp(String appKey, String secret) {
        secrets.put(appKey, secret);
    }

    /** The token the backend issues: "userId.expireAt.signature". */
    public static String signToken(String secret, String appKey, String userId, long expireAt) {
        return userId + "." + expireAt + "." + hmac(secret, appKey + "\n" + userId + "\n" + expireAt);
    }

    static String hmac(String secret, String text) {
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

/*
 * Stand-in for Google's OAuth token endpoint and the FCM HTTP v1 send endpoint (not part of the app),
 * served by StandInServer. POST /token takes a JWT-bearer grant, checks the RS256 assertion against
 * the public key registered for the service account of the app's asset
 * your-project-id-firebase-adminsdk.json (a key made for this stand-in) and issues an access token.
 * POST /v1/projects/<id>/messages:send accepts only tokens issued here, checks the message's shape
 * and keeps what it received (messages()).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInFcm {

    private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final String AUDIENCE = "https://oauth2.googleapis.com/token";
    private static final String SCOPE = "https://www.googleapis.com/auth/firebase.messaging";
    private static final long TOKEN_SECONDS = 3600;

    /** The registered service account: its key id, e-mail and public key (X.509, base64). */
    private static final String KEY_ID = "standin-key-1";
    private static final String CLIENT_EMAIL = "firebase-adminsdk@your-project-id.iam.gserviceaccount.com";
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt+/9r3aR4k8TM4nhNPu3TagsIyK45JgbWd+KaZL9ldR+Vl7MskX1"
            + "92quGcOrybT4iX2WvCwTPzAcRIWxhMzA8wv1QwTGJj6SApHPQ8IcyKi8HrUhgbjlQ7fJVd8mWmoqHQZwb5hmK7IwmGflffLo"
            + "Zu4LQqHIXvw5UQi16AkwgZ4RX6gkx8hEhVBaIgqR/q25ONk2dzSVTHLYvXsQ2kUAYAKksPNZnm5/JX3u+lhLPhtQtpAGrrsO"
            + "I6GK2+YMT0KrV7hA0LLjK7Okk0VXvntRnB4WihmigHEgQdd7ME5zft3SlWhnZ2iZqg9cLml33Z63mDVdbg+BUy0fPF69on4v"
            + "WQIDAQAB";

    /**
     * Only token, notification and data are allowed at the top level here, so a message addressed
     * by topic or condition, or one that carries android, apns, webpush or fcm_options, is
     * refused, though FCM HTTP v1 accepts all of these.
     */
    private static final Set<String> MESSAGE_KEYS = Set.of("token", "notification", "data");
    private static final Set<String> NOTIFICATION_KEYS = Set.of("title", "body", "image");

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> tokens = new HashMap<>();   // access token -> expiry (epoch s)
    private final List<JsonObject> received = new ArrayList<>();

    void register(HttpServer http) {
        http.createContext("/token", this::token);
        http.createContext("/v1/projects/", this::send);
    }

    /** The messages accepted so far, oldest first (each the "message" object with "project" added). */
    public synchronized List<JsonObject> messages() {
        return new ArrayList<>(received);
    }

    // ---------------------------------------------------------------- POST /token

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String problem = !"POST".equals(ex.getRequestMethod()) ? "POST required"
                : !GRANT_TYPE.equals(form.get("grant_type")) ? "Invalid grant_type"
                : checkAssertion(form.getOrDefault("assertion", ""));
        if (problem != null) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "invalid_grant");
            err.addProperty("error_description", problem);
            reply(ex, 400, err);
            return;
        }
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        String token = "standin." + Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        synchronized (this) {
            tokens.put(token, StandInState.now() + TOKEN_SECONDS);
        }
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("expires_in", TOKEN_SECONDS);
        out.addProperty("token_type", "Bearer");
        reply(ex, 200, out);
    }

    /** null when the assertion is a JWT signed by the registered key with the right claims. */
    private String checkAssertion(String jwt) {
        String[] part = jwt.split("\\.");
        if (part.length != 3) return "Invalid JWT";
        try {
            Base64.Decoder dec = Base64.getUrlDecoder();
            JsonObject header = JsonParser.parseString(new String(dec.decode(part[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject claims = JsonParser.parseString(new String(dec.decode(part[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"RS256".equals(StandInApi.s(header, "alg"))) return "Invalid JWT: alg must be RS256";
            if (!KEY_ID.equals(StandInApi.s(header, "kid"))) return "Invalid JWT Signature: unknown key id";

            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update((part[0] + "." + part[1]).getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(dec.decode(part[2]))) return "Invalid JWT Signature.";

            long now = StandInState.now();
            if (!CLIENT_EMAIL.equals(StandInApi.s(claims, "iss"))) return "Invalid JWT: unknown issuer";
            if (!AUDIENCE.equals(StandInApi.s(claims, "aud"))) return "Invalid JWT: wrong audience";
            // Only an exp already past or an iat more than 300 s ahead is refused here; Google's
            // token endpoint also refuses an exp more than one hour after iat, which this stub
            // lets through.
            if (StandInApi.l(claims, "exp", 0) < now || StandInApi.l(claims, "iat", Long.MAX_VALUE) > now + 300) {
                return "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe";
            }
            if (!List.of(StandInApi.s(claims, "scope").split(" ")).contains(SCOPE)) return "Invalid scope";
            return null;
        } catch (IllegalArgumentException | IllegalStateException | GeneralSecurityException e) {
            return "Invalid JWT: " + e.getMessage();
        }
    }

    // ---------------------------------------------------------------- POST /v1/projects/<id>/messages:send

    private void send(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String project = path.substring("/v1/projects/".length(), Math.max("/v1/projects/".length(), path.indexOf('/', "/v1/projects/".length())));
        if (!"POST".equals(ex.getRequestMethod()) || project.isEmpty() || !path.endsWith("/messages:send")) {
            error(ex, 404, "NOT_FOUND", "Requested entity was not found.");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        // Tokens are not tied to a project, so any live token issued here is accepted for any
        // project id in the path, unlike FCM, which checks the caller's access to that project.
        synchronized (this) {
            Long expiry = tokens.get(token);
            if (expiry == null || expiry < StandInState.now()) {
                error(ex, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
                return;
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("application/json")) {
            error(ex, 400, "INVALID_ARGUMENT", "Content-Type must be application/json.");
            return;
        }
        JsonObject message;
        try {
            message = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("message");
        } catch (RuntimeException e) {
            message = null;
        }
        String problem = message == null ? "Invalid JSON payload received: no message object." : checkMessage(message);
        if (problem != null) {
            error(ex, 400, "INVALID_ARGUMENT", problem);
            return;
        }
        JsonObject kept = message.deepCopy();
        kept.addProperty("project", project);
        int n;
        synchronized (this) {
            received.add(kept);
            n = received.size();
        }
        JsonObject out = new JsonObject();
        // The name ends in a running count of the messages accepted here, whereas FCM returns an
        // opaque message id.
        out.addProperty("name", "projects/" + project + "/messages/" + n);
        reply(ex, 200, out);
    }

    /** null when the message has a token, an optional notification and optional string data. */
    private static String checkMessage(JsonObject message) {
        for (String key : message.keySet()) {
            if (!MESSAGE_KEYS.contains(key)) return "Invalid JSON payload received. Unknown name \"" + key + "\" at 'message'.";
        }
        JsonElement token = message.get("token");
        // Any non-empty string passes as the recipient here, whereas FCM rejects registration
        // tokens it does not know.
        if (token == null || !token.isJsonPrimitive() || token.getAsString().isEmpty()) return "Recipient of the message is not set.";
        JsonElement notification = message.get("notification");
        if (notification != null && !notification.isJsonNull()) {
            if (!notification.isJsonObject()) return "Invalid value at 'message.notification'.";
            for (Map.Entry<String, JsonElement> e : notification.getAsJsonObject().entrySet()) {
                if (!NOTIFICATION_KEYS.contains(e.getKey())) return "Unknown name \"" + e.getKey() + "\" at 'message.notification'.";
                if (!isString(e.getValue())) return "Invalid value at 'message.notification." + e.getKey() + "'.";
            }
        }
        JsonElement data = message.get("data");
        if (data != null && !data.isJsonNull()) {
            if (!data.isJsonObject()) return "Invalid value at 'message.data'.";
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject().entrySet()) {
                if (!isString(e.getValue())) return "Invalid value at 'message.data[" + e.getKey() + "]': data values must be strings.";
            }
        }
        // No payload size limit is checked here, while FCM refuses messages whose payload exceeds
        // 4096 bytes.
        return null;
    }

    private static boolean isString(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
    }

    private static void error(HttpExchange ex, int code, String status, String message) throws IOException {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        inner.addProperty("status", status);
        JsonObject out = new JsonObject();
        out.add("error", inner);
        reply(ex, code, out);
    }

    private static void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

// Stand-in for the app's commerce API server: keeps accounts, orders, trial claims and devices in memory,
// loaded from a JSON data object given at start, and answers the paths the app calls from what was sent.
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStubServer {
    private static final String BASE = "/v1/beta/commerce";
    private static final Pattern DEVICES = Pattern.compile(BASE + "/accounts/([^/]+)/devices");
    private static final String[] FIELDS = {"id", "email", "registered", "login", "google_linked",
            "display_name", "trial_claimed", "gift_bytes", "remaining_bytes", "used_bytes"};

    public final HttpServer http;
    private final JSONObject config;
    private final int rateLimit;
    private final List<JSONObject> accounts = new ArrayList<>();
    private final Map<String, JSONObject> bound = new HashMap<>();
    private final Set<String> trialDevices = new HashSet<>();
    private final Map<String, String> states = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();

    private ApiStubServer(JSONObject data, int port) throws IOException {
        config = data.optJSONObject("config") != null ? data.optJSONObject("config") : new JSONObject();
        rateLimit = data.optInt("rate_limit");
        JSONArray list = data.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i), d = fresh(a.optString("id", UUID.randomUUID().toString()));
            for (var keys = d.keys(); keys.hasNext(); ) {
                String k = keys.next();
                if (!a.has(k)) put(a, k, d.opt(k));
            }
            accounts.add(a);
            JSONArray devices = a.optJSONArray("devices");
            for (int j = 0; j < devices.length(); j++) bound.put(devices.optString(j), a);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiStubServer start(JSONObject data) throws IOException {
        return start(data, 0);
    }

    private static ApiStubServer start(JSONObject data, int port) throws IOException {
        ApiStubServer server = new ApiStubServer(data, port);
        VpnStubRoutes.register(server, data.optJSONObject("vpn"));
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized JSONObject accountFor(HttpExchange ex) {
        return account(ex.getRequestHeaders().getFirst("X-Device-Id"));
    }

    private JSONObject account(String device) {
        JSONObject a = bound.get(device);
        if (a == null) {
            a = fresh(UUID.randomUUID().toString());
            put(a, "devices", new JSONArray().put(device));
            accounts.add(a);
            bound.put(device, a);
        }
        return a;
    }

    private static JSONObject fresh(String id) {
        return obj("id", id, "email", "", "registered", false, "login", "", "google_linked", false,
                "display_name", "", "trial_claimed", false, "gift_bytes", 0L, "remaining_bytes", 0L,
                "used_bytes", 0L, "devices", new JSONArray(), "orders", new JSONArray(),
                "traffic_events", new JSONArray());
    }

    public static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Request JSON ({} when empty); on invalid JSON answers 400 "bad_request" and throws. */
    public static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            send(ex, 400, error("bad_request"));
            throw new IOException("bad_request", e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (limited(ex.getRequestHeaders().getFirst("X-Device-Id") + " " + path)) {
            send(ex, 429, error("rate_limited"));
            return;
        }
        JSONObject in = method.equals("POST") ? body(ex) : null;
        JSONObject[] out = route(ex, method + " " + path, in);
        send(ex, out[0].optInt("status"), out[1]);
    }

    private synchronized boolean limited(String key) {
        return rateLimit > 0 && hits.merge(key, 1, Integer::sum) > rateLimit;
    }

    private synchronized JSONObject[] route(HttpExchange ex, String call, JSONObject in) {
        Matcher m = DEVICES.matcher(call.substring(call.indexOf(' ') + 1));
        String device = ex.getRequestHeaders().getFirst("X-Device-Id");
        switch (call) {
            case "GET " + BASE + "/config": return ok(config);
            case "GET " + BASE + "/me": {
                JSONObject a = account(device), view = new JSONObject();
                for (String k : FIELDS) put(view, k, a.opt(k));
                return ok(obj("account", view, "orders", a.opt("orders"), "traffic_events", a.opt("traffic_events")));
            }
            case "POST " + BASE + "/trial/claim": return trial(account(device), device, in);
            case "POST " + BASE + "/password/login": return login(account(device), device, in);
            case "POST " + BASE + "/google/start": {
                if (!config.optBoolean("google_enabled")) return fail(403, "google_disabled");
                account(device);
                String token = UUID.randomUUID().toString();
                states.put(token, device);
                return ok(obj("url", url() + BASE + "/google/callback?state=" + token));
            }
            case "GET " + BASE + "/google/callback": {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String owner = states.remove(q.getOrDefault("state", ""));
                if (owner == null) return fail(400, "invalid_state");
                JSONObject a = account(owner);
                put(a, "registered", true);
                put(a, "google_linked", true);
                if (q.get("email") != null) {
                    put(a, "email", q.get("email"));
                    put(a, "login", q.get("email"));
                }
                return ok(obj("ok", true));
            }
            default:
                if (call.startsWith("GET ") && m.matches()) {
                    JSONObject a = account(device);
                    if (!a.optString("id").equals(m.group(1))) return fail(403, "forbidden");
                    JSONArray list = new JSONArray(), devices = a.optJSONArray("devices");
                    for (int i = 0; i < devices.length(); i++) list.put(obj("id", devices.optString(i)));
                    return ok(obj("devices", list));
                }
                return fail(404, "not_found");
        }
    }

    private JSONObject[] trial(JSONObject a, String device, JSONObject in) {
        if (!terms(in)) return fail(409, "terms_outdated");
        if (!a.optBoolean("google_linked")) return fail(403, "google_link_required");
        if (a.optBoolean("trial_claimed")) return ok(obj("ok", true, "gift_status", "google_used"));
        if (trialDevices.contains(device)) return ok(obj("ok", true, "gift_status", "device_used"));
        long bytes = config.optLong("trial_bytes");
        put(a, "gift_bytes", a.optLong("gift_bytes") + bytes);
        put(a, "remaining_bytes", a.optLong("remaining_bytes") + bytes);
        put(a, "trial_claimed", true);
        a.optJSONArray("traffic_events").put(obj("id", sha256(a.optString("id") + System.nanoTime()),
                "kind", "trial", "delta_bytes", bytes, "created_at", Instant.now().toString()));
        trialDevices.add(device);
        return ok(obj("ok", true, "gift_status", "granted"));
    }

    private JSONObject[] login(JSONObject current, String device, JSONObject in) {
        String login = in.optString("login"), password = in.optString("password");
        if (!config.optBoolean("credentials_enabled")) return fail(403, "credentials_disabled");
        if (!terms(in)) return fail(409, "terms_outdated");
        if (current.optBoolean("registered") && !current.optString("login").equalsIgnoreCase(login))
            return fail(409, "account_already_signed_in");
        for (JSONObject a : accounts) {
            if (!login.isEmpty() && a.optString("login").equalsIgnoreCase(login)
                    && a.has("password") && a.optString("password").equals(password)) {
                JSONArray old = current.optJSONArray("devices");
                for (int i = old.length() - 1; i >= 0; i--) if (old.optString(i).equals(device)) old.remove(i);
                a.optJSONArray("devices").put(device);
                bound.put(device, a);
                return ok(obj("ok", true));
            }
        }
        return fail(401, "invalid_credentials");
    }

    private boolean terms(JSONObject in) {
        return in.optString("terms_version").equals(config.optString("terms_version"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject[] ok(JSONObject body) {
        return new JSONObject[] {obj("status", 200), body};
    }

    private static JSONObject[] fail(int status, String code) {
        return new JSONObject[] {obj("status", status), error(code)};
    }

    private static JSONObject error(String code) {
        return obj("error", code);
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]);
        return o;
    }

    public static void main(String[] args) throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of(args[0])));
        ApiStubServer server = start(data, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println(server.url());
    }
}

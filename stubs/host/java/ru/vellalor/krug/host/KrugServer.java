/*
 * Stand-in for the Krug server (stubs/): krug.example's API and vellalor.ru's media, answered on
 * 127.0.0.1:443 from its own state, read from a seed (the start's is stubs/host/seed.json; the tests
 * make theirs): users and their sessions, calls (caller, callee, state) and media files. The hosts
 * file and trust store that the pom gives the JVM lead both hosts here; the build makes the
 * certificate. No or unknown session gives 401, an unknown call or file 404, a wrong CSRF token 403.
 */
package ru.vellalor.krug.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes every request through one handler: handle reads the request, then, holding the server's
 * lock, answer picks a reply from the shared maps and the outcome is appended to log, so log() and
 * a concurrent load never see half a request. The HTTPS socket is bound only on the first start
 * call in a process, using the trust store's own key pair as its certificate; later calls only
 * clear and refill the maps from the new seed. Each CSRF token is keyed by the session that
 * fetched it.
 */
public final class KrugServer {
    private static final Pattern CALL = Pattern.compile("/api/voice/calls/([^/]+)(/end)?");
    private static final Pattern MEDIA = Pattern.compile("/media/([^/]+)");
    private static KrugServer running;
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> calls = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    private record Reply(int status, byte[] body, String type, String cookie) {
        static Reply json(int status, JSONObject body) {
            return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json", null);
        }

        static Reply error(int status) {
            return json(status, new JSONObject(Map.of("status", status)));
        }
    }

    private KrugServer() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this process and (re)loads its state from the seed. */
    public static synchronized KrugServer start(JSONObject seed) throws Exception {
        if (running == null) running = new KrugServer();
        running.load(seed);
        return running;
    }

    private synchronized void load(JSONObject seed) {
        names.clear();
        sessions.clear();
        tokens.clear();
        calls.clear();
        media.clear();
        log.clear();
        JSONArray users = seed.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            names.put(user.optString("id"), user.optString("name"));
            sessions.put(user.optString("session"), user.optString("id"));
        }
        JSONArray seeded = seed.optJSONArray("calls");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject call = seeded.optJSONObject(i);
            calls.put(call.optString("id"), call);
        }
        JSONArray files = seed.optJSONArray("media");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            media.put(file.optString("id"), file.optString("text").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Each request handled so far, as "METHOD host/path status". */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            synchronized (this) {
                reply = answer(method, host, path, exchange.getRequestHeaders(), new String(body, StandardCharsets.UTF_8));
                log.add(method + " " + host + path + " " + reply.status());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.cookie() != null) exchange.getResponseHeaders().add("Set-Cookie", reply.cookie());
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } catch (Exception ignored) {
        }
    }

    private Reply answer(String method, String host, String path, Headers headers, String body) {
        String session = cookie(headers.getFirst("Cookie"), "session");
        String user = sessions.get(session);
        Matcher file = MEDIA.matcher(path);
        if (host.equals("vellalor.ru") && file.matches()) {
            if (!method.equals("GET")) return Reply.error(405);
            if (user == null) return Reply.error(401);
            byte[] bytes = media.get(file.group(1));
            return bytes == null ? Reply.error(404) : new Reply(200, bytes, "application/octet-stream", null);
        }
        if (!host.equals("krug.example") || !path.startsWith("/api/")) return Reply.error(404);
        if (user == null) return Reply.error(401);
        if (path.equals("/api/me")) {
            return Reply.json(200, new JSONObject(Map.of("id", user, "name", names.get(user))));
        }
        if (path.equals("/api/csrf")) {
            String token = UUID.randomUUID().toString();
            tokens.put(session, token);
            return new Reply(200, new JSONObject(Map.of("token", token)).toString().getBytes(StandardCharsets.UTF_8),
                    "application/json", "XSRF-TOKEN=" + token + "; Path=/; Secure");
        }
        Matcher route = CALL.matcher(path);
        if (!route.matches()) return Reply.error(404);
        boolean end = route.group(2) != null;
        if (!method.equals(end ? "POST" : "GET")) return Reply.error(405);
        if (end && !String.valueOf(headers.getFirst("X-CSRF-TOKEN")).equals(tokens.get(session))) {
            return Reply.error(403);
        }
        JSONObject call = calls.get(route.group(1));
        if (call == null || !user.equals(call.optString("caller")) && !user.equals(call.optString("callee"))) {
            return Reply.error(404);
        }
        if (end) {
            try {
                new JSONObject(body);
                call.put("state", "ended");
            } catch (Exception e) {
                return Reply.error(400);
            }
        }
        boolean incoming = user.equals(call.optString("callee"));
        String peer = call.optString(incoming ? "caller" : "callee");
        return Reply.json(200, new JSONObject(Map.of("id", route.group(1), "state", call.optString("state"),
                "incoming", incoming, "peer", new JSONObject(Map.of("id", peer, "name", names.getOrDefault(peer, ""))))));
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String pair : header.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) return parts[1];
        }
        return null;
    }
}

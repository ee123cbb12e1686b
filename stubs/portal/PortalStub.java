/*
 * Stand-in for the portal's server, which can't be had here: a JDK HttpServer on 127.0.0.1 that answers the
 * app's two calls from what it is given.
 *   GET  /pz/app_settings?app_profile_id=P[&app_unique_id=U]  the profile's settings as JSON:
 *        {"app_unique_id":"U","white_list_domains":[...]}. A unique id that it handed out is kept; any other
 *        gets a new one. 404 for a profile that it doesn't hold.
 *   POST /pz/app_log  keeps the posted log entry (the app's JSON) in logs.
 * The app reaches it through the JVM's http proxy setting, or through a host that names it.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalStub {
    // app profile id -> its white list of domains
    public final Map<String, List<String>> profiles = new ConcurrentHashMap<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    private final Set<String> uniqueIds = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public PortalStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pz/app_settings", this::settings);
        server.createContext("/pz/app_log", this::log);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void settings(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        List<String> whiteList = profiles.get(String.valueOf(query.get("app_profile_id")));
        if (whiteList == null) {
            answer(exchange, 404, "{\"error\":\"unknown app profile\"}");
            return;
        }
        String uniqueId = query.get("app_unique_id");
        if (uniqueId == null || !uniqueIds.contains(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
            uniqueIds.add(uniqueId);
        }
        StringBuilder domains = new StringBuilder();
        for (String domain : whiteList) {
            domains.append(domains.length() == 0 ? "\"" : ",\"").append(domain).append('"');
        }
        answer(exchange, 200, "{\"app_unique_id\":\"" + uniqueId + "\",\"white_list_domains\":[" + domains + "]}");
    }

    private void log(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST a log entry\"}");
            return;
        }
        logs.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        answer(exchange, 200, "{\"ok\":1}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

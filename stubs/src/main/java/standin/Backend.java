// Stand-in for the Calrabex backend (not the real one): a small HTTP server on this machine that
// answers the plug-in's calls from what it was started with and what is typed to it.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Settings: port (8095), key, secret, reward.enabled (true), reward.mode (any_server), reward.lobby
 * (lobby), reward.command, latest (the newest plug-in version, 1.0.0). Typed lines: {@code code CODE},
 * {@code credits PLAYER AMOUNT}, {@code discord AUTHOR MESSAGE}, {@code latest VERSION}.
 */
public final class Backend {
    private final Map<String, String> settings;
    private final Consumer<String> out;
    private final Gson gson = new Gson();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    /** Linked players: uuid to name, and uuid to credits. */
    private final Map<String, String> linked = new ConcurrentHashMap<>();
    private final Map<String, Long> credits = new ConcurrentHashMap<>();
    private final List<Map<String, String>> discordMessages = new CopyOnWriteArrayList<>();
    /** How many Discord messages each server id has been handed. */
    private final Map<String, Integer> handedOut = new ConcurrentHashMap<>();
    private volatile String latest;
    private HttpServer http;

    public Backend(Map<String, String> settings, Consumer<String> out) {
        this.settings = settings;
        this.out = out;
        this.latest = settings.getOrDefault("latest", "1.0.0");
    }

    /** Starts listening on 127.0.0.1 and answers the port (port=0 takes a free one). */
    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getOrDefault("port", "8095"))), 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        http.start();
        out.accept("[backend] listening on port " + http.getAddress().getPort());
        return http.getAddress().getPort();
    }

    public void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "code" -> codes.add(words[1]);
            case "latest" -> latest = words[1];
            case "discord" -> discordMessages.add(Map.of("author", words[1], "content", words[2]));
            case "credits" -> {
                String uuid = linked.entrySet().stream().filter(player -> player.getValue().equalsIgnoreCase(words[1]))
                        .map(Map.Entry::getKey).findFirst().orElse(null);
                if (uuid == null) {
                    out.accept("[backend] " + words[1] + " is not linked");
                    return;
                }
                credits.put(uuid, Long.parseLong(words[2]));
            }
            default -> {
                out.accept("[backend] unknown: " + line + " (code CODE | credits PLAYER AMOUNT | discord AUTHOR MESSAGE | latest VERSION)");
                return;
            }
        }
        out.accept("[backend] ok: " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        if (!settings.get("key").equals(exchange.getRequestHeaders().getFirst("X-API-Key"))
                || signature == null || !signature.equalsIgnoreCase(sign(body))) {
            out.accept("[backend] refused " + exchange.getRequestURI() + ": bad API key or signature");
            reply(exchange, 401, Map.of("success", false, "message", "Invalid API key or signature"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String serverId = request.get("serverId").getAsString();
        if (!path.equals("/chat/poll")) {
            out.accept("[backend] " + path + " from " + serverId + ": " + request);
        }
        Object answer = switch (path) {
            case "/verify" -> verify(request);
            case "/balance" -> {
                Long balance = credits.get(request.get("uuid").getAsString());
                yield balance == null ? Map.of("success", false, "message", "Not linked")
                        : Map.of("success", true, "balance", balance);
            }
            case "/chat/poll" -> {
                int from = handedOut.getOrDefault(serverId, 0);
                List<Map<String, String>> messages = List.copyOf(discordMessages.subList(from, discordMessages.size()));
                handedOut.put(serverId, from + messages.size());
                yield Map.of("messages", messages);
            }
            case "/version" -> Map.of("latest", latest);
            case "/heartbeat", "/metrics", "/chat", "/event", "/console", "/voice", "/role-sync", "/offline" -> Map.of("success", true);
            default -> null;
        };
        reply(exchange, answer == null ? 404 : 200, answer == null ? Map.of("success", false, "message", "Unknown call") : answer);
    }

    private Map<String, Object> verify(JsonObject request) {
        String uuid = request.get("uuid").getAsString();
        if (!codes.remove(request.get("code").getAsString())) {
            return Map.of("success", false, "message", "That code is invalid or was already used.");
        }
        boolean firstLink = linked.put(uuid, request.get("username").getAsString()) == null;
        credits.putIfAbsent(uuid, 0L);
        Map<String, Object> reward = Map.of(
                "enabled", Boolean.parseBoolean(settings.getOrDefault("reward.enabled", "true")),
                "mode", settings.getOrDefault("reward.mode", "any_server"),
                "lobbyServerName", settings.getOrDefault("reward.lobby", "lobby"),
                "command", settings.getOrDefault("reward.command", ""));
        return Map.of("success", true, "message", "Linked to Discord.", "grantReward", firstLink, "rewardConfig", reward);
    }

    private String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.get("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] json = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(json);
        }
    }
}

/*
 * Wraps every backend call as one signed JSON POST. The public methods build a small field map,
 * and post adds serverId and a timestamp in seconds, serializes the map with Gson, signs that
 * exact string and sends it on the shared HttpClient. The futures complete on HTTP client threads,
 * so any caller that touches the game has to move back to the main thread. Methods that need an
 * answer parse the body into the nested result classes. Fire-and-forget calls go through send,
 * which turns any failure into a logged false. Only sendOfflineStatus blocks its caller.
 */
package net.calrabex.minecraft.api;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;

import net.calrabex.minecraft.CalrabexPlugin;

/**
 * Client for the Calrabex backend. Every call POSTs a JSON body to api_url + path. The body carries
 * serverId and ts (Unix seconds), the X-API-Key header the API key, and X-Signature the lowercase hex
 * HMAC-SHA256 of the body under the API secret: the scheme CommandServer checks on pushes.
 */
public class CalrabexAPI {
    private final String apiUrl;
    private final String serverId;
    private final String apiKey;
    private final String apiSecret;
    private final CalrabexPlugin plugin;
    private final Gson gson = new Gson();
    /**
     * One client serves every call. The 10 s limit covers only opening a connection; post gives
     * each request its own 15 s limit.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public CalrabexAPI(String apiUrl, String serverId, String apiKey, String apiSecret, CalrabexPlugin plugin) {
        // Drops one trailing slash, so "x/" joined with "/verify" gives "x/verify" instead of
        // "x//verify". A second trailing slash would stay.
        this.apiUrl = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
        this.serverId = serverId;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.plugin = plugin;
    }

    public CompletableFuture<VerifyResult> verifyPlayer(String code, String uuid, String username) {
        // Map.of throws NullPointerException on a null value before any request is made. Every
        // argument here and in the other builders must therefore be non-null.
        return post("/verify", Map.of("code", code, "uuid", uuid, "username", username))
                .thenApply(body -> gson.fromJson(body, VerifyResult.class));
    }

    public CompletableFuture<BalanceResult> getBalance(String uuid) {
        return post("/balance", Map.of("uuid", uuid)).thenApply(body -> gson.fromJson(body, BalanceResult.class));
    }

    public CompletableFuture<Boolean> sendChatMessage(String username, String uuid, String message) {
        return send("/chat", Map.of("username", username, "uuid", uuid, "message", message));
    }

    public CompletableFuture<Boolean> sendEvent(String type, String username, String uuid, String message) {
        return send("/event", Map.of("type", type, "username", username, "uuid", uuid, "message", message));
    }

    public CompletableFuture<Boolean> sendRoleSyncUpdate(String uuid, String username, String group) {
        return send("/role-sync", Map.of("uuid", uuid, "username", username, "group", group));
    }

    public CompletableFuture<Boolean> sendHeartbeat(List<String> players, int maxPlayers) {
        return send("/heartbeat", Map.of("online", true, "players", players, "maxPlayers", maxPlayers));
    }

    public CompletableFuture<Boolean> sendMetrics(double tps, int players, long memoryUsedMb, long memoryMaxMb) {
        return send("/metrics", Map.of("tps", tps, "players", players,
                "memoryUsedMb", memoryUsedMb, "memoryMaxMb", memoryMaxMb));
    }

    public CompletableFuture<Boolean> sendConsoleLines(List<String> lines) {
        return send("/console", Map.of("lines", lines));
    }

    public CompletableFuture<Boolean> sendVoiceUpdate(List<Map<String, Object>> players) {
        return send("/voice", Map.of("players", players));
    }

    /** Discord messages for this server that it has not been handed yet. */
    public CompletableFuture<List<DiscordMessage>> fetchDiscordMessages() {
        // If the answer has no messages key, the field keeps its empty-list initializer, so
        // callers get an empty list rather than null.
        return post("/chat/poll", Map.of()).thenApply(body -> gson.fromJson(body, DiscordMessages.class).messages);
    }

    public CompletableFuture<String> fetchLatestVersion() {
        // Gives null when the answer lacks a latest key; VersionChecker checks for that.
        return post("/version", Map.of()).thenApply(body -> gson.fromJson(body, LatestVersion.class).latest);
    }

    /** Waits for the backend's answer, so onDisable finishes it; throws when the call fails. */
    public void sendOfflineStatus() throws Exception {
        // get throws TimeoutException after 10 s, or ExecutionException wrapping a transport error
        // or a non-2xx status.
        post("/offline", Map.of("online", false)).get(10, TimeUnit.SECONDS);
    }

    /** A call whose failure is only logged; the future tells whether it went through. */
    private CompletableFuture<Boolean> send(String path, Map<String, Object> fields) {
        // The body is ignored, and any 2xx counts as success. A failure arrives wrapped in a
        // CompletionException, whose message names the inner exception, e.g.
        // "java.lang.IllegalStateException: /chat answered HTTP 500".
        return post(path, fields).thenApply(body -> true).exceptionally(e -> {
            plugin.getLogger().warning("Calrabex API call " + path + " failed: " + e.getMessage());
            return false;
        });
    }

    /** The answer's body; fails on a transport error or a status other than 2xx. */
    private CompletableFuture<String> post(String path, Map<String, Object> fields) {
        // Copied into a HashMap because the callers' Map.of maps are immutable. serverId and ts
        // are put afterwards, so they replace any caller field with the same name.
        Map<String, Object> body = new HashMap<>(fields);
        body.put("serverId", serverId);
        body.put("ts", System.currentTimeMillis() / 1000L);
        String json = gson.toJson(body);
        // The signature is computed over the same json string the publisher sends, both as UTF-8.
        // Serializing the HashMap a second time is not guaranteed to keep the same key order, so
        // this one string must serve both uses.
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl + path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("X-API-Key", apiKey)
                .header("X-Signature", sign(json))
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        plugin.debug("[API] POST " + path + " " + json);
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            plugin.debug("[API] " + path + " answered " + response.statusCode());
            // Integer division keeps only the status class. 204 / 100 = 2 passes with an empty
            // body; 404 / 100 = 4 throws and fails the returned future.
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException(path + " answered HTTP " + response.statusCode());
            }
            return response.body();
        });
    }

    private String sign(String json) {
        try {
            // A new Mac is created per call because Mac objects keep state, are not thread-safe,
            // and post can run on several threads at once.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // This throws out of post itself, before any request or future exists.
            throw new IllegalStateException("Could not sign a request", e);
        }
    }

    /**
     * Gson fills these fields reflectively. Keys missing from the answer leave false or null, so
     * getRewardConfig returns null when no rewardConfig was sent.
     */
    public static class VerifyResult {
        private boolean success;
        private String message;
        private boolean grantReward;
        private RewardConfig rewardConfig;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public boolean shouldGrantReward() {
            return grantReward;
        }

        public RewardConfig getRewardConfig() {
            return rewardConfig;
        }
    }

    /** The verification reward as configured in Calrabex. */
    public static class RewardConfig {
        public boolean enabled;
        public String mode;
        public String lobbyServerName;
        public String command;
    }

    public static class BalanceResult {
        private boolean success;
        private long balance;

        public boolean isSuccess() {
            return success;
        }

        public long getBalance() {
            return balance;
        }
    }

    public static class DiscordMessage {
        public String author;
        public String content;
    }

    private static class DiscordMessages {
        private List<DiscordMessage> messages = List.of();
    }

    private static class LatestVersion {
        private String latest;
    }
}

/*
 * Runs a small HTTP listener on its own thread that accepts signed POST requests and either runs a
 * console command or sets a player's permission group. The accept loop in run hands each socket to
 * a two-thread pool, where handleRequest reads the headers and exactly Content-Length body bytes.
 * It then checks an HMAC-SHA256 of the raw body against the X-Signature header using the
 * configured API secret, and checks the JSON "ts" field for freshness and the signature for reuse
 * before routing. The seenSignatures map is shared by both pool threads and holds every accepted
 * signature until it is pruned.
 */
package net.calrabex.minecraft.api;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.calrabex.minecraft.CalrabexPlugin;

public class CommandServer implements Runnable {
    private final CalrabexPlugin plugin;
    private final int port;
    private final Gson gson;
    private ServerSocket serverSocket;
    /**
     * At most two requests are handled at once; further accepted sockets wait in the pool's queue.
     */
    private final ExecutorService executor;
    /**
     * Written by whichever thread calls start or stop and read by the accept loop, so it must be
     * volatile for the loop to see stop().
     */
    private volatile boolean running;

    // Request bounds: refuse oversized bodies, verify signatures before parsing JSON,
    // and reject stale or replayed requests. This protects the console-command and
    // group-sync endpoints from forged or replayed pushes.
    private static final int MAX_BODY_BYTES = 65536;
    /**
     * The request's "ts" must lie within 60 seconds of the local clock either way, e.g. with
     * now=1000, ts=940 passes and ts=939 is refused.
     */
    private static final long MAX_CLOCK_SKEW_SECONDS = 60;
    /**
     * Maps a lower-cased signature to the second it was accepted. Entries older than 120 s can be
     * pruned because any resend of them would already fail the 60 s ts check: a ts accepted at
     * second S is at most S+60, so it is stale after S+120.
     */
    private final Map<String, Long> seenSignatures = new ConcurrentHashMap<>();

    public CommandServer(CalrabexPlugin plugin, int port) {
        this.plugin = plugin;
        this.port = port;
        this.gson = new Gson();
        this.executor = Executors.newFixedThreadPool(2);
        this.running = false;
    }

    public void start() {
        // A second call while running is a no-op, so only one accept thread exists at a time.
        if (running) {
            return;
        }

        running = true;
        new Thread(this).start();
        plugin.getLogger().info("Command server started on port " + port);
    }

    public void stop() {
        // Cleared before the socket is closed so the exception accept() then throws is not logged
        // as an error.
        running = false;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                // Closing the socket unblocks serverSocket.accept() in the run() thread.
                serverSocket.close();
            }
            // shutdown lets requests already in the pool finish but takes no new ones.
            executor.shutdown();
        } catch (Exception e) {
            plugin.getLogger().warning("Error stopping command server: " + e.getMessage());
        }
    }

    @Override
    public void run() {
        try {
            // A bind failure such as a port already in use falls to the outer catch, logs once and
            // ends the thread.
            serverSocket = new ServerSocket(port);

            while (running) {
                try {
                    // Blocks until a client connects or stop() closes the socket.
                    Socket client = serverSocket.accept();

                    // Handle in a separate thread
                    executor.execute(() -> handleRequest(client));
                } catch (Exception e) {
                    // After stop() the closed socket makes accept() throw; the flag keeps that
                    // expected case quiet.
                    if (running) {
                        plugin.getLogger().warning("Error accepting connection: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Command server failed to start: " + e.getMessage());
        }
    }

    // Parses the HTTP request by hand from raw streams rather than decoding the stream to text
    // first: the body's declared Content-Length counts bytes, so it has to be read as bytes and
    // verified before it is converted to a string.
    private void handleRequest(Socket client) {
        try {
            // A 10-second read timeout keeps a silent client from holding one of the two pool
            // threads; the timeout throws into the outer catch.
            client.setSoTimeout(10000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();

            // --- Request line --- "POST /command HTTP/1.1"
            String requestLine = readLine(in);
            // Only the method prefix is checked; the request path is never read.
            if (requestLine == null || !requestLine.startsWith("POST")) {
                sendResponse(out, 405, "Method not allowed");
                client.close();
                return;
            }

            // --- Headers --- pull out Content-Length and the signature, skip the rest.
            int contentLength = 0;
            String signature = null;
            String line;
            // Stops at the blank line ending the headers; lines without a colon are skipped and a
            // repeated header overrides the earlier value.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length")) {
                    // A non-numeric value throws here and the outer catch closes the socket
                    // without sending a response.
                    contentLength = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("X-Signature")) {
                    signature = value;
                }
            }

            // A missing Content-Length leaves 0, so a bodyless request is refused with 413 too.
            if (contentLength <= 0 || contentLength > MAX_BODY_BYTES) {
                sendResponse(out, 413, "Payload Too Large");
                client.close();
                return;
            }

            // --- Body --- read exactly Content-Length bytes.
            byte[] bodyBytes = in.readNBytes(contentLength);
            String bodyStr = new String(bodyBytes, StandardCharsets.UTF_8);

            // The signature covers the raw bytes and is checked before any JSON parsing, so an
            // unsigned body never reaches Gson.
            if (!isSignatureValid(bodyBytes, signature)) {
                plugin.getLogger().warning("Command server refused a request from "
                        + client.getInetAddress().getHostAddress() + ": bad or missing signature");
                sendJsonResponse(out, 401, Map.of(
                        "success", false,
                        "error", "Invalid signature"
                ));
                client.close();
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> request = gson.fromJson(bodyStr, Map.class);

            // --- Freshness + anti-replay (runs only for signed requests) ---
            Object ts = request == null ? null : request.get("ts");
            long now = System.currentTimeMillis() / 1000L;
            if (!(ts instanceof Number) || Math.abs(now - ((Number) ts).longValue()) > MAX_CLOCK_SKEW_SECONDS) {
                sendJsonResponse(out, 401, Map.of("success", false, "error", "Request expired"));
                client.close();
                return;
            }
            seenSignatures.values().removeIf(seen -> seen < now - (MAX_CLOCK_SKEW_SECONDS * 2));
            // putIfAbsent is atomic, so of two identical requests arriving together only one
            // passes; lower-casing makes hex case variants of one signature count as the same.
            if (seenSignatures.putIfAbsent(signature.toLowerCase(), now) != null) {
                sendJsonResponse(out, 401, Map.of("success", false, "error", "Replayed request"));
                client.close();
                return;
            }

            // --- Route the command ---
            if (request.containsKey("uuid") && request.containsKey("group")) {
                // Chosen when both uuid and group are present; uuid itself is never read, the
                // player is taken from username.
                handleGroupUpdate(request, out);
            } else {
                // A non-string value throws ClassCastException into the outer catch.
                String command = (String) request.get("command");
                String executor = (String) request.get("executor");

                if (command == null || command.isEmpty()) {
                    sendJsonResponse(out, 400, Map.of(
                            "success", false,
                            "output", "No command provided"
                    ));
                    client.close();
                    return;
                }

                // The call blocks this pool thread for the main-thread dispatch plus a fixed 500
                // ms output wait.
                ConsoleCommandExecutor commandExecutor = new ConsoleCommandExecutor(plugin);
                ConsoleCommandExecutor.CommandResult result = commandExecutor.executeCommand(command, executor);

                Map<String, Object> response = new HashMap<>();
                response.put("success", result.success);
                response.put("output", result.output);

                sendJsonResponse(out, 200, response);
            }

            client.close();
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling command request: " + e.getMessage());
            try {
                client.close();
            } catch (Exception ignored) {}
        }
    }

    private boolean isSignatureValid(byte[] body, String signature) {
        // Read from the config on every request, so a reloaded secret takes effect without a
        // restart.
        String secret = plugin.getConfig().getString("calrabex.api_secret", "");
        // With no signature, an empty secret or the literal default value, every request is
        // rejected.
        if (signature == null || secret == null || secret.isEmpty() || secret.equals("YOUR_API_SECRET")) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(body);
            StringBuilder expected = new StringBuilder();
            for (byte b : hash) {
                // Builds 64 lower-case hex characters; the incoming value is lower-cased too, so
                // upper-case hex is accepted.
                expected.append(String.format("%02x", b));
            }
            // MessageDigest.isEqual compares the whole arrays regardless of where they first
            // differ.
            return MessageDigest.isEqual(
                    expected.toString().getBytes(StandardCharsets.UTF_8),
                    signature.toLowerCase().getBytes(StandardCharsets.UTF_8)
            );
        } catch (Exception e) {
            plugin.getLogger().warning("Could not check command signature: " + e.getMessage());
            return false;
        }
    }

    // Reads one line of the HTTP request, byte by byte, so the body's Content-Length can still
    // be downloaded afterwards untouched. Stops at a \n, drops a trailing \r, and gives up if
    // a line grows so long it was not going to be legitimate.
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
            // Checked after each write, so a line of 8193 bytes throws; the exception reaches the
            // caller's catch.
            if (line.size() > 8192) throw new Exception("Header line too long");
        }
        // Null only when the stream ended before any byte; a line cut off by end of stream is
        // returned as read.
        if (c == -1 && line.size() == 0) return null;
        // ISO-8859-1 maps each byte to exactly one char, so header bytes survive unchanged.
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private void sendResponse(OutputStream out, int statusCode, String message) throws Exception {
        String response = "HTTP/1.1 " + statusCode + " " + message + "\r\n" +
                "Content-Length: 0\r\n" +
                "\r\n";
        out.write(response.getBytes());
        out.flush();
    }

    private void sendJsonResponse(OutputStream out, int statusCode, Map<String, Object> data) throws Exception {
        String json = gson.toJson(data);

        String response = "HTTP/1.1 " + statusCode + " OK\r\n" +
                "Content-Type: application/json\r\n" +
                "Content-Length: " + json.getBytes(StandardCharsets.UTF_8).length + "\r\n" +
                "\r\n" +
                json;

        out.write(response.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Validates the fields, queues the group change on the main thread and replies 200 at once, so
     * the reply only means queued; the outcome appears only in the log.
     */
    private void handleGroupUpdate(Map<String, Object> request, OutputStream out) {
        try {
            String playerName = (String) request.get("username");
            String groupName = (String) request.get("group");

            if (playerName == null || groupName == null) {
                sendJsonResponse(out, 400, Map.of(
                    "success", false,
                    "error", "Missing username or group"
                ));
                return;
            }

            // Validate Minecraft username format
            if (!playerName.matches("^[A-Za-z0-9_.]{1,32}$")) {
                sendJsonResponse(out, 400, Map.of(
                    "success", false,
                    "error", "Invalid username"
                ));
                return;
            }

            // Validate group name format
            if (!groupName.matches("^[a-zA-Z0-9_-]+$")) {
                sendJsonResponse(out, 400, Map.of(
                    "success", false,
                    "error", "Invalid group name"
                ));
                return;
            }

            // Execute LuckPerms command
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                String command = "lp user " + playerName + " parent set " + groupName;
                boolean success = plugin.getServer().dispatchCommand(
                    plugin.getServer().getConsoleSender(),
                    command
                );

                // The boolean from dispatchCommand only chooses which log line is written; it is
                // not sent back to the caller.
                if (success) {
                    plugin.getLogger().info("[Role Sync] Updated " + playerName + " to group " + groupName);
                } else {
                    plugin.getLogger().warning("[Role Sync] Failed to update " + playerName + " to group " + groupName);
                }
            });

            sendJsonResponse(out, 200, Map.of(
                "success", true,
                "message", "Group update queued"
            ));
        } catch (Exception e) {
            plugin.getLogger().warning("[Role Sync] Error handling group update: " + e.getMessage());
            try {
                sendJsonResponse(out, 500, Map.of(
                    "success", false,
                    "error", e.getMessage()
                ));
            } catch (Exception ex) {
                // Ignore
            }
        }
    }
}

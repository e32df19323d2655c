/*
 * Starts the backend on a system-chosen port and two plugin servers that share one proxy
 * directory. Each server gets CONFIG with its own name and command port. The tests drive the
 * servers by typing console lines and then wait for the log lines the plugin should produce. The
 * backend's output collects in backendOut, where tests look for the calls each server made; push
 * and sign act as the backend toward the lobby's command server. The processes live for the whole
 * class and tests may run in any order, so each test uses its own verification codes and player
 * names.
 */
package net.calrabex.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Backend;

/**
 * The jobs, as a user drives them: the built jar runs on a lobby and a survival server behind one
 * stand-in proxy (survival in proxy_bridge mode, the lobby being every bridge), against the
 * stand-in backend started in lobby_only reward mode.
 */
class CalrabexIT {
    /**
     * The slots in order are the backend port, server_id and command_port. A heartbeat interval of
     * 1 keeps the heartbeat test short, and every feature switch is on so each test finds its
     * feature enabled.
     */
    private static final String CONFIG = """
            calrabex:
              api_url: "http://127.0.0.1:%d"
              server_id: "%s"
              api_key: "key"
              api_secret: "secret"
              heartbeat_interval: 1
              chat_sync_enabled: true
              chat_sync_mode: proxy_bridge
              events_sync_mode: proxy_bridge
              achievements_enabled: true
              join_events_enabled: true
              quit_events_enabled: true
              death_events_enabled: true
              role_sync_enabled: true
              console_enabled: true
              console_commands_enabled: true
              command_port: %d
              voice_enabled: true
              verification_reward_command: ["say Welcome {player}!", "give {player} diamond 1"]
            """;
    /**
     * Pinned to HTTP/1.1 so requests to the command server go out as plain requests without an
     * HTTP/2 upgrade attempt.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Collects every line the backend prints from start on; all backend-side assertions search it.
     */
    private static final ServerProcess.Output backendOut = new ServerProcess.Output("backend");
    private static Backend backend;
    private static int backendPort;
    /**
     * The lobby's command port; push and the refusal test talk only to the lobby.
     */
    private static int commandPort;
    private static Path proxy;
    private static ServerProcess lobby;
    private static ServerProcess survival;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose, and start returns the chosen port. The key and secret
        // must match api_key and api_secret in CONFIG for the signatures to agree. reward.command
        // is what the lobby runs for its own verifications, and latest feeds the version test.
        backend = new Backend(Map.of("port", "0", "key", "key", "secret", "secret", "reward.mode", "lobby_only",
                "reward.command", "give {player} emerald 1", "latest", "9.9.9"), backendOut::add);
        backendPort = backend.start();
        proxy = Files.createTempDirectory("proxy");
        commandPort = freePort();
        lobby = server("lobby", commandPort);
        survival = server("survival", freePort());
        // Forwarded messages are held until a player is on the lobby to carry them.
        lobby.type("join Keeper");
        // Roamer is survival's resident player, expected by the heartbeat and Discord broadcast
        // tests.
        survival.type("join Roamer");
    }

    @AfterAll
    static void stop() throws Exception {
        lobby.close();
        survival.close();
    }

    private static ServerProcess server(String name, int port) throws Exception {
        return new ServerProcess(name, proxy, String.format(CONFIG, backendPort, name, port));
    }

    /**
     * Binds port 0 to learn a free port, then closes the socket so the server can bind that port
     * itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void enableTakesRolesFromTheServerNameAndAMissingKeyDisables() throws Exception {
        // Lobby-only features appear only on the server named lobby, and survival registers no
        // bridge listener at all.
        lobby.out.await("isLobby: true");
        lobby.out.await("Registered chat bridge listener");
        lobby.out.await("Registered events bridge listener");
        lobby.out.await("Command server started on port " + commandPort);
        survival.out.await("Not registering lobby reward listener");
        assertNull(survival.out.find("bridge listener"));

        // A null config leaves the server without an API key, so the plugin must refuse to enable
        // and disable itself.
        try (ServerProcess unconfigured = new ServerProcess("fresh", proxy, null)) {
            unconfigured.out.await("CALRABEX PLUGIN CONFIGURATION ERROR");
            unconfigured.out.await("Disabling Calrabex");
            assertNull(unconfigured.out.find("CALRABEX PLUGIN ENABLED"));
        }
    }

    @Test
    void helpForPlayersAndConsoleAndUnknownSubcommands() throws Exception {
        lobby.type("join Helen");
        lobby.type("cmd Helen calrabex");
        lobby.out.await("[Helen] CALRABEX COMMANDS");
        lobby.type("cmd Helen calrabex frobnicate");
        lobby.out.await("[Helen] Unknown subcommand: frobnicate");
        // Typed without cmd, the line runs from the console. Help works there, but status is
        // player-only.
        lobby.type("calrabex");
        lobby.out.await("Calrabex Commands:");
        lobby.type("calrabex status");
        lobby.out.await("This command can only be used by players!");
    }

    @Test
    void verifyLinksAndRunsTheRewardHereOnlyOnce() throws Exception {
        // Registers a one-use code with the backend before the player tries it.
        backend.command("code C1");
        lobby.type("join Vera");
        lobby.type("cmd Vera calrabex verify");
        lobby.out.await("[Vera] Usage: /calrabex verify <code>");
        lobby.type("cmd Vera calrabex verify C1");
        lobby.out.await("[Vera] [SUCCESS] VERIFICATION SUCCESSFUL!");
        // The lobby runs the backend's reward command itself, with {player} replaced by the name.
        lobby.out.await("Ran server command 'give Vera emerald 1' as CONSOLE");
        lobby.type("cmd Vera calrabex verify C1");
        // Reusing the code fails, so the reward cannot run a second time.
        lobby.out.await("[Vera] [FAILED] VERIFICATION FAILED");
        lobby.out.await("[Vera] That code is invalid or was already used.");
    }

    @Test
    void lobbyOnlyRewardIsForwardedToTheLobbyWhichDropsInvalidNames() throws Exception {
        backend.command("code C2");
        backend.command("code C3");
        survival.type("join Sam");
        survival.type("join Bad;Name");
        survival.type("cmd Sam calrabex verify C2");
        // In lobby_only mode survival only forwards the reward. The lobby then runs CONFIG's
        // verification_reward_command entries, not the backend's command.
        survival.out.await("[Sam] Your verification reward is being processed via the lobby server.");
        lobby.out.await("Ran server command 'say Welcome Sam!' as CONSOLE");
        lobby.out.await("Ran server command 'give Sam diamond 1' as CONSOLE");
        survival.type("cmd Bad;Name calrabex verify C3");
        // The lobby drops a name containing ";" before any command runs, and the name never
        // reaches its log.
        lobby.out.await("Dropped a reward message with an invalid player name or uuid.");
        assertNull(lobby.out.find("Bad;Name"));
    }

    @Test
    void balanceOfLinkedAndUnlinkedPlayers() throws Exception {
        backend.command("code C4");
        lobby.type("join Bella");
        lobby.type("cmd Bella calrabex verify C4");
        lobby.out.await("[Bella] [SUCCESS]");
        // Credits are set only after linking, since the balance lookup expects a verified player.
        backend.command("credits Bella 42");
        lobby.type("cmd Bella calrabex balance");
        lobby.out.await("[Bella] Credits: 42");
        lobby.type("join Nobody");
        lobby.type("cmd Nobody calrabex balance");
        lobby.out.await("[Nobody] Could not fetch your balance. Make sure you're verified!");
    }

    @Test
    void statusShowsServerPlayersAndMeasuredTps() throws Exception {
        // Lets TPSMonitor measure a few samples of 20 ticks first.
        Thread.sleep(2000);
        lobby.type("join Stan");
        lobby.type("cmd Stan calrabex status");
        lobby.out.await("[Stan] Server: StandIn");
        lobby.out.await("[Stan] Version: 1.20.4-standin");
        // await returns the whole matched line; everything up to "TPS: " is cut off before parsing
        // the number.
        double tps = Double.parseDouble(lobby.out.await("[Stan] TPS: ").replaceAll(".*TPS: ", ""));
        // The lower bound of 15 tolerates a busy machine; 20 is the ceiling TPSMonitor enforces.
        assertTrue(tps > 15 && tps <= 20, "TPS " + tps);
    }

    @Test
    void reloadNeedsTheAdminPermissionAndKeepsChatPolling() throws Exception {
        lobby.type("join Pleb");
        lobby.type("cmd Pleb calrabex reload");
        lobby.out.await("[Pleb] You don't have permission to use this command.");
        // The words after the name grant permissions, here calrabex.admin, which Pleb lacked
        // above.
        lobby.type("join Admin calrabex.admin");
        lobby.type("cmd Admin calrabex reload");
        lobby.out.await("[Admin] Calrabex configuration reloaded!");
        lobby.type("calrabex reload");
        lobby.out.await("INFO]: Calrabex configuration reloaded!");
        // Sent after two reloads, this message must still be broadcast, so a reload keeps the poll
        // task running.
        backend.command("discord Dora after-reload");
        lobby.out.await("[Admin] [Discord] Dora: after-reload");
    }

    @Test
    void chatReachesDiscordDirectlyAndThroughTheChatBridge() throws Exception {
        lobby.type("chat Keeper hello-direct");
        backendOut.await("/chat from lobby", "hello-direct", "\"username\":\"Keeper\"");
        survival.type("chat Roamer hello-bridged");
        // Survival's chat travels over the bridge, so the backend sees it as coming from lobby,
        // yet the username stays the original sender's.
        backendOut.await("/chat from lobby", "hello-bridged", "\"username\":\"Roamer\"");
    }

    @Test
    void discordMessagesAreBroadcastOnEveryServer() throws Exception {
        // One Discord message must reach the players on both servers.
        backend.command("discord Alice hi-from-discord");
        lobby.out.await("[Keeper] [Discord] Alice: hi-from-discord");
        survival.out.await("[Roamer] [Discord] Alice: hi-from-discord");
    }

    @Test
    void eventsReachCalrabexDirectlyAndThroughTheEventsBridge() throws Exception {
        for (ServerProcess server : new ServerProcess[] {lobby, survival}) {
            String name = server == lobby ? "Evan" : "Eve";
            server.type("join " + name);
            server.type("advance " + name + " recipes/misc/stick Stick");
            server.type("advance " + name + " story/mine_stone Stone Age");
            server.type("die " + name + " fell from a high place");
            server.type("quit " + name);
            // Events from both servers arrive as from lobby; survival's travel through the events
            // bridge.
            backendOut.await("/event from lobby", "\"type\":\"join\"", name);
            backendOut.await("/event from lobby", "\"type\":\"achievement\"", "Stone Age", name);
            backendOut.await("/event from lobby", "\"type\":\"death\"", name + " fell from a high place");
            backendOut.await("/event from lobby", "\"type\":\"quit\"", name);
        }
        // The recipe advancement typed above never reaches the backend; only the story advancement
        // does.
        assertNull(backendOut.find("/event", "Stick"));
    }

    @Test
    void roleSyncSendsThePrimaryGroupOnJoin() throws Exception {
        // Given group.vip then group.member, the primary group reported is vip.
        lobby.type("join Vic group.vip,group.member");
        backendOut.await("/role-sync from lobby", "\"username\":\"Vic\"", "\"group\":\"vip\"");
    }

    @Test
    void pushedConsoleCommandRunsWithItsOutputAndCannotBeReplayed() throws Exception {
        // ts is the current second, so the body falls inside the accepted age.
        String body = "{\"command\":\"calrabex reload\",\"executor\":\"tester\",\"ts\":" + now() + "}";
        HttpResponse<String> response = push(body, sign(body));
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("\"success\":true"), response.body());
        // The answer carries the command's own printed output.
        assertTrue(response.body().contains("Calrabex configuration reloaded!"), response.body());
        // Sending the identical body and signature again is refused as a replay.
        HttpResponse<String> replay = push(body, sign(body));
        assertEquals(401, replay.statusCode());
        assertTrue(replay.body().contains("Replayed request"));
    }

    @Test
    void pushedGroupUpdateRunsTheLuckPermsCommand() throws Exception {
        // Posted to the same /command path as console commands and told apart by its fields; a
        // uuid of "x" is accepted.
        String body = "{\"uuid\":\"x\",\"username\":\"Keeper\",\"group\":\"vip\",\"ts\":" + now() + "}";
        HttpResponse<String> response = push(body, sign(body));
        assertEquals(200, response.statusCode());
        lobby.out.await("Ran server command 'lp user Keeper parent set vip' as CONSOLE");
        lobby.out.await("[Role Sync] Updated Keeper to group vip");
    }

    @Test
    void commandServerRefusesBadRequests() throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + commandPort + "/");
        // Only POST is accepted.
        assertEquals(405, HTTP.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(413, push("", sign("")).statusCode());
        // Only declared: the server answers and closes unread, which can reset a sender of the body.
        try (Socket socket = new Socket("127.0.0.1", commandPort)) {
            socket.getOutputStream().write("POST / HTTP/1.1\r\nContent-Length: 65537\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 413"));
        }
        String body = "{\"command\":\"say hi\",\"ts\":" + now() + "}";
        // The signature covers a different string, so it does not match the body.
        assertEquals(401, push(body, sign(body + " ")).statusCode());
        assertEquals(401, push(body, null).statusCode());
        // Correctly signed but 120 s old, so only the age check can refuse it.
        String expired = "{\"command\":\"say hi\",\"ts\":" + (now() - 120) + "}";
        assertTrue(push(expired, sign(expired)).body().contains("Request expired"));
        String noCommand = "{\"executor\":\"tester\",\"ts\":" + now() + "}";
        assertTrue(push(noCommand, sign(noCommand)).body().contains("No command provided"));
        // These bodies are signed correctly, so the refusals come from the field checks: a space
        // in the name, a ";" in the group.
        String badName = "{\"uuid\":\"x\",\"username\":\"a b\",\"group\":\"vip\",\"ts\":" + now() + "}";
        assertTrue(push(badName, sign(badName)).body().contains("Invalid username"));
        String badGroup = "{\"uuid\":\"x\",\"username\":\"ab\",\"group\":\"v;p\",\"ts\":" + now() + "}";
        assertTrue(push(badGroup, sign(badGroup)).body().contains("Invalid group name"));
    }

    @Test
    void consoleOutputIsForwarded() throws Exception {
        lobby.type("say console-marker");
        backendOut.await("/console from lobby", "console-marker");
    }

    @Test
    void heartbeatMetricsAndVoicePositionsAreSent() throws Exception {
        // Survival sends its own heartbeat, unlike chat and events.
        backendOut.await("/heartbeat from survival", "\"online\":true", "Roamer", "\"maxPlayers\":20");
        backendOut.await("/metrics from lobby", "\"tps\":");
        // Moves the resident lobby player so the next voice update carries these coordinates.
        lobby.type("move Keeper world_nether 1.5 70.0 -3.0");
        backendOut.await("/voice from lobby", "\"world\":\"world_nether\"", "\"x\":1.5", "\"y\":70.0", "\"z\":-3.0");
    }

    @Test
    void versionCheckLogsTheNewerVersion() throws Exception {
        // The backend reports 9.9.9 and the jar is 1.0.0, so 9 > 1 on the first part decides.
        lobby.out.await("A new Calrabex plugin version is available: 9.9.9 (this server runs 1.0.0)");
    }

    @Test
    void disableStopsTheCommandServerAndSendsOfflineStatus() throws Exception {
        // A separate server, so stopping it leaves lobby and survival running for the other tests.
        int port = freePort();
        try (ServerProcess spare = server("spare", port)) {
            spare.out.await("Command server started on port " + port);
            assertEquals(0, spare.stop());
            spare.out.await("Calrabex Plugin disabled!");
        }
        // The offline call blocks during disable, so it has reached the backend before the server
        // exits.
        backendOut.await("/offline from spare");
        // Nothing listens on the port any more, so the connection is refused.
        assertThrows(ConnectException.class, () -> HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port))
                .GET().build(), HttpResponse.BodyHandlers.ofString()));
    }

    private static long now() {
        // Seconds, the same unit as the plugin's ts.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Same HMAC and hex form as CalrabexAPI.sign, keyed with CONFIG's api_secret.
     */
    private static String sign(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static HttpResponse<String> push(String body, String signature) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + commandPort + "/command"))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // Null leaves the header out, for the missing-signature case.
        if (signature != null) {
            request.header("X-Signature", signature);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}

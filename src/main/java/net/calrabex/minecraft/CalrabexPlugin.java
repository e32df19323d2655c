package net.calrabex.minecraft;

import net.calrabex.minecraft.api.CommandServer;
import net.calrabex.minecraft.api.CalrabexAPI;
import net.calrabex.minecraft.commands.CalrabexCommand;
import net.calrabex.minecraft.listeners.GroupChangeListener;
import net.calrabex.minecraft.listeners.PlayerAdvancementListener;
import net.calrabex.minecraft.listeners.PlayerChatListener;
import net.calrabex.minecraft.listeners.PlayerDeathListener;
import net.calrabex.minecraft.listeners.PlayerJoinListener;
import net.calrabex.minecraft.listeners.PlayerQuitListener;
import net.calrabex.minecraft.messaging.ChatBridgeListener;
import net.calrabex.minecraft.messaging.EventsBridgeListener;
import net.calrabex.minecraft.messaging.LobbyRewardListener;
import net.calrabex.minecraft.tasks.ChatPollTask;
import net.calrabex.minecraft.tasks.ConsoleForwardTask;
import net.calrabex.minecraft.tasks.HeartbeatTask;
import net.calrabex.minecraft.tasks.MetricsTask;
import net.calrabex.minecraft.tasks.VoiceUpdateTask;
import net.calrabex.minecraft.utils.TPSMonitor;
import net.calrabex.minecraft.utils.VersionChecker;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point. Reads the calrabex.* config once at enable, decides which bridge roles this
 * server plays, and owns every scheduled task and the optional command server so onDisable can
 * stop them.
 */
public class CalrabexPlugin extends JavaPlugin {
    private static CalrabexPlugin instance;
    private CalrabexAPI api;
    private TPSMonitor tpsMonitor;
    private BukkitTask heartbeatTask;
    private BukkitTask metricsTask;
    private BukkitTask chatPollTask;
    private ConsoleForwardTask consoleForwardTask;
    private BukkitTask consoleForwardTaskHandle;
    private CommandServer commandServer;
    private BukkitTask voiceUpdateTask;
    private boolean lobbyServer;
    private boolean chatBridgeServer;
    private boolean eventsBridgeServer;

    @Override
    public void onEnable() {
        // Set first so anything constructed below can already reach the plugin through
        // getInstance().
        instance = this;

        // Save default config
        saveDefaultConfig();

        // Load configuration
        String apiUrl = getConfig().getString("calrabex.api_url");
        String serverId = getConfig().getString("calrabex.server_id");
        String apiKey = getConfig().getString("calrabex.api_key");
        String apiSecret = getConfig().getString("calrabex.api_secret");

        // Detect lobby server from server name
        String lobbyServerName = getConfig().getString("calrabex.lobby_server_name", "lobby");
        // Chat and events bridges default to the lobby server name,
        // but can be configured independently.
        String chatBridgeServerName = getConfig().getString("calrabex.chat_bridge_server_name", lobbyServerName);
        String eventsBridgeServerName = getConfig().getString("calrabex.events_bridge_server_name", lobbyServerName);
        // Bukkit's getName() is the server software's name, never the name the proxy knows this
        // server by, so that name is configured; it defaults to server_id.
        String currentServerName = getConfig().getString("calrabex.server_name", serverId);
        // Name matches are case-insensitive, so "Lobby" and "lobby" agree. A null server name
        // leaves all three roles false. Because the chat and events names default to the lobby
        // name, setting only lobby_server_name makes one server take all three roles.
        this.lobbyServer = (currentServerName != null && currentServerName.equalsIgnoreCase(lobbyServerName));
        this.chatBridgeServer = (currentServerName != null && currentServerName.equalsIgnoreCase(chatBridgeServerName));
        this.eventsBridgeServer = (currentServerName != null && currentServerName.equalsIgnoreCase(eventsBridgeServerName));

        getLogger().info("Server detection - currentServerName: '" + currentServerName +
                "', lobbyServerName: '" + lobbyServerName +
                "', isLobby: " + this.lobbyServer);

        // Validate configuration
        if (apiUrl == null || serverId == null || apiKey == null || apiSecret == null) {
            getLogger().severe("=========================================");
            getLogger().severe("  CALRABEX PLUGIN CONFIGURATION ERROR");
            getLogger().severe("=========================================");
            getLogger().severe("  Please configure the plugin in:");
            getLogger().severe("  plugins/Calrabex/config.yml");
            getLogger().severe("");
            getLogger().severe("  Required fields:");
            getLogger().severe("  - calrabex.api_url");
            getLogger().severe("  - calrabex.server_id");
            getLogger().severe("  - calrabex.api_key");
            getLogger().severe("  - calrabex.api_secret");
            getLogger().severe("=========================================");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize API
        api = new CalrabexAPI(apiUrl, serverId, apiKey, apiSecret, this);

        // Initialize TPS monitor
        tpsMonitor = new TPSMonitor();

        // Register commands
        PluginCommand calrabexCommand = getCommand("calrabex");
        if (calrabexCommand != null) {
            calrabexCommand.setExecutor(new CalrabexCommand(this));
            getLogger().info("Calrabex command registered successfully");
        } else {
            getLogger().severe("Failed to register /calrabex command! Check plugin.yml");
        }

        // Register event listeners
        getServer().getPluginManager().registerEvents(new PlayerChatListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerAdvancementListener(this), this);

        // Only register role sync listener if enabled in config
        if (getConfig().getBoolean("calrabex.role_sync_enabled", false)) {
            getServer().getPluginManager().registerEvents(new GroupChangeListener(this), this);
        }

        // Register outgoing BungeeCord channel
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");

        // Register reward listener on the lobby server. Forwarded messages arrive on the proxy's
        // own "BungeeCord" channel, which clients cannot write to, under their subchannel.
        if (this.lobbyServer) {
            LobbyRewardListener rewardListener = new LobbyRewardListener(this);
            getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", rewardListener);
            getLogger().info("Registered lobby reward listener on subchannel 'calrabex:verify_reward' (server-name=" + currentServerName + ", isLobby=" + this.lobbyServer + ")");
        } else {
            getLogger().info("Not registering lobby reward listener (server-name=" + currentServerName + ", isLobby=" + this.lobbyServer + ", lobbyServerName=" + lobbyServerName + ")");
        }

        // Register chat bridge listener on the chat bridge server
        if (this.chatBridgeServer) {
            getServer().getMessenger().registerIncomingPluginChannel(this,
                    "BungeeCord", new ChatBridgeListener(this));
            getLogger().info("Registered chat bridge listener on subchannel 'calrabex:chat' (server-name=" + currentServerName + ")");
        }

        // Register events bridge listener on the events bridge server
        if (this.eventsBridgeServer) {
            getServer().getMessenger().registerIncomingPluginChannel(this,
                    "BungeeCord", new EventsBridgeListener(this));
            getLogger().info("Registered events bridge listener on subchannel 'calrabex:events' (server-name=" + currentServerName + ")");
        }

        // Start heartbeat task
        int heartbeatInterval = getConfig().getInt("calrabex.heartbeat_interval", 30) * 20; // Convert to ticks
        heartbeatTask = new HeartbeatTask(this).runTaskTimerAsynchronously(this, 20L, heartbeatInterval);

        // Start metrics collection every 5 seconds (100 ticks)
        metricsTask = new MetricsTask(this).runTaskTimer(this, 100L, 100L);

        // Only start chat polling if enabled in config
        if (getConfig().getBoolean("calrabex.chat_sync_enabled", false)) {
            chatPollTask = new ChatPollTask(this).runTaskTimerAsynchronously(this, 40L, 40L); // Poll every 2 seconds
        }

        // Start console forwarding if enabled
        if (getConfig().getBoolean("calrabex.console_enabled", false)) {
            // Both the task object and its scheduler handle are kept: the handle cancels the timer
            // and the object stops capturing. Capturing starts before the timer, so output from
            // the first five seconds is already held for the first run.
            consoleForwardTask = new ConsoleForwardTask(this);
            consoleForwardTask.startCapturing();
            consoleForwardTaskHandle = consoleForwardTask.runTaskTimerAsynchronously(this, 100L, 100L); // Every 5 seconds
        }

        // Start HTTP command server if enabled
        if (getConfig().getBoolean("calrabex.console_commands_enabled", false)) {
            // The port defaults to 25566 when unset.
            int commandPort = getConfig().getInt("calrabex.command_port", 25566);
            commandServer = new CommandServer(this, commandPort);
            commandServer.start();
        }

        // Start voice updates if enabled
        if (getConfig().getBoolean("calrabex.voice_enabled", false)) {
            voiceUpdateTask = new VoiceUpdateTask(this).runTaskTimerAsynchronously(this, 40L, 40L); // Every 2 seconds
        }

        // Check for plugin updates
        VersionChecker.checkForUpdates(this);

        getLogger().info("=========================================");
        getLogger().info("  CALRABEX PLUGIN ENABLED");
        getLogger().info("=========================================");
        getLogger().info("  Server ID: " + serverId);
        getLogger().info("  API URL: " + apiUrl);
        // The summary re-reads the config. The API key and secret are never printed.
        getLogger().info("  Chat Sync: " + (getConfig().getBoolean("calrabex.chat_sync_enabled", false) ? "ON" : "OFF"));
        getLogger().info("  Heartbeat: Every " + getConfig().getInt("calrabex.heartbeat_interval", 30) + "s");
        getLogger().info("=========================================");
    }

    @Override
    public void onDisable() {
        // Cancel tasks
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
        if (metricsTask != null) {
            metricsTask.cancel();
        }
        if (chatPollTask != null) {
            chatPollTask.cancel();
        }
        if (consoleForwardTaskHandle != null) {
            consoleForwardTaskHandle.cancel();
        }
        if (consoleForwardTask != null) {
            consoleForwardTask.stopCapturing();
        }
        if (commandServer != null) {
            commandServer.stop();
        }
        if (voiceUpdateTask != null) {
            voiceUpdateTask.cancel();
        }

        // Send offline status
        if (api != null) {
            // A failing offline call is only logged, so the rest of shutdown still completes.
            try {
                api.sendOfflineStatus();
            } catch (Exception e) {
                getLogger().warning("Failed to send offline status: " + e.getMessage());
            }
        }

        getLogger().info("Calrabex Plugin disabled!");
    }

    public static CalrabexPlugin getInstance() {
        return instance;
    }

    public CalrabexAPI getAPI() {
        return api;
    }

    public TPSMonitor getTPSMonitor() {
        return tpsMonitor;
    }

    /**
     * Read from config on every call, so a reload toggles debug output without re-enabling the
     * plugin.
     */
    public boolean isDebugEnabled() {
        return getConfig().getBoolean("calrabex.debug", false);
    }

    public boolean isLobbyServer() {
        return lobbyServer;
    }

    /** Whether this server listens on the chat bridge channel. */
    public boolean isChatBridgeServer() {
        return chatBridgeServer;
    }

    /** Whether this server listens on the events bridge channel. */
    public boolean isEventsBridgeServer() {
        return eventsBridgeServer;
    }

    public void debug(String message) {
        if (isDebugEnabled()) {
            getLogger().info(message);
        }
    }

    /**
     * Only chat polling follows the new config. The bridge roles, listeners, heartbeat interval,
     * console forwarding, voice and command server keep what onEnable set until the plugin is
     * restarted.
     */
    public void reload() {
        reloadConfig();

        // Restart chat polling with new config
        if (chatPollTask != null) {
            chatPollTask.cancel();
        }
        if (getConfig().getBoolean("calrabex.chat_sync_enabled", false)) {
            chatPollTask = new ChatPollTask(this).runTaskTimerAsynchronously(this, 40L, 40L);
        }

        getLogger().info("Calrabex configuration reloaded!");
    }
}

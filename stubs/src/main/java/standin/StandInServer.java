// Stand-in server runtime (not the real server): loads the plug-in jars in plugins/, ticks a main
// thread, takes typed console lines, and is its own stand-in proxy for "BungeeCord" Forward messages.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Started in the server's folder: {@code java -jar standin.jar name=lobby proxy=DIR [max-players=20]
 * [backend.port=8095 backend.key=... (the stand-in backend's settings, to run it in this process)]}.
 * Servers started with the same proxy folder reach each other's plugin message listeners.
 */
public final class StandInServer implements Server, PluginManager, Messenger {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private record Channel(Plugin plugin, String name, PluginMessageListener listener) {
    }

    private final String name;
    private final Path proxy;
    private final int maxPlayers;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final JavaPluginLoader loader = new JavaPluginLoader(this);
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            logger.info(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted here, whereas Bukkit's console, as an operator, still
            // lacks any permission registered with a false default.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private Backend backend;
    private Thread mainThread;
    private volatile boolean running = true;

    private StandInServer(String name, Path proxy, int maxPlayers) {
        this.name = name;
        this.proxy = proxy;
        this.maxPlayers = maxPlayers;
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: %5$s%6$s%n");
        logger.setUseParentHandlers(false);
        logger.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        Map<String, String> backendSettings = new HashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            if (pair[0].startsWith("backend.")) {
                backendSettings.put(pair[0].substring("backend.".length()), pair[1]);
            } else {
                settings.put(pair[0], pair[1]);
            }
        }
        StandInServer server = new StandInServer(settings.getOrDefault("name", "lobby"),
                settings.containsKey("proxy") ? Path.of(settings.get("proxy")) : null,
                Integer.parseInt(settings.getOrDefault("max-players", "20")));
        if (!backendSettings.isEmpty()) {
            server.backend = new Backend(backendSettings, System.out::println);
            server.backend.start();
        }
        server.run();
    }

    private void run() throws Exception {
        mainThread = Thread.currentThread();
        Bukkit.setServer(this);
        logger.info("Starting stand-in server '" + name + "'");
        File[] jars = new File("plugins").listFiles((dir, file) -> file.endsWith(".jar"));
        if (jars == null) {
            jars = new File[0];
        }
        // Plug-ins load in file-name order and ignore depend, softdepend and loadbefore, whereas
        // Bukkit orders loading by those plugin.yml entries.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                Plugin plugin = loader.loadPlugin(jar);
                plugins.add(plugin);
                for (String command : plugin.getDescription().getCommands().keySet()) {
                    // Only each declared name is registered, not its aliases or the
                    // plugin-prefixed label that Bukkit also adds, so dispatch and
                    // getPluginCommand find neither.
                    commands.put(command.toLowerCase(), new PluginCommand(command, plugin));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        plugins.forEach(loader::enablePlugin);
        logger.info("Done! Type join, quit, chat, cmd, advance, die, move, stop or a console command.");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    consoleLines.add(line);
                }
            } catch (IOException ignored) {
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (running) {
            long nextTick = System.nanoTime() + 50_000_000L;
            try {
                for (String line; (line = consoleLines.poll()) != null; ) {
                    handle(line);
                }
                scheduler.tick();
                deliverProxyMessages();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in server tick", e);
            }
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        logger.info("Stopping server");
        // Plug-ins are disabled in load order, whereas Bukkit disables them in reverse.
        plugins.forEach(this::disablePlugin);
        System.exit(0);
    }

    /** One typed console line, on the main thread. */
    private void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> running = false;
                case "backend" -> backend.command(line.trim().substring("backend".length()).trim());
                case "join" -> {
                    StandInPlayer player = new StandInPlayer(this, words[1], Set.of(rest.isEmpty() ? new String[0] : rest.split(",")));
                    players.put(player.getName(), player);
                    logger.info(player.getName() + " joined the game");
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    callEvent(new PlayerQuitEvent(player(words[1])));
                    players.remove(words[1]);
                    logger.info(words[1] + " left the game");
                }
                case "chat" -> {
                    StandInPlayer player = player(words[1]);
                    // Chat arrives off the main thread, as on a real server.
                    CompletableFuture.runAsync(() -> {
                        callEvent(new AsyncPlayerChatEvent(true, player, rest));
                        // The typed text is logged whatever the handlers did, even if they
                        // cancelled the event or changed its message or format. No player is sent
                        // it, unlike on a real server, which formats the message and sends it to
                        // the event's recipients.
                        logger.info("<" + player.getName() + "> " + rest);
                    });
                }
                case "cmd" -> {
                    logger.info(words[1] + " issued server command: /" + rest);
                    dispatchCommand(player(words[1]), rest);
                }
                case "advance" -> {
                    String[] advancement = rest.split(" ", 2);
                    NamespacedKey key = NamespacedKey.minecraft(advancement[0]);
                    AdvancementDisplay display = advancement.length > 1 ? () -> advancement[1] : null;
                    callEvent(new PlayerAdvancementDoneEvent(player(words[1]), new Advancement() {
                        @Override
                        public NamespacedKey getKey() {
                            return key;
                        }

                        @Override
                        public AdvancementDisplay getDisplay() {
                            return display;
                        }
                    }));
                    logger.info(words[1] + " has made the advancement [" + advancement[advancement.length - 1] + "]");
                }
                case "die" -> {
                    String message = (words[1] + " " + rest).trim();
                    callEvent(new PlayerDeathEvent(player(words[1]), message));
                    // The typed message is logged even if a handler changed or cleared the event's
                    // death message, which a real server would broadcast instead.
                    logger.info(message);
                }
                case "move" -> {
                    String[] at = rest.split("\\s+");
                    player(words[1]).location = new Location(() -> at[0],
                            Double.parseDouble(at[1]), Double.parseDouble(at[2]), Double.parseDouble(at[3]));
                }
                default -> dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Could not run '" + line + "'", e);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    /** Sent through a player's connection; a BungeeCord Forward is dropped into the target's proxy inbox. */
    void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (channels.stream().noneMatch(c -> c.plugin == source && c.name.equals(channel) && c.listener == null)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel '" + channel + "'.");
        }
        if (!channel.equals("BungeeCord") || proxy == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            if (!in.readUTF().equals("Forward")) {
                // Only Forward is handled here, so other BungeeCord subchannels such as Connect or
                // PlayerCount have no effect and get no reply, unlike on the real proxy.
                return;
            }
            // The target is used as a folder name as it stands, so ALL or ONLINE, which the real
            // proxy sends to every other server, only creates a folder of that name.
            Path inbox = Files.createDirectories(proxy.resolve(in.readUTF()));
            // What the target receives: the subchannel, the payload's length and the payload.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(in.readUTF());
            int length = in.readUnsignedShort();
            out.writeShort(length);
            out.write(in.readNBytes(length));
            String file = System.currentTimeMillis() + "-" + UUID.randomUUID();
            Files.move(Files.write(inbox.resolve(file + ".tmp"), bytes.toByteArray()),
                    inbox.resolve(file + ".msg"), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            logger.warning("The proxy could not forward a plugin message: " + e);
        }
    }

    /** Like the proxy, holds forwarded messages until a player is online here to carry them, and delivers them on "BungeeCord". */
    private void deliverProxyMessages() throws IOException {
        File[] files = proxy == null || players.isEmpty() ? null
                : proxy.resolve(name).toFile().listFiles((dir, file) -> file.endsWith(".msg"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        Player carrier = players.values().iterator().next();
        for (File file : files) {
            byte[] data = Files.readAllBytes(file.toPath());
            Files.delete(file.toPath());
            channels.stream().filter(c -> c.listener != null && c.name.equals("BungeeCord"))
                    .forEach(c -> c.listener.onPluginMessageReceived("BungeeCord", carrier, data));
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (Thread.currentThread() != mainThread) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            // An unknown command is only logged and reported as handled, whereas Bukkit sends the
            // sender an unknown-command message and returns false.
            logger.info("Ran server command '" + commandLine + "' as " + sender.getName());
            return true;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are found, whereas Bukkit also picks
        // up public methods it inherits.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, handler.priority()));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == (Thread.currentThread() == mainThread)) {
            throw new IllegalStateException(event.getClass().getSimpleName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        handlers.stream().filter(h -> h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).forEach(h -> {
                    try {
                        // ignoreCancelled is never read, so a handler is called even for a
                        // cancelled event, which Bukkit would skip.
                        h.method.invoke(h.listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                                + " to " + h.plugin.getName(), e.getCause() != null ? e.getCause() : e);
                    }
                });
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            loader.disablePlugin(plugin);
            scheduler.cancelTasks(plugin);
            handlers.removeIf(h -> h.plugin == plugin);
            channels.removeIf(c -> c.plugin == plugin);
        }
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        channels.add(new Channel(plugin, channel, null));
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Neither the channel name nor a repeat is checked, so the same registration made twice
        // delivers each message twice, whereas Bukkit rejects invalid names and throws on a
        // duplicate.
        channels.add(new Channel(plugin, channel, listener));
    }

    /** As on a real server, the implementation's name, not the name the proxy knows this server by. */
    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.20.4-standin (MC: 1.20.4)";
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public int broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        logger.info(ChatColor.stripColor(message));
        return players.size();
    }
}

/*
 * Routes the /calrabex subcommands (verify, balance, status, help, reload) for players and for the
 * console. Verify and balance ask the plugin's API and chain callbacks on the futures it returns,
 * so their replies reach the player after the command has already returned. A successful verify
 * can also grant a reward. It does this in one of two ways: by forwarding a BungeeCord plugin
 * message to a lobby server, or by dispatching a console command on the main thread. Non-player
 * senders get only reload, and every dependency is reached through the plugin passed to the
 * constructor.
 */
package net.calrabex.minecraft.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.calrabex.minecraft.CalrabexPlugin;
import net.calrabex.minecraft.api.CalrabexAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Main command handler for Calrabex commands
 * Supports:
 * - /calrabex verify <code>
 * - /calrabex balance
 * - /calrabex status
 * - /calrabex help
 * - /calrabex reload (admin only)
 */
public class CalrabexCommand implements CommandExecutor {
    
    /**
     * Gives access to the API client, logger, TPS monitor, reload and lobby flag, and owns the
     * scheduled tasks and plugin messages sent from here.
     */
    private final CalrabexPlugin plugin;
    
    public CalrabexCommand(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the sender gets help: players get the full list, and other senders get
        // the reload-only text.
        if (args.length == 0) {
            if (sender instanceof Player) {
                sendHelp((Player) sender);
            } else {
                sendConsoleHelp(sender);
            }
            return true;
        }
        
        // Lowercasing makes subcommands case-insensitive, so "VERIFY" matches "verify". The
        // verification code in args[1] keeps its original case.
        String subCommand = args[0].toLowerCase();
        
        // Allow reload command for admins via console
        if (!(sender instanceof Player)) {
            // Console and other non-player senders may only reload, and only with calrabex.admin.
            // Every other subcommand is refused for them.
            if (subCommand.equals("reload") && sender.hasPermission("calrabex.admin")) {
                plugin.reload();
                sender.sendMessage(ChatColor.GREEN + "Calrabex configuration reloaded!");
                return true;
            }
            // A console sender who tries reload without calrabex.admin also ends up here and gets
            // this players-only text.
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        
        switch (subCommand) {
            case "verify":
                // The code must be the second argument; any arguments after it are ignored.
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /calrabex verify <code>");
                    player.sendMessage(ChatColor.YELLOW + "Get your code using /minecraft verify in Discord!");
                    return true;
                }
                handleVerify(player, args[1]);
                break;
                
            case "balance":
                handleBalance(player);
                break;
                
            case "status":
                handleStatus(player);
                break;
                
            case "help":
                sendHelp(player);
                break;
                
            case "reload":
                // Players need calrabex.admin for reload, while the console path was checked above
                // with the same node.
                if (!player.hasPermission("calrabex.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                plugin.reload();
                player.sendMessage(ChatColor.GREEN + "Calrabex configuration reloaded!");
                break;
                
            // The echoed name is the lowercased form, followed by the full help list.
            default:
                player.sendMessage(ChatColor.RED + "Unknown subcommand: " + subCommand);
                sendHelp(player);
                break;
        }
        
        // Returning true in every branch keeps Bukkit from printing the command's usage text.
        return true;
    }
    
    /**
     * Handle player verification
     */
    private void handleVerify(Player player, String code) {
        // This notice goes out at once because the API result only arrives later in the callback
        // below.
        player.sendMessage(ChatColor.YELLOW + "Verifying your account...");
        
        String uuid = player.getUniqueId().toString();
        String username = player.getName();
        
        plugin.getLogger().info("Player " + username + " attempting verification");
        plugin.getLogger().info("Player UUID: " + uuid);
        
        // The thenAccept callback runs when the future completes, possibly off the main server
        // thread. The exceptionally stage after it catches both a failed request and any exception
        // thrown inside that callback.
        plugin.getAPI().verifyPlayer(code, uuid, username)
            .thenAccept(result -> {
                plugin.getLogger().info("Verification result - Success: " + result.isSuccess() + ", Message: " + result.getMessage());
                if (result.isSuccess()) {
                    // Success message
                    player.sendMessage("");
                    player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "[SUCCESS] VERIFICATION SUCCESSFUL!");
                    player.sendMessage(ChatColor.WHITE + "Your Minecraft account has been linked to Discord!");
                    player.sendMessage(ChatColor.GRAY + "You may now access Calrabex features in Discord.");
                    player.sendMessage("");

                    // A missing reward config falls back to disabled, mode "any_server", lobby
                    // "lobby" and no command. The mode is lowercased, so "LOBBY_ONLY" counts as
                    // "lobby_only".
                    CalrabexAPI.RewardConfig rewardConfig = result.getRewardConfig();
                    boolean rewardEnabled = rewardConfig != null && rewardConfig.enabled;
                    String rewardMode = rewardConfig != null && rewardConfig.mode != null
                        ? rewardConfig.mode.toLowerCase()
                        : "any_server";
                    String lobbyServerName = rewardConfig != null && rewardConfig.lobbyServerName != null
                        ? rewardConfig.lobbyServerName
                        : "lobby";
                    String rewardCommand = rewardConfig != null ? rewardConfig.command : null;

                    // Whether this server is the lobby decides, together with the mode, if the
                    // reward is forwarded or run here.
                    boolean isLobbyServer = plugin.isLobbyServer();

                    // A reward needs both the config flag and the result's own grant flag. If
                    // either is false, the player sees only the success text.
                    if (rewardEnabled && result.shouldGrantReward()) {
                        plugin.getLogger().info("Verification reward enabled, rewardMode: " + rewardMode +
                            ", isLobbyServer: " + isLobbyServer +
                            ", lobbyServerName: " + lobbyServerName +
                            ", command: " + rewardCommand);

                        // Only lobby_only mode on a non-lobby server forwards the reward. Any
                        // other mode, or lobby_only on the lobby itself, runs the command locally.
                        if ("lobby_only".equals(rewardMode) && !isLobbyServer) {
                            // Forward reward to lobby server via plugin message
                            plugin.getLogger().info("Forwarding reward to lobby server: " + lobbyServerName);
                            try {
                                // The inner payload is four writeUTF strings: the tag, username,
                                // UUID, then the command or an empty string when it is null. Each
                                // string is prefixed with its 2-byte length, and the receiving
                                // listener must read them in this order.
                                ByteArrayOutputStream msgBytes = new ByteArrayOutputStream();
                                DataOutputStream msgOut = new DataOutputStream(msgBytes);
                                msgOut.writeUTF("VERIFY_REWARD");
                                msgOut.writeUTF(username);
                                msgOut.writeUTF(uuid);
                                msgOut.writeUTF(rewardCommand != null ? rewardCommand : "");

                                // The outer message follows BungeeCord's Forward layout: the
                                // subchannel "Forward", the target server, the channel name, a
                                // short byte count, and then the raw payload. The receiver reads
                                // the short to know how many bytes to take.
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                DataOutputStream dataOut = new DataOutputStream(out);
                                dataOut.writeUTF("Forward");
                                dataOut.writeUTF(lobbyServerName);
                                dataOut.writeUTF("calrabex:verify_reward");
                                dataOut.writeShort(msgBytes.toByteArray().length);
                                dataOut.write(msgBytes.toByteArray());

                                // The message travels over this player's connection on the
                                // "BungeeCord" channel, so the player must still be online when
                                // the callback fires.
                                player.sendPluginMessage(plugin, "BungeeCord", out.toByteArray());
                                plugin.getLogger().info("Sent verification reward forward message for " + username + " to lobby server '" + lobbyServerName + "' (message size: " + out.toByteArray().length + " bytes)");
                            } catch (IOException e) {
                                // Both streams write to memory. If writing fails it is only
                                // logged, and the player still sees the processing notice below.
                                plugin.getLogger().warning("Failed to send lobby reward plugin message for " + username + ": " + e.getMessage());
                                e.printStackTrace();
                            }
                            // Brief in-chat notice
                            player.sendMessage(ChatColor.GRAY + "Your verification reward is being processed via the lobby server.");
                        } else {
                            // Use only the reward command supplied by the API
                            // No fallback to config
                            List<String> commands = null;
                            // The command comes only from the API result. A null or blank command
                            // logs a warning and grants nothing, and a present one is trimmed
                            // before use.
                            if (rewardCommand != null && !rewardCommand.trim().isEmpty()) {
                                commands = Collections.singletonList(rewardCommand.trim());
                                plugin.getLogger().info("Direct reward execution - Using command from API: '" + rewardCommand + "'");
                            } else {
                                plugin.getLogger().warning("Direct reward execution - No reward command configured in database");
                            }

                            // The list holds at most one command, the trimmed API command.
                            if (commands != null && !commands.isEmpty()) {
                                plugin.getLogger().info("Direct reward execution - Found " + commands.size() + " command(s) to execute");
                                // Execute commands on the main thread to avoid async issues
                                List<String> finalCommands = commands;
                                // runTask moves dispatch onto the main server thread, because the
                                // callback may run elsewhere and the Bukkit API is not
                                // thread-safe.
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    for (String cmd : finalCommands) {
                                        if (cmd == null) continue;
                                        String trimmed = cmd.trim();
                                        if (trimmed.isEmpty()) continue;
                                        
                                        // Resolve placeholders
                                        String resolved = trimmed
                                            .replace("{player}", username)
                                            .replace("{uuid}", uuid);
                                        
                                        // Every {player} and {uuid} occurrence is replaced before
                                        // dispatch. For example, "give {player} diamond 1" for
                                        // Steve becomes "give Steve diamond 1".
                                        plugin.getLogger().info("Executing verification reward command for " + username + ": " + resolved);
                                        try {
                                            // The command runs as the console, with its
                                            // permissions. A false return is only logged, and an
                                            // exception is caught per command so any later
                                            // commands still run.
                                            boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
                                            if (success) {
                                                plugin.getLogger().info("Command executed successfully: " + resolved);
                                            } else {
                                                plugin.getLogger().warning("Command returned false (may have failed): " + resolved);
                                            }
                                        } catch (Exception e) {
                                            plugin.getLogger().severe("Exception while executing command: " + resolved);
                                            plugin.getLogger().severe("Error: " + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                plugin.getLogger().warning("No verification_reward_command configured, nothing to execute.");
                            }
                        }
                    }
                } else {
                    // Error message
                    player.sendMessage("");
                    // The API's own message is shown word for word as the failure reason.
                    player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "[FAILED] VERIFICATION FAILED");
                    player.sendMessage(ChatColor.WHITE + result.getMessage());
                    player.sendMessage(ChatColor.GRAY + "Get a new code using /minecraft verify in Discord");
                    player.sendMessage("");
                }
            })
            .exceptionally(ex -> {
                // Returning null completes the chain normally after the player has been told and
                // the stack trace has been logged.
                player.sendMessage(ChatColor.RED + "An error occurred during verification. Please try again later.");
                plugin.getLogger().severe("Verification exception: " + ex.getMessage());
                ex.printStackTrace();
                return null;
            });
    }
    
    /**
     * Handle status command
     */
    private void handleStatus(Player player) {
        // TPS is shown with two decimals and coloured against a threshold of 18.0. For example,
        // 19.50 shows green and 17.90 shows red.
        double tps = plugin.getTPSMonitor().getTPS();
        int playersOnline = Bukkit.getOnlinePlayers().size();
        int playersMax = Bukkit.getMaxPlayers();
        
        player.sendMessage("");
        player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "===========================");
        player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "CALRABEX STATUS");
        player.sendMessage("");
        // getName gives the server implementation's name, not a network server name.
        player.sendMessage(ChatColor.YELLOW + "Server: " + ChatColor.WHITE + Bukkit.getServer().getName());
        player.sendMessage(ChatColor.YELLOW + "Players: " + ChatColor.WHITE + playersOnline + "/" + playersMax);
        player.sendMessage(ChatColor.YELLOW + "TPS: " + (tps >= 18.0 ? ChatColor.GREEN : ChatColor.RED) + String.format("%.2f", tps));
        player.sendMessage(ChatColor.YELLOW + "Version: " + ChatColor.WHITE + Bukkit.getVersion());
        player.sendMessage("");
        player.sendMessage(ChatColor.GRAY + "Use /calrabex help for more commands");
        player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "===========================");
        player.sendMessage("");
    }
    
    /**
     * Handle balance command
     */
    private void handleBalance(Player player) {
        String uuid = player.getUniqueId().toString();
        
        plugin.getLogger().info("Fetching balance for player " + player.getName() + " (UUID: " + uuid + ")");
        
        // Any unsuccessful result is reported as a likely missing verification, whatever the API's
        // actual reason was.
        plugin.getAPI().getBalance(uuid)
            .thenAccept(result -> {
                if (result.isSuccess()) {
                    player.sendMessage("");
                    player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "===========================");
                    player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "YOUR CALRABEX BALANCE");
                    player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "===========================");
                    player.sendMessage(ChatColor.WHITE + "Credits: " + ChatColor.YELLOW + "" + ChatColor.BOLD + result.getBalance());
                    player.sendMessage(ChatColor.GRAY + "Earn credits by voting, playing, and completing achievements!");
                    player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "===========================");
                    player.sendMessage("");
                } else {
                    player.sendMessage(ChatColor.RED + "Could not fetch your balance. Make sure you're verified!");
                    player.sendMessage(ChatColor.GRAY + "Use /calrabex verify to link your account");
                }
            })
            .exceptionally(ex -> {
                // Unlike verification, this path logs only the exception message and prints no
                // stack trace.
                player.sendMessage(ChatColor.RED + "An error occurred while fetching your balance.");
                plugin.getLogger().warning("Balance fetch error: " + ex.getMessage());
                return null;
            });
    }
    
    /**
     * Send help message to player
     */
    private void sendHelp(Player player) {
        // The player help leaves out reload, even though admins can run it in-game.
        player.sendMessage("");
        player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "===========================");
        player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "CALRABEX COMMANDS");
        player.sendMessage("");
        player.sendMessage(ChatColor.YELLOW + "/calrabex verify <code>" + ChatColor.GRAY + " - Link your Discord account");
        player.sendMessage(ChatColor.YELLOW + "/calrabex balance" + ChatColor.GRAY + " - Check your Calrabex credits");
        player.sendMessage(ChatColor.YELLOW + "/calrabex status" + ChatColor.GRAY + " - View server status");
        player.sendMessage(ChatColor.YELLOW + "/calrabex help" + ChatColor.GRAY + " - Show this help message");
        player.sendMessage("");
        player.sendMessage(ChatColor.AQUA + "Get your verification code:");
        player.sendMessage(ChatColor.WHITE + "Use " + ChatColor.YELLOW + "/minecraft verify" + ChatColor.WHITE + " in Discord");
        player.sendMessage("");
        player.sendMessage(ChatColor.GREEN + "" + ChatColor.BOLD + "===========================");
        player.sendMessage("");
    }
    
    /**
     * Send help message to console
     */
    private void sendConsoleHelp(CommandSender sender) {
        // Console help lists only reload, since that is the only subcommand a non-player may run.
        sender.sendMessage(ChatColor.GREEN + "Calrabex Commands:");
        sender.sendMessage(ChatColor.YELLOW + "/calrabex reload" + ChatColor.GRAY + " - Reload plugin configuration (admin only)");
        sender.sendMessage(ChatColor.GRAY + "Other commands require a player to execute.");
    }
}

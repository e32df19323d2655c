/*
 * Takes verification reward notices from the calrabex:verify_reward subchannel of BungeeCord,
 * checks the player name and UUID, then runs the configured reward commands from the console with
 * those values filled in. The commands come from calrabex.verification_reward_command, which may
 * be a list or a single string. They are dispatched in order on the main thread at a later tick,
 * after this handler has returned.
 */
package net.calrabex.minecraft.messaging;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class LobbyRewardListener implements PluginMessageListener {

    private final CalrabexPlugin plugin;

    public LobbyRewardListener(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Logged at info for every incoming plugin message on any channel, before the channel
        // check.
        plugin.getLogger().info("[LobbyReward] Received plugin message on channel: " + channel + ", message length: " + message.length);
        if (!"BungeeCord".equals(channel)) {
            return;
        }

        // Declared outside the try so the finally block can close it on every path, including the
        // early returns.
        DataInputStream in = null;
        try {
            in = new DataInputStream(new ByteArrayInputStream(message));
            // A proxy Forward: its subchannel, then the payload's length, then the payload.
            if (!"calrabex:verify_reward".equals(in.readUTF())) {
                return;
            }
            // The Forward length is skipped; only the username and UUID are read after the marker,
            // and any trailing bytes are ignored.
            in.readShort();
            String type = in.readUTF();
            if (!"VERIFY_REWARD".equals(type)) {
                return;
            }

            String username = in.readUTF();
            String uuid = in.readUTF();

            // These values come from another server's message and get substituted into
            // console commands, so reject anything that is not a well-formed player
            // name / uuid before executing anything.
            if (!username.matches("^[A-Za-z0-9_.]{1,32}$") || !uuid.matches("^[0-9a-fA-F-]{36}$")) {
                // For example, Alex_01 with a 36-character hyphenated UUID passes, while a name
                // containing a space or semicolon, or a 32-digit UUID without hyphens, is dropped.
                plugin.getLogger().warning("[LobbyReward] Dropped a reward message with an invalid player name or uuid.");
                return;
            }

            plugin.getLogger().info("[LobbyReward] Received verification reward for " + username + " (" + uuid + ")");

            // getStringList gives an empty list when the key holds a single string or is missing,
            // which triggers the single-string fallback below.
            List<String> commands = plugin.getConfig().getStringList("calrabex.verification_reward_command");
            if (commands.isEmpty()) {
                // If it's not a list, fall back to a single string
                String single = plugin.getConfig().getString("calrabex.verification_reward_command", "");
                if (single == null || single.trim().isEmpty()) {
                    plugin.getLogger().warning("[LobbyReward] calrabex.verification_reward_command is not set on this lobby server, nothing to execute.");
                    return;
                }
                // Wrap in list
                commands = Collections.singletonList(single.trim());
            }

            plugin.getLogger().info("[LobbyReward] Found " + commands.size() + " command(s) to execute");
            // Copied into a variable that is never reassigned, because commands may be reassigned
            // above and the lambda can capture only effectively final locals.
            List<String> finalCommands = commands;
            final ConsoleCommandSender console = Bukkit.getConsoleSender();
            // runTask moves the commands to a later server tick on the main thread, where Bukkit
            // commands are dispatched; this handler returns before they run.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (String cmd : finalCommands) {
                    if (cmd == null) {
                        continue;
                    }

                    String trimmed = cmd.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }

                    // replace substitutes every occurrence, so give {player} diamond 1 for Alex
                    // becomes give Alex diamond 1; {uuid} is filled in the same way.
                    String resolved = trimmed
                            .replace("{player}", username)
                            .replace("{uuid}", uuid);

                    plugin.getLogger().info("[LobbyReward] Executing verification reward command for " + username + " on lobby: " + resolved);
                    try {
                        // Returns false when the command is unknown or its executor returned
                        // false. Each command has its own try, so one failure does not stop the
                        // rest.
                        boolean success = Bukkit.dispatchCommand(console, resolved);
                        if (success) {
                            plugin.getLogger().info("[LobbyReward] Command executed successfully: " + resolved);
                        } else {
                            plugin.getLogger().warning("[LobbyReward] Command returned false (may have failed): " + resolved);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().severe("[LobbyReward] Exception while executing command: " + resolved);
                        plugin.getLogger().severe("[LobbyReward] Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });

        } catch (IOException e) {
            plugin.getLogger().warning("[LobbyReward] Failed to handle reward plugin message: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}

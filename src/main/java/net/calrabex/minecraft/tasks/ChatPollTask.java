/*
 * Each run only starts a poll and returns at once. The message list arrives later on an HTTP
 * client thread, so nothing there may touch the game directly.
 */
package net.calrabex.minecraft.tasks;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.scheduler.BukkitRunnable;

/** Fetches the Discord messages for this server and broadcasts each in game on the main thread. */
public class ChatPollTask extends BukkitRunnable {
    private final CalrabexPlugin plugin;

    public ChatPollTask(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.getAPI().fetchDiscordMessages()
                .thenAccept(messages -> {
                    if (!messages.isEmpty()) {
                        // One scheduled main-thread task broadcasts the whole batch in the order
                        // received; an empty poll schedules nothing.
                        Bukkit.getScheduler().runTask(plugin, () -> messages.forEach(message -> Bukkit.broadcastMessage(
                                ChatColor.BLUE + "[Discord] " + ChatColor.WHITE + message.author + ": " + message.content)));
                    }
                })
                .exceptionally(ex -> {
                    // A failed poll is only logged, and the next run polls again.
                    plugin.getLogger().warning("Could not fetch Discord messages: " + ex.getMessage());
                    return null;
                });
    }
}

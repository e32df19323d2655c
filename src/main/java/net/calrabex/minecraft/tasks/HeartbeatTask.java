/*
 * Each run sends the names of all online players plus the server's player limit. The result is
 * ignored because the API already logs failures.
 */
package net.calrabex.minecraft.tasks;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Tells Calrabex that this server is online, with its players and maximum. Runs asynchronously
 * every heartbeat_interval seconds.
 */
public class HeartbeatTask extends BukkitRunnable {
    private final CalrabexPlugin plugin;

    public HeartbeatTask(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.getAPI().sendHeartbeat(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(),
                Bukkit.getMaxPlayers());
    }
}

/*
 * Each run builds one list of per-player maps from the online players' current locations and sends
 * it in a single call.
 */
package net.calrabex.minecraft.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/** Sends each online player's world and position for proximity voice. */
public class VoiceUpdateTask extends BukkitRunnable {
    private final CalrabexPlugin plugin;

    public VoiceUpdateTask(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        List<Map<String, Object>> positions = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location location = player.getLocation();
            // Coordinates go out as exact doubles rather than block positions, e.g. 1.5, 70.0,
            // -3.0.
            positions.add(Map.of("uuid", player.getUniqueId().toString(), "username", player.getName(),
                    "world", location.getWorld().getName(),
                    "x", location.getX(), "y", location.getY(), "z", location.getZ()));
        }
        // With nobody online no call is made, so the backend gets no update until someone joins.
        if (!positions.isEmpty()) {
            plugin.getAPI().sendVoiceUpdate(positions);
        }
    }
}

/*
 * Turns each player death into a "death" event, falling back to "<name> died" when no message is
 * set. The event goes to the same reporting helper the join and quit listeners use, and only when
 * the config switch is on.
 */
package net.calrabex.minecraft.listeners;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/** Reports player deaths, with the death message, directly or through the events bridge server. */
public class PlayerDeathListener implements Listener {

    private final CalrabexPlugin plugin;

    public PlayerDeathListener(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after every other priority, so the death message read here is the final one
     * other handlers settled on.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.getConfig().getBoolean("calrabex.death_events_enabled", false)) {
            return;
        }
        Player player = event.getEntity();
        // The death message is null when a plugin or the game rules hid it.
        String message = event.getDeathMessage() != null ? event.getDeathMessage() : player.getName() + " died";
        PlayerAdvancementListener.reportEvent(plugin, player, "death", message);
    }
}
